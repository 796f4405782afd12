/*
 * A singleton entry point through which the host app starts and ends SIP calls. getInstance
 * initializes AppHelper with the first Application it gets; later calls return the same instance
 * and ignore their argument. call and callServiceNumber check the microphone permission and their
 * required parameters, report each missing parameter as a login-error broadcast plus a toast, and
 * on success launch PjsipMainActivity with "type" 0 for a login-based call or 1 for a
 * service-number call. hangup asks the SipEngine account to end its current call.
 */
package com.caltavex.pjsip.utils;

import app.pjsip.core.SipAccount;
import app.pjsip.core.SipEngine;
import app.util.AppHelper;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.caltavex.pjsip.broadcast.PJSipErrorBroadcast;
import com.caltavex.pjsip.page.PjsipMainActivity;

import java.util.Map;

public class HollyPhoneManager {

    private static HollyPhoneManager mHollyPhoneManager;

    private HollyPhoneManager(Context context) {
        AppHelper.init(context);
    }

    /**
     * synchronized so that concurrent first calls create one instance and run AppHelper.init only
     * once.
     */
    public static synchronized HollyPhoneManager getInstance(Application context) {
        if (mHollyPhoneManager == null) {
            mHollyPhoneManager = new HollyPhoneManager(context);
        }
        return mHollyPhoneManager;
    }

    public void call(Map<String, String> params) {
        // Sets the icon resource to -1, so an icon set earlier by callServiceNumber is replaced
        // for this call.
        AppHelper.setIconRes(-1);
        // The permission is checked before the parameters; a denial shows a toast but sends no
        // broadcast, unlike the parameter errors below.
        if (!AppHelper.hasPermission(AppHelper.getAppContext(), Manifest.permission.RECORD_AUDIO)) {
            AppHelper.showToast(AppHelper.getAppContext(), "请开启麦克风权限");
            return;
        }
        String loginName = params.get("loginName");//账户//必填
        String password = params.get("password");//密码//必填
        String phoneNum = params.get("phoneNum");//外呼号码//必填
        String extraParams = params.get("extraParams");//透传参数//非必填

        if (TextUtils.isEmpty(loginName)) {
            //呼叫失败，回调登陆错误广播
            PJSipErrorBroadcast.sendPJSipLoginErrorBroadcast(PJSipErrorBroadcast.PJSIP_LOGIN_PARAMS_EMPTY_ERRORCODE, "账户名为空");
            AppHelper.showToast(AppHelper.getAppContext(), "请输入账号");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            //呼叫失败，回调登陆错误广播
            PJSipErrorBroadcast.sendPJSipLoginErrorBroadcast(PJSipErrorBroadcast.PJSIP_LOGIN_PARAMS_EMPTY_ERRORCODE, "密码为空");
            AppHelper.showToast(AppHelper.getAppContext(), "请输入密码");
            return;
        }
        if (TextUtils.isEmpty(phoneNum)) {
            //呼叫失败，回调登陆错误广播
            PJSipErrorBroadcast.sendPJSipLoginErrorBroadcast(PJSipErrorBroadcast.PJSIP_LOGIN_PARAMS_EMPTY_ERRORCODE, "外呼号码为空");
            AppHelper.showToast(AppHelper.getAppContext(), "请输入号码");
            return;
        }
        String account = null;
        // The account is the text after the first '@': "1001@abc" gives "abc" and "@abc" gives
        // "abc", while "1001@" splits to a single part because split drops trailing empty strings,
        // so it fails the check below.
        if (loginName.contains("@")) {
            String[] loginParts = loginName.split("@");
            if (loginParts.length > 1 && !TextUtils.isEmpty(loginParts[1])) {
                account = loginParts[1];
            }
        }
        if (TextUtils.isEmpty(account)) {
            //呼叫失败，回调登陆错误广播
            PJSipErrorBroadcast.sendPJSipLoginErrorBroadcast(PJSipErrorBroadcast.PJSIP_LOGIN_PARAMS_EMPTY_ERRORCODE, "账户名格式有问题");
            AppHelper.showToast(AppHelper.getAppContext(), "账户名格式有问题");
            return;
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an activity; extraParams may be null and is passed on as is.
        AppHelper.getAppContext().startActivity(new Intent(AppHelper.getAppContext(), PjsipMainActivity.class).putExtra("type", 0).putExtra("account", account).putExtra("loginName", loginName).putExtra("password", password).putExtra("phone", phoneNum).putExtra("extraParams", extraParams).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Returns false when the engine has not been created or has no account; otherwise returns
     * whatever hangupCurrentCall reports.
     */
    public boolean hangup() {
        if (!SipEngine.hasInstance()) {
            return false;
        }
        SipAccount accountRef = SipEngine.getInstance().getAccountInfo();
        if (accountRef != null) {
            return accountRef.hangupCurrentCall();
        } else {
            return false;
        }
    }

    public void callServiceNumber(Map<String, String> params, int serviceIcon) {
        AppHelper.setIconRes(serviceIcon);
        callServiceNumber(params);
    }

    /**
     * The icon and the broadcast path are both set before the shared validation runs.
     */
    public void callServiceNumber(Map<String, String> params, int serviceIcon, String boradcastPath) {
        AppHelper.setIconRes(serviceIcon);
        AppHelper.setBroadcast(boradcastPath);
        callServiceNumber(params);
    }

    /**
     * The broadcast path is set before call, which then resets the icon to -1.
     */
    public void call(Map<String, String> params, String boradcastPath) {
        AppHelper.setBroadcast(boradcastPath);
        call(params);
    }

    /**
     * Reached only through the public overloads, which set the icon first; unlike call, it does no
     * '@' parsing and passes the account through unchanged, with "type" 1.
     */
    private void callServiceNumber(Map<String, String> params) {
        if (!AppHelper.hasPermission(AppHelper.getAppContext(), Manifest.permission.RECORD_AUDIO)) {
            AppHelper.showToast(AppHelper.getAppContext(), "请开启麦克风权限");
            return;
        }
        String account = params.get("account");//账户号码//必填
        String serviceNumber = params.get("serviceNumber");//服务账号//必填
        String phoneNum = params.get("phoneNum");//本机号码//必填
        String extraParams = params.get("extraParams");//透传参数//非必填

        if (TextUtils.isEmpty(account)) {
            //呼叫失败，回调登陆错误广播
            PJSipErrorBroadcast.sendPJSipLoginErrorBroadcast(PJSipErrorBroadcast.PJSIP_LOGIN_PARAMS_EMPTY_ERRORCODE, "呼入服务号账户为空");
            AppHelper.showToast(AppHelper.getAppContext(), "请输入账号");
            return;
        }
        if (TextUtils.isEmpty(serviceNumber)) {
            //呼叫失败，回调登陆错误广播
            PJSipErrorBroadcast.sendPJSipLoginErrorBroadcast(PJSipErrorBroadcast.PJSIP_LOGIN_PARAMS_EMPTY_ERRORCODE, "呼入服务号为空");
            AppHelper.showToast(AppHelper.getAppContext(), "请输入服务号");
            return;
        }
        if (TextUtils.isEmpty(phoneNum)) {
            //呼叫失败，回调登陆错误广播
            PJSipErrorBroadcast.sendPJSipLoginErrorBroadcast(PJSipErrorBroadcast.PJSIP_LOGIN_PARAMS_EMPTY_ERRORCODE, "呼入服务号本机号码为空");
            AppHelper.showToast(AppHelper.getAppContext(), "请输入本机号码");
            return;
        }
        AppHelper.getAppContext().startActivity(new Intent(AppHelper.getAppContext(), PjsipMainActivity.class).putExtra("type", 1).putExtra("account", account).putExtra("serviceNumber", serviceNumber).putExtra("phone", phoneNum).putExtra("extraParams", extraParams).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
