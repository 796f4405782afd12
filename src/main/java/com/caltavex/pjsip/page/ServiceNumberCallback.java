/*
 * Receives the PBX server lookup for one service number and hands it to the main thread. Results
 * go to ServerSelectRunnable and errors go to LoginErrorRunnable; both read the activity, service
 * number and phone held here.
 */
package com.caltavex.pjsip.page;

import app.net.ResultCallback;
import app.util.AppHelper;

import java.util.Map;

public class ServiceNumberCallback implements ResultCallback<Map<String, String>> {
    public final PjsipMainActivity activity;
    public final String serviceNumber;
    public final String phone;

    public ServiceNumberCallback(PjsipMainActivity activity, String serviceNumber, String phone) {
        this.activity = activity;
        this.serviceNumber = serviceNumber;
        this.phone = phone;
    }

    @Override
    public void onSuccess(Map<String, String> result) {
        AppHelper.runOnMainThread(new ServerSelectRunnable(this, result));
    }

    @Override
    public void onError(String error) {
        AppHelper.runOnMainThread(new LoginErrorRunnable(this, error));
    }

}
