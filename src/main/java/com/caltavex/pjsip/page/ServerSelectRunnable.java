/*
 * Chooses a server URL from a PBX lookup result on the main thread. It either starts the
 * service-number call through PjsipMainActivity or reports the failure and closes the activity.
 */
package com.caltavex.pjsip.page;

import app.config.ServiceConfig;
import app.util.AppHelper;

import android.text.TextUtils;

import com.caltavex.pjsip.broadcast.PJSipErrorBroadcast;

import java.util.Map;

public class ServerSelectRunnable implements Runnable {
    public final ServiceNumberCallback callback;
    public final Map<String, String> result;

    public ServerSelectRunnable(ServiceNumberCallback callback, Map<String, String> result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        String mainServerURL = result.get("pbxSipServer");
        String backupServerURL = result.get("pbxStandbySipServer");
        String uniServiceURL = "";
        // The main server wins when it is non-empty and passes isPublicUrl. Otherwise the standby
        // is tried under the same test, and failing that the URL stays empty. For example, an
        // empty main server and a public standby selects the standby.
        if (TextUtils.isEmpty(mainServerURL) || !AppHelper.isPublicUrl(mainServerURL)) {
            uniServiceURL = (TextUtils.isEmpty(backupServerURL) || !AppHelper.isPublicUrl(backupServerURL)) ? "" : backupServerURL;
        } else  {
            uniServiceURL = mainServerURL;
        }

        // When neither server qualifies, the failure is shown, broadcast with the call error code,
        // and the activity closes with no animation.
        if (TextUtils.isEmpty(uniServiceURL)) {
            AppHelper.showToast(AppHelper.getAppContext(), "呼叫服务号失败");
            PJSipErrorBroadcast.sendPJSipCallErrorBroadcast(PJSipErrorBroadcast.PJSIP_CALL_ERRORCODE, "呼叫服务号失败");
            callback.activity.finish();

            callback.activity.overridePendingTransition(0,0);
        } else {
            // Cached under the service number, so the next lookupServiceUrl for it skips the
            // network request.
            AppHelper.putStringPref(ServiceConfig.serviceUrl, callback.serviceNumber, uniServiceURL);
            PjsipMainActivity.callStartOutgoingCall(
                    callback.activity,
                    callback.serviceNumber,
                    callback.phone,
                    uniServiceURL,
                    PjsipMainActivity.getLoginParams(callback.activity));
        }
    }
}
