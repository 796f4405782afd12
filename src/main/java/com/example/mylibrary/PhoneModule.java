/*
 * Exposes toCall to uni-app JavaScript. It registers a receiver for login and call error
 * broadcasts, then starts a call through HollyPhoneManager. The map it passes holds the login
 * name, password, phone number and extra JSON. Any such error is handed, as its message string, to
 * the callback given in the most recent toCall.
 */
package com.example.mylibrary;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.caltavex.pjsip.broadcast.PJSipErrorBroadcast;
import com.caltavex.pjsip.utils.HollyPhoneManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneModule extends UniModule {

    /**
     * The receiver of the latest toCall; it is replaced, and unregistered, by the next one.
     */
    private ErrorReceiver receiver;

    @UniJSMethod(uiThread = true)
    public void toCall(String loginName, String password, String phoneNum, String extra, UniJSCallback callback) throws JSONException {
        // Each toCall registers a new receiver holding its own callback, in place of the last one.
        if (receiver != null) {
            mUniSDKInstance.getContext().unregisterReceiver(receiver);
        }
        receiver = new ErrorReceiver(callback);
        IntentFilter filter = new IntentFilter(PJSipErrorBroadcast.PJSIP_LOGIN_ERROR_ACTION);
        filter.addAction(PJSipErrorBroadcast.PJSIP_CALL_ERROR_ACTION);
        // From API 33 the export flag can be passed; NOT_EXPORTED keeps broadcasts from other apps
        // out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mUniSDKInstance.getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mUniSDKInstance.getContext().registerReceiver(receiver, filter);
        }
        // Parsing and re-serialising the extra text throws JSONException on malformed input. That
        // happens after the receiver is registered but before the call starts.
        JSONObject jsonObject = new JSONObject(extra);
        Map<String, String> map = new HashMap<>();
        map.put("loginName", loginName);
        map.put("password", password);
        map.put("phoneNum", phoneNum);
        map.put("extraParams", jsonObject.toString());
        // HollyPhoneManager is fetched with the application context rather than the page context.
        HollyPhoneManager.getInstance((Application) mUniSDKInstance.getContext().getApplicationContext()).call(map);

    }


    /**
     * Holds the callback of the toCall that created it, so errors go to that call's JavaScript
     * side.
     */
    private class ErrorReceiver extends BroadcastReceiver {

        public UniJSCallback callback;

        public ErrorReceiver(UniJSCallback callback) {
            this.callback = callback;
        }



        @Override
        public void onReceive(Context context, Intent intent) {
            // Repeats the filter's action check before reading errorMessage, which may be null if
            // the extra is absent.
            if (intent.getAction().equals(PJSipErrorBroadcast.PJSIP_LOGIN_ERROR_ACTION)
                    || intent.getAction().equals(PJSipErrorBroadcast.PJSIP_CALL_ERROR_ACTION)) {
                String msg = intent.getStringExtra("errorMessage");
                this.callback.invoke(msg);
            }
        }
    }

}
