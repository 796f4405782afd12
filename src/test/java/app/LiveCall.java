package app;

import static app.Waits.await;
import static org.junit.Assert.assertNotNull;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Media;

import java.io.IOException;

import app.pjsip.core.PJSipCall;
import app.pjsip.core.SipAccount;
import app.pjsip.core.SipEngine;
import standin.SipServerStandIn;

/** A call placed through the SDK against the SIP server stand-in, as PjsipMainActivity places it. */
public final class LiveCall {
    /** A number the SIP server stand-in lets ring and never answers. */
    public static final String RINGING_ONLY = "4000000000";
    private static SipServerStandIn server;

    private LiveCall() {
    }

    public static synchronized SipServerStandIn server() throws IOException {
        if (server == null) {
            server = new SipServerStandIn();
        }
        return server;
    }

    public static boolean logged(String line) {
        return server.getLog().stream().anyMatch(l -> l.startsWith(line));
    }

    /** Registers 1001 and calls the number; unless it only rings, waits until it is connected. */
    public static PJSipCall dial(String number) throws Exception {
        SipEngine engine = SipEngine.getInstance();
        SipAccount account = engine.createAccount("1001", "pass1001", server().getDomain());
        engine.registerAccount(account);
        await("registration", () -> account.getRegState() == 2);
        PJSipCall call = account.makeCall(number);
        assertNotNull(call);
        if (!RINGING_ONLY.equals(number)) {
            await("connected", () -> connected(call));
        }
        return call;
    }

    /** Connected, and its audio medium joined to the sound device. */
    public static boolean connected(PJSipCall call) {
        try {
            Media media = call.getMedia(0);
            return call.getPhoneMode() == 3 && media != null && SipEngine.getInstance().getAudDevManager().getCaptureDevMedia()
                    .getPortInfo().getListeners().contains(AudioMedia.typecastFromMedia(media).getPortId());
        } catch (Exception e) {
            return false;
        }
    }

    /** Ends the current call and drops the account. */
    public static void end() throws InterruptedException {
        SipAccount account = SipEngine.getInstance().getAccountInfo();
        if (account != null) {
            PJSipCall call = account.getCurrentCall();
            if (call != null && account.hangupCurrentCall()) {
                await("the call to end", () -> account.getCurrentCall() == null);
            }
            SipEngine.getInstance().unregisterAccount(account);
        }
    }
}
