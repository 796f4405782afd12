/*
 * Exercises SipEngine, SipAccount and PJSipCall against the one SIP server that LiveCall starts
 * for the whole JVM, and reads the server's log to see what was sent. register creates and
 * registers an account on the engine singleton and waits for two registration callbacks.
 * connectedCall dials 10086 and waits until LiveCall.connected holds. Listener callbacks fill the
 * synchronized regStates and incoming lists while the test thread polls them through Waits.await.
 * After each test, cleanUp hangs up and unregisters the engine's account, so every test starts
 * idle but all of them share the server and the engine.
 */
package app.pjsip.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static app.LiveCall.logged;
import static app.Waits.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.Log;

import com.caltavex.pjsip.utils.HollyPhoneManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.AudioMedia;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.LiveCall;
import app.pjsip.listener.AccountListener;
import app.pjsip.listener.CallStateListener;
import standin.SipServerStandIn;

/** SIP account and calls through SipEngine and SipAccount, as PjsipMainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class SipCallTest {
    /**
     * The same server object for every test, taken from LiveCall.server.
     */
    static SipServerStandIn server;

    /**
     * Synchronized because listener callbacks add to these lists while the test thread reads them;
     * each test instance starts with its own empty lists.
     */
    final List<Integer> regStates = Collections.synchronizedList(new ArrayList<>());
    final List<PJSipCall> incoming = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void startServer() throws Exception {
        server = LiveCall.server();
    }

    @After
    public void cleanUp() throws InterruptedException {
        LiveCall.end();
    }

    SipAccount register(String user, String password) throws InterruptedException {
        SipEngine engine = SipEngine.getInstance();
        SipAccount account = engine.createAccount(user, password, server.getDomain());
        account.addListener(new AccountListener() {
            @Override
            public void onRegStateChanged(int registStatus, String reason) {
                regStates.add(registStatus);
            }

            @Override
            public void onIncomingCall(PJSipCall pjSipCall) {
                incoming.add(pjSipCall);
            }
        });
        assertTrue(engine.registerAccount(account));
        // In these tests each registration reports two states, first 1 and then 2 on success or 0
        // on failure, so waiting for two means waiting for the outcome.
        await("registration", () -> regStates.size() >= 2);
        return account;
    }

    PJSipCall connectedCall(SipAccount account, List<Integer> modes) throws InterruptedException {
        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        // The params travel with the INVITE; the server logs them as ServiceParameters:
        // platform=android.
        PJSipCall call = account.makeCallWithParams("10086", params);
        assertNotNull(call);
        call.addListener(modes::add);
        await("connected", () -> LiveCall.connected(call));
        return call;
    }

    @Test
    public void rightPasswordRegistersAndWrongOneFails() throws Exception {
        SipAccount account = register("1001", "pass1001");
        assertEquals(List.of(1, 2), regStates);
        assertEquals(2, account.getRegState());
        assertTrue(server.isRegistered("1001"));
        // cleanUp is run early to unregister, and the wait lasts until the server has dropped
        // 1001, before the second account registers.
        cleanUp();
        await("unregistration", () -> !server.isRegistered("1001"));

        regStates.clear();
        SipAccount wrong = register("1002", "wrong");
        assertEquals(List.of(1, 0), regStates);
        assertEquals(0, wrong.getRegState());

        regStates.clear();
        // New credentials on the same account start a fresh registration without another
        // registerAccount call, and it is reported again as 1 and then 2.
        wrong.updateCredentials("1002", "pass1002", server.getDomain());
        await("re-registration", () -> regStates.size() >= 2);
        assertEquals(List.of(1, 2), regStates);
    }

    @Test
    public void outgoingCallConnectsEndsAndIsCleared() throws Exception {
        // A device without Bluetooth, with the permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SipAccount account = register("1001", "pass1001");
        List<Integer> modes = Collections.synchronizedList(new ArrayList<>());
        PJSipCall call = connectedCall(account, modes);
        // A listener that removes itself when told the call ended.
        call.addListener(new CallStateListener() {
            @Override
            public void onCallStateChanged(int phoneMode) {
                if (phoneMode == 4) {
                    call.removeListener(this);
                }
            }
        });
        assertSame(call, account.getCurrentCall());
        // The server log shows the dialled number with a 9 in front, here 910086.
        assertTrue(logged("INVITE 910086 ServiceParameters: platform=android"));
        assertEquals("10086", call.getCallRecord().getPhone());

        // While a call is current, makeCall returns null and places no new call.
        assertNull("one call at a time", account.makeCall("95588"));

        assertTrue(HollyPhoneManager.getInstance(RuntimeEnvironment.getApplication()).hangup());
        // Once the call is gone the collected modes are checked with every 1 removed and repeats
        // dropped in first-seen order; a record such as 1, 3, 3, 4 becomes 3, 4.
        await("ended", () -> account.getCurrentCall() == null);
        // Calling (1) is told again on ringing only if modes was listening by then; makeCall
        // itself tells it before the listener can be added.
        assertEquals(List.of(3, 4), modes.stream().filter(mode -> mode != 1).distinct().collect(java.util.stream.Collectors.toList()));
        assertTrue(logged("BYE 910086"));
        assertNull(account.getCurrentCall());
        // -1 is the id reported once no call is current.
        assertEquals(-1, account.getCurrentCallId());
    }

    @Test
    public void destroyedEngineIsReplacedByAWorkingOne() throws Exception {
        // Destroying the singleton does not leave getInstance unusable: the next call gives an
        // engine with an audio device manager that can register again.
        SipEngine.getInstance().destroy();
        assertNotNull(SipEngine.getInstance().getAudDevManager());
        assertEquals(2, register("1001", "pass1001").getRegState());
    }

    @Test
    public void numberTheServerDoesNotAnswerEndsTheCall() throws Exception {
        SipAccount account = register("1001", "pass1001");
        // The server does not answer 123, so the call reaches mode 4 and the account stops holding
        // it as current without any hangup.
        PJSipCall call = account.makeCall("123");
        assertNotNull(call);
        await("refused", () -> call.getPhoneMode() == 4 && account.getCurrentCall() == null);
        assertTrue(logged("INVITE 9123"));
    }

    @Test
    public void incomingCallWhileIdleBecomesCurrentAndOneWhileBusyIsRefused() throws Exception {
        SipAccount account = register("1001", "pass1001");
        // server.call has the server call 1001 from 13800000000; the call arrives in mode 2 and
        // becomes the current call.
        server.call("1001", "13800000000");
        await("incoming call", () -> incoming.size() == 1 && incoming.get(0).getPhoneMode() == 2);
        PJSipCall call = incoming.get(0);
        assertSame(call, account.getCurrentCall());
        assertEquals("13800000000", call.getCallRecord().getPhone());

        // tryStartCall answers the call; the server logs the 200 and the call reaches mode 3.
        account.tryStartCall(call);
        await("answered", () -> logged("call to 1001 answered 200"));
        assertEquals(3, call.getPhoneMode());

        // A second call while one is active still reaches onIncomingCall but is refused with 603,
        // and the first call stays current and active.
        server.call("1001", "13900000000");
        await("refusal", () -> logged("call to 1001 answered 603") && incoming.size() == 2);
        assertSame(call, account.getCurrentCall());
        assertTrue(call.isCallActive());

        account.hangupCurrentCall();
        await("the first call to end", () -> account.getCurrentCall() == null);
        server.call("1001", "13700000000");
        await("a third call", () -> incoming.size() == 3 && incoming.get(2).getPhoneMode() == 2);
        // rejectCall on a ringing call clears the current call at once and sends the second 603
        // that the server logs.
        assertTrue(incoming.get(2).rejectCall());
        assertNull(account.getCurrentCall());
        await("the rejection", () -> server.getLog().stream().filter(l -> l.equals("call to 1001 answered 603")).count() == 2);
    }

    @Test
    public void incomingCallIsNotAnsweredBeforeRegistration() throws Exception {
        SipAccount account = register("1002", "wrong");
        // With registration failed, answering is refused: no call becomes current and a toast is
        // shown instead.
        account.tryStartCall(new PJSipCall(account));
        assertNull(account.getCurrentCall());
        assertEquals("当前账户未注册成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void muteStopsCaptureDigitsReachTheServerAndTheLogIsWritten() throws Exception {
        SipAccount account = register("1001", "pass1001");
        PJSipCall call = connectedCall(account, new ArrayList<>());
        AudioMedia capture = SipEngine.getInstance().getAudDevManager().getCaptureDevMedia();
        int callPort = AudioMedia.typecastFromMedia(call.getMedia(0)).getPortId();
        // While the call is connected, the capture device's listeners include the call's audio
        // port.
        assertTrue(capture.getPortInfo().getListeners().contains(callPort));

        // Muting removes that connection and unmuting restores it, while isCaptureMuted reports
        // the muted state.
        account.setMicrophoneMute(true);
        assertTrue(call.isCaptureMuted());
        assertFalse(capture.getPortInfo().getListeners().contains(callPort));
        account.setMicrophoneMute(false);
        assertTrue(capture.getPortInfo().getListeners().contains(callPort));

        call.sendDigits("12");
        // Each digit goes out as its own INFO, Signal=1 and then Signal=2; the test waits for the
        // last one, then checks the first.
        await("digits", () -> logged("INFO 910086 Signal=2"));
        assertTrue(logged("INFO 910086 Signal=1"));
        assertEquals("12", call.getSentDigits());

        // Sent SIP messages are also written to the Android log under tag SipPhone at debug level,
        // each prefixed CallLogWriter TX.
        assertTrue(ShadowLog.getLogsForTag("SipPhone").stream()
                .anyMatch(l -> l.type == Log.DEBUG && l.msg.startsWith("CallLogWriter TX") && l.msg.contains("INFO sip:910086@")));
    }
}
