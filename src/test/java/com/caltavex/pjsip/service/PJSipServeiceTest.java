/*
 * Exercises PJSipServeice on a live call: a call starting it, its foreground notification, its
 * server check and OPTIONS, and stopping on hang-up. It also covers how wired-headset and
 * Bluetooth broadcasts move audio between speaker and earpiece. Broadcasts to the service go
 * through sendToService, which clears recorded intents first, so broadcastSent only sees what that
 * one delivery produced. tearDown ends the call and destroys any service the test created.
 */
package com.caltavex.pjsip.service;

import static app.LiveCall.logged;
import static app.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.caltavex.pjsip.broadcast.PJSipErrorBroadcast;
import com.caltavex.pjsip.page.PjsipCallMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.AccountConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import app.LiveCall;
import app.pjsip.core.AccountManager;
import app.pjsip.core.AudioRouter;
import app.pjsip.core.PJSipCall;
import app.pjsip.core.SipAccount;
import app.pjsip.core.SipEngine;

/** The foreground call service on a live call against the SIP server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PJSipServeiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<PJSipServeice> service;

    @After
    public void tearDown() throws InterruptedException {
        LiveCall.end();
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * True if any recorded broadcast has the given action and, when message is non-null, an
     * errorMessage extra equal to it; a null message accepts any extra.
     */
    boolean broadcastSent(String action, String message) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction())
                && (message == null || message.equals(i.getStringExtra("errorMessage"))));
    }

    void sendToService(Intent intent) {
        // Clearing first scopes later broadcastSent checks to this single delivery.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(intent);
        // Idling the main looper runs the receivers the service registered, so their effects are
        // visible on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anonymousCallRunsTheServiceWhichChecksTheServerAndSendsOptions() throws Exception {
        // A service-number call, placed as SipEngine.login places it.
        String domain = LiveCall.server().getDomain();
        // Empty user and password with the server's domain; the identity URI is then set by hand
        // to a number at that domain.
        SipAccount anonymous = SipEngine.getInstance().createAccount("", "", domain);
        AccountConfig config = new AccountConfig();
        config.setIdUri("sip:13800000000@" + domain);
        anonymous.create(config);
        AccountManager.getInstance().setCurrentAccount(anonymous);
        PJSipCall call = new PJSipCall(anonymous);
        // The dialed URI is a 9-prefixed service number at the same domain, and the later OPTIONS
        // log line is keyed by that number.
        assertTrue(call.dialNumberWithParams("sip:94008001234@" + domain, new HashMap<>()));
        anonymous.setCurrentCall(call);
        await("connected", () -> LiveCall.connected(call));

        // The call itself asked Android to start the service; Robolectric only records that
        // request, so the test builds the service from the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PJSipServeice.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(PJSipServeice.class, started).create();
        // After create, the service is in the foreground with a notification on the "call" channel
        // whose content intent opens the call screen.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("call", notification.getChannelId());
        assertEquals(PjsipCallMainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The server check reports on the call-error action with the message "normal".
        await("the server check", () -> broadcastSent(PJSipErrorBroadcast.PJSIP_CALL_ERROR_ACTION, "normal"));
        await("OPTIONS", () -> logged("OPTIONS 94008001234"));

        call.hangupCall();
        Intent[] stopped = new Intent[1];
        // Stopping happens asynchronously after the hang-up. The stopped intent is polled, and it
        // is kept in a one-element array because the lambda can only write through an effectively
        // final reference.
        await("the service to stop", () -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(PJSipServeice.class.getName(), stopped[0].getComponent().getClassName());
    }

    @Test
    public void headsetsSwitchTheSpeakerAndTellTheCallScreen() throws Exception {
        LiveCall.dial("10086");
        service = Robolectric.buildService(PJSipServeice.class).create();
        AudioRouter router = AudioRouter.getInstance(app);

        // State 0 (unplugged) turns the speaker on and tells the call screen by broadcast; state 1
        // turns it off.
        sendToService(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(router.isSpeakerphoneOn());
        assertTrue(broadcastSent("SpeakerphoneOn", null));
        sendToService(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertFalse(router.isSpeakerphoneOn());
        // An intent with no state extra produces no speaker broadcast.
        sendToService(new Intent(Intent.ACTION_HEADSET_PLUG));
        assertFalse(broadcastSent("SpeakerphoneOn", null));

        // The Bluetooth receiver reads the adapter's HEADSET profile state rather than intent
        // extras, so the shadow state is set before each broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothAdapter.STATE_DISCONNECTED);
        sendToService(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        assertTrue(router.isSpeakerphoneOn());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothAdapter.STATE_CONNECTED);
        sendToService(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        assertFalse(router.isSpeakerphoneOn());
        assertTrue(broadcastSent("SpeakerphoneOn", null));

        // With a headset plugged, the speaker is refused.
        Field field = AudioRouter.class.getDeclaredField("mAudioManager");
        // mAudioManager is private to AudioRouter; reflection lets the test give that audio
        // manager a wired-headset output device.
        field.setAccessible(true);
        AudioManager audioManager = (AudioManager) field.get(router);
        shadowOf(audioManager).setOutputDevices(List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        try {
            // Asking the account for the speaker while that output exists leaves the speaker off
            // and shows a toast instead.
            SipEngine.getInstance().getAccountInfo().setSpeakerphoneOn(true);
            assertFalse(router.isSpeakerphoneOn());
            assertEquals("当前使用耳机，无法使用扬声器", ShadowToast.getTextOfLatestToast());
        } finally {
            // Clearing the outputs in finally stops the wired headset leaking into later steps if
            // an assert fails.
            shadowOf(audioManager).setOutputDevices(List.of());
        }
    }
}
