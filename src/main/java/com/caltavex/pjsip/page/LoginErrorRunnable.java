/*
 * Reports a failed service-number server lookup on the main thread: it broadcasts the login
 * request error code with the message, shows the message as a toast, then closes the callback's
 * activity with no transition animation.
 */
package com.caltavex.pjsip.page;

import app.util.AppHelper;

import com.caltavex.pjsip.broadcast.PJSipErrorBroadcast;

public class LoginErrorRunnable implements Runnable {

    public final ServiceNumberCallback callback;
    public final String error;

    public LoginErrorRunnable(ServiceNumberCallback callback, String error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void run() {
        PJSipErrorBroadcast.sendPJSipLoginErrorBroadcast(PJSipErrorBroadcast.PJSIP_LOGIN_REQUEST_ERRORCODE, error);

        AppHelper.showToast(AppHelper.getAppContext(), error);

        callback.activity.finish();

        callback.activity.overridePendingTransition(0,0);
    }
}
