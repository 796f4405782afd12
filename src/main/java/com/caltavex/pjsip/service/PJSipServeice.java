/*
 * A foreground service that, while it runs, checks how well the current account's SIP server can
 * be reached and moves call audio when a Bluetooth or wired headset connects or disconnects.
 * onCreate makes it a foreground service with a call notification, starts a Timer that runs
 * ServerCheckTask, and registers HeadSetReceiver. onDestroy cancels the timer and unregisters the
 * receiver, so both live exactly as long as the service. The check task pings the server host and
 * broadcasts the network quality, and for an account with an empty user name it also sends a SIP
 * OPTIONS request on the current call. The receiver takes the current call from SipEngine and
 * changes audio routing only while that call is active.
 */
package com.caltavex.pjsip.service;

import app.pjsip.core.AccountManager;
import app.pjsip.core.AudioRouter;
import app.pjsip.core.SipAccount;
import app.pjsip.core.PJSipCall;
import app.pjsip.core.SipEngine;
import app.util.AppHelper;
import app.util.AppInitializer;
import app.util.PingUtils;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.caltavex.pjsip.R;
import com.caltavex.pjsip.broadcast.PJSipErrorBroadcast;

import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallSendRequestParam;
import org.pjsip.pjsua2.Endpoint;

public class PJSipServeice extends Service {

    /**
     * Runs ServerCheckTask on its own background thread; it is null when no check is scheduled,
     * and onCreate tests that so it never schedules a second timer.
     */
    private Timer mTimer;

    /**
     * Kept so that onDestroy can unregister the same instance that onCreate registered.
     */
    private HeadSetReceiver mHeadSetReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android 11 (R), background microphone use needs a foreground service that declares
        // the microphone type, so the type is passed there; older releases use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // startForeground needs a nonzero notification id; both branches use the same fixed
            // id, so there is only one call notification.
            startForeground(Integer.MAX_VALUE, AppInitializer.buildCallNotification(getApplicationContext(), AppInitializer.CALL_CHANNEL_ID, "HollyPhone", "正在通话", R.mipmap.phone_green), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(Integer.MAX_VALUE, AppInitializer.buildCallNotification(getApplicationContext(), AppInitializer.CALL_CHANNEL_ID, "HollyPhone", "正在通话", R.mipmap.phone_green));
        }
        //监测服务器状态
        if (mTimer == null) {
            mTimer = new Timer();
            // The first check runs after 2000 ms and then every 10000 ms; a Timer runs its tasks
            // one after another on one thread, so a slow ping delays the next run rather than
            // overlapping it.
            mTimer.schedule(new ServerCheckTask(), 2000, 10000);
        }
        mHeadSetReceiver = new HeadSetReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // One receiver handles both Bluetooth headset connection changes and wired plug events;
        // onReceive tells them apart by action.
        registerReceiver(mHeadSetReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            // cancel stops future runs, though a run already in progress still finishes; clearing
            // the field lets a later onCreate schedule a fresh timer.
            mTimer.cancel();
            mTimer = null;
        }
        if (mHeadSetReceiver != null) {
            unregisterReceiver(mHeadSetReceiver);
            mHeadSetReceiver = null;
        }
    }

    /**
     * 服务器监测
     */
    public class ServerCheckTask extends TimerTask {

        private ServerCheckTask() {
        }

        /**
         * Two checks run on each tick, each only when a current account exists: a ping when the
         * server domain is set, and an OPTIONS request when the user name is empty.
         */
        @Override
        public void run() {
            SipAccount defaultPJSipAccount = AccountManager.getInstance().getCurrentAccount();
            if (defaultPJSipAccount != null && !TextUtils.isEmpty(defaultPJSipAccount.getServerDomain())) {
                String serverHost = defaultPJSipAccount.getServerDomain();
                // Only the host is pinged, so anything from the first colon onward is dropped,
                // e.g. "sip.example.com:5060" becomes "sip.example.com".
                if (serverHost.contains(":")) {
                    int index = serverHost.indexOf(":");
                    serverHost = serverHost.substring(0, index);
                }

                Log.i("Hollyphone", "defaultPJSipAccount.getSipServeDomain()=" + serverHost);
                // The result comes back synchronously, so this timer thread waits for the ping to
                // finish.
                String result = PingUtils.getPingQuality(serverHost, 2, 5, 5);
                Log.i("Hollyphone", "result=" + result);
                // Any result other than LEVEL_BAD, including null, is reported as LEVEL_NORMAL;
                // equals is called on the constant, so a null result does not throw.
                if (PingUtils.LEVEL_BAD.equals(result)) {
                    PJSipErrorBroadcast.sendPJSipCallErrorBroadcast(PJSipErrorBroadcast.PJSIP_CALL_NET, PingUtils.LEVEL_BAD);
                } else {
                    PJSipErrorBroadcast.sendPJSipCallErrorBroadcast(PJSipErrorBroadcast.PJSIP_CALL_NET, PingUtils.LEVEL_NORMAL);
                }
            }
            if (defaultPJSipAccount != null && TextUtils.isEmpty(defaultPJSipAccount.getUserName())) {
                Log.i("HollyPhone", "匿名外呼发送option");
                AppHelper.runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Endpoint endpoint = SipEngine.getInstance().getEndpoint();
                            // pjsua2 calls must come from a thread registered with the library, so
                            // the request is sent only when an endpoint exists and this worker
                            // thread is registered.
                            if (endpoint != null && endpoint.libIsThreadRegistered()) {

                                Call mSipCall = defaultPJSipAccount.getCurrentCall();
                                if (mSipCall != null) {
                                    CallSendRequestParam csrp = new CallSendRequestParam();
                                    csrp.setMethod("OPTIONS");
                                    // Exceptions are swallowed, so a failed request leaves no
                                    // trace and is simply tried again on the next tick.
                                    mSipCall.sendRequest(csrp);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                });

            }
        }
    }

    /**
     * 监听耳机状态
     */
    public class HeadSetReceiver extends BroadcastReceiver {

        /**
         * Each event changes an active current call only and is otherwise ignored; every route
         * change broadcasts the same "SpeakerphoneOn" intent with no extras, whatever the
         * direction, so listeners must read the new state themselves.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                BluetoothAdapter mbluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Reads the adapter's current HEADSET profile state instead of the intent's
                // extras; intermediate states such as connecting match neither branch, and nothing
                // happens.
                if (BluetoothAdapter.STATE_DISCONNECTED == mbluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {//蓝牙断开
                    if (SipEngine.hasInstance() && SipEngine.getInstance().getAccountInfo() != null && SipEngine.getInstance().getAccountInfo().getCurrentCall() != null) {
                        PJSipCall call = SipEngine.getInstance().getAccountInfo().getCurrentCall();
                        if (call.isActive()) {
                            // On disconnect, SCO is switched off and stopped before audio goes to
                            // the speakerphone.
                            AudioRouter.getInstance(AppHelper.getAppContext()).setBluetoothScoOn(false);
                            AudioRouter.getInstance(AppHelper.getAppContext()).stopBluetoothSco();
                            call.setSpeakerphoneOn(true);
                            sendBroadcast(new Intent("SpeakerphoneOn"));
                        }
                    }
                } else if (BluetoothAdapter.STATE_CONNECTED == mbluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {//蓝牙连接
                    if (SipEngine.hasInstance() && SipEngine.getInstance().getAccountInfo() != null && SipEngine.getInstance().getAccountInfo().getCurrentCall() != null) {
                        PJSipCall call = SipEngine.getInstance().getAccountInfo().getCurrentCall();
                        if (call.isActive()) {
                            // On connect, SCO is switched on and started, and the speakerphone is
                            // turned off so that audio goes to the headset.
                            AudioRouter.getInstance(AppHelper.getAppContext()).setBluetoothScoOn(true);
                            AudioRouter.getInstance(AppHelper.getAppContext()).startBluetoothSco();
                            call.setSpeakerphoneOn(false);
                            sendBroadcast(new Intent("SpeakerphoneOn"));
                        }
                    }
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The wired "state" extra is 0 when unplugged and 1 when plugged in; an intent
                // without the extra is ignored, so the default of 0 is never read.
                if (intent.hasExtra("state")) {
                    if (0 == intent.getIntExtra("state", 0)) {//有线耳机断开
                        if (SipEngine.hasInstance() && SipEngine.getInstance().getAccountInfo() != null && SipEngine.getInstance().getAccountInfo().getCurrentCall() != null) {
                            PJSipCall call = SipEngine.getInstance().getAccountInfo().getCurrentCall();
                            if (call.isActive()) {
                                // Wired events change only the speakerphone and leave Bluetooth
                                // SCO untouched.
                                call.setSpeakerphoneOn(true);
                                sendBroadcast(new Intent("SpeakerphoneOn"));
                            }
                        }
                    } else if (1 == intent.getIntExtra("state", 0)) {//有线耳机连接
                        if (SipEngine.hasInstance() && SipEngine.getInstance().getAccountInfo() != null) {
                            if (SipEngine.getInstance().getAccountInfo().getCurrentCall() != null) {
                                PJSipCall call = SipEngine.getInstance().getAccountInfo().getCurrentCall();
                                if (call.isActive()) {
                                    call.setSpeakerphoneOn(false);
                                    sendBroadcast(new Intent("SpeakerphoneOn"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
