/*
 * Two helpers build an error intent for either the login or the call action, carrying an error
 * code and a message. Each chooses its target from AppHelper.getBroadcast. When that is empty, the
 * intent is limited to this app's package. Otherwise it is addressed to that receiver class inside
 * this package. PhoneModule listens for both actions.
 */
package com.caltavex.pjsip.broadcast;

import app.util.AppHelper;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Sends login and call error broadcasts with the extras "errorCode" and "errorMessage".
 */
public class PJSipErrorBroadcast {

    /*和呼叫无关的登录相关的错误*/
    public static String PJSIP_LOGIN_ERROR_ACTION = "com.caltavex.hollyphone.ACTION_LOGIN_ERROR";

    /*登录时参数为空错误码*/
    public static String PJSIP_LOGIN_PARAMS_EMPTY_ERRORCODE = "login_params_empty";

    /*网络请求错误失败错误码*/
    public static String PJSIP_LOGIN_REQUEST_ERRORCODE = "login_request";

    /*和呼叫相关的错误*/
    public static String PJSIP_CALL_ERROR_ACTION = "com.caltavex.hollyphone.ACTION_CALL_ERROR";

    /*pjsip呼叫错误码*/
    public static String PJSIP_CALL_ERRORCODE = "pjsip_call";

    /*网络原因错误码*/
    public static String PJSIP_CALL_NET = "pjsip_call_net";

    /**
     * An empty or null receiver name selects the package-limited form. A non-empty name sets an
     * explicit component pointing at that one class in this app.
     */
    public static void sendPJSipCallErrorBroadcast(String errorCode, String errorMessage) {
        if (TextUtils.isEmpty(AppHelper.getBroadcast())) {
            AppHelper.getAppContext().sendBroadcast(new Intent(PJSIP_CALL_ERROR_ACTION).putExtra("errorCode", errorCode)
                    .putExtra("errorMessage", errorMessage)
                    .setPackage(AppHelper.getAppContext().getPackageName()));
        } else {
            Intent intent = new Intent(PJSIP_CALL_ERROR_ACTION).putExtra("errorCode", errorCode)
                    .putExtra("errorMessage", errorMessage);
            intent.setComponent(new ComponentName(AppHelper.getAppContext().getPackageName(), AppHelper.getBroadcast()));
            AppHelper.getAppContext().sendBroadcast(intent);
        }
    }


    /**
     * Same target choice as the call helper, but sent under the login error action.
     */
    public static void sendPJSipLoginErrorBroadcast(String errorCode, String errorMessage) {
        if (TextUtils.isEmpty(AppHelper.getBroadcast())) {
            AppHelper.getAppContext().sendBroadcast(new Intent(PJSIP_LOGIN_ERROR_ACTION).putExtra("errorCode", errorCode)
                    .putExtra("errorMessage", errorMessage)
                    .setPackage(AppHelper.getAppContext().getPackageName()));
        } else {
            Intent intent = new Intent(PJSIP_LOGIN_ERROR_ACTION).putExtra("errorCode", errorCode)
                    .putExtra("errorMessage", errorMessage);
            intent.setComponent(new ComponentName(AppHelper.getAppContext().getPackageName(), AppHelper.getBroadcast()));
            AppHelper.getAppContext().sendBroadcast(intent);
        }
    }
}
