/*
 * Starts an outgoing SIP call from the intent extras. Unless the account matches the one whose
 * domain was last fetched and a domain is already stored, the domain is fetched first. With
 * callType 0 it logs in with loginName and password, picks a PBX host and registers a SIP account;
 * the registration listener places the call to phone when it sees state 2. With callType 1 it
 * resolves a server URL for the service number, from preferences or through ServiceNumberCallback,
 * and logs in to that URL directly. Static accessors let the helper classes in this package reach
 * an instance's private state.
 */
package com.caltavex.pjsip.page;

import app.config.AppVersion;
import app.config.ServiceConfig;
import app.net.ApiClient;
import app.net.ApiConfig;
import app.net.ResultCallback;
import app.pjsip.core.AccountManager;
import app.pjsip.core.PJSipCall;
import app.pjsip.core.SipAccount;
import app.pjsip.core.SipEngine;
import app.pjsip.listener.AccountListener;
import app.util.AppHelper;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.caltavex.pjsip.R;
import com.caltavex.pjsip.broadcast.PJSipErrorBroadcast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PjsipMainActivity extends AppCompatActivity {

    /**
     * Read from the "type" extra: 0 selects the username/password login path, 1 the service-number
     * path, and any other value stops after the domain step.
     */
    private int callType = 0;
    /**
     * Holds the fixed platform, SDK version and instance id entries plus every key from the
     * extraParams JSON. It goes out with the call on both paths, and ServerSelectRunnable reads it
     * through getLoginParams.
     */
    private Map<String, String> loginParams = new HashMap<String,String>();
    private String phone; // 电话号码
    private SipEngine sipManager;
    private  RegStateListener regListener;

    /**
     * Account whose domain ApiConfig.defaultDomain currently holds. It is static, so a later
     * launch of this activity with the same account skips fetchDomain; setLastAccount lets other
     * code overwrite it.
     */
    private static String lastAccount = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pjsip_main);
        sipManager = SipEngine.getInstance();
        // Created before init, so registerSip always has a listener to attach, whichever path
        // runs.
        regListener = new RegStateListener();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the listener so that a later registration change does not try to dial from this
        // finished activity. The reference is cleared only when an account exists.
        if ( sipManager.getAccountInfo() != null) {
            sipManager.getAccountInfo().removeListener(regListener);
            regListener = null;
        }

    }

    private void init() {
        bindBackButton();

        readIntentExtras();
    }

    /**
     * Each string extra falls back to an empty string when it is missing or empty, so the equals,
     * put and TextUtils checks below never see null.
     */
    private void readIntentExtras() {
        callType =  getIntent().getIntExtra("type", 0);

        String account = "";
        if (!TextUtils.isEmpty(getIntent().getStringExtra("account"))) {
            account = getIntent().getStringExtra("account");
        }

        phone = "";
        if (!TextUtils.isEmpty(getIntent().getStringExtra("phone"))) {
            phone = getIntent().getStringExtra("phone");
        }

        String extraParams = "";
        if (!TextUtils.isEmpty(getIntent().getStringExtra("extraParams"))) {
            extraParams = getIntent().getStringExtra("extraParams");
        }

        String loginName = "";
        if (!TextUtils.isEmpty(getIntent().getStringExtra("loginName"))) {
            loginName = getIntent().getStringExtra("loginName");
        }

        String password = "";
        if (!TextUtils.isEmpty(getIntent().getStringExtra("password"))) {
            password = getIntent().getStringExtra("password");
        }

        String serviceNumber = "";
        if (!TextUtils.isEmpty(getIntent().getStringExtra("serviceNumber"))) {
            serviceNumber = getIntent().getStringExtra("serviceNumber");
        }

        // The fixed entries go in first, so an extraParams key with the same name replaces them;
        // for example, extraParams {"platform":"x"} leaves platform as x.
        this.loginParams.put("platform", "android");
        this.loginParams.put("sdkversion", AppVersion.version);
        this.loginParams.put("appUnique", sipManager.getInstanceId());
        if (!TextUtils.isEmpty(extraParams)) {
            try {
                JSONObject jsonObject = new JSONObject(extraParams);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    this.loginParams.put(key, jsonObject.getString(key));
                }

            } catch (JSONException jsonError) {
                // On a JSONException the trace is printed and the flow continues with whatever
                // entries the map already holds.
                jsonError.printStackTrace();
            }
        }

        String domainURL = ApiConfig.defaultDomain;
        // 不需要查询域名
        if (account.equals(lastAccount) && !TextUtils.isEmpty(domainURL)) {
            if  ( callType == 0) {
                fetchSipInfo(loginName, password, domainURL);
            } else if (callType == 1) {
                lookupServiceUrl(serviceNumber, phone, domainURL);
            }

            return;
        }

        // These are final copies so the anonymous callback can capture them.
        final String requestAccount = account;
        final String requestLoginName = loginName;
        final String requestPassword = password;
        final String requestServiceNumber = serviceNumber;
        ApiClient.getInstance().fetchDomain(account, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Stores the domain and the account together, so the next launch with this account
                // takes the shortcut above.
                ApiConfig.defaultDomain = result;
                lastAccount = requestAccount;
                if  ( callType == 0 ) {
                    fetchSipInfo(requestLoginName, requestPassword, ApiConfig.defaultDomain);
                } else if (callType == 1) {
                    lookupServiceUrl(requestServiceNumber, phone, ApiConfig.defaultDomain);
                }
            }

            @Override
            public void onError(String error) {
                AppHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fixed domain-failure message is broadcast, but the toast shows the
                        // server's own error text.
                        String errorMsg = "获取Voxline网络电话域名失败";
                        PJSipErrorBroadcast.sendPJSipLoginErrorBroadcast(PJSipErrorBroadcast.PJSIP_LOGIN_REQUEST_ERRORCODE, errorMsg);
                        AppHelper.showToast(AppHelper.getAppContext(), error);
                        finish();
                        overridePendingTransition(0,0);
                    }
                });
            }
        });
    }

    /**
     * Logs in against the domain. On success it switches to the main thread and registers SIP with
     * the returned credentials; on failure it broadcasts a fixed message, toasts the server error
     * and closes.
     */
    private void fetchSipInfo(String username, String password, String domainURL) {
        ApiClient.getInstance().loginUser(username, password, domainURL, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                AppHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String accountName = result.get("sipNo");
                        String password = result.get("sipPassword");
                        String standBy = result.get("standbyPbxExIp");
                        String main = result.get("pbx");
                        // The standby PBX is preferred whenever it is present, and pbx is used
                        // only when standbyPbxExIp is empty or absent. For example, {pbx: A,
                        // standbyPbxExIp: B} registers against B.
                        String sipDomain =  TextUtils.isEmpty(standBy) ? main : standBy;

                        registerSip(accountName, password, sipDomain);
                    }
                });
            }

            @Override
            public void onError(String error) {
                AppHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String errorMsg = "获取Voxline sip信息失败";
                        PJSipErrorBroadcast.sendPJSipLoginErrorBroadcast(PJSipErrorBroadcast.PJSIP_LOGIN_REQUEST_ERRORCODE, errorMsg);
                        AppHelper.showToast(AppHelper.getAppContext(), error);
                        finish();
                        overridePendingTransition(0,0);
                    }
                });
            }
        });
    }

    /**
     * Attached to the SIP account by registerSip. When registration reports state 2 and a phone
     * number was supplied, it dials that number with loginParams and moves to the call screen.
     */
    public class RegStateListener implements AccountListener {
        private RegStateListener() {
        }

        @Override
        public void onRegStateChanged(int state, String reason) {
            if (state == 2 && !TextUtils.isEmpty(phone)) {
                AppHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                            PJSipCall call = sipManager.getAccountInfo().makeCallWithParams(phone, loginParams);
                            if (call != null) {
                                Intent intent = new Intent(PjsipMainActivity.this, PjsipCallMainActivity.class );
                                startActivity(intent);
                                finish();
                                overridePendingTransition(0,0);
                            } else {
                                SipAccount acc = AccountManager.getInstance().getCurrentAccount();
                                if ( acc != null ) {
                                    sipManager.unregisterAccount(acc );
                                    finish();
                                    overridePendingTransition(0,0);
                                }
                            }
                    }
                });
            }
        }

        @Override
        public void onIncomingCall(PJSipCall call) {

        }
    }

    /**
     * Handles three cases. With no account yet, it creates and registers one. With an idle
     * account, it unregisters that account and registers a new one with these credentials. With an
     * account already in a call, it keeps that account and opens the call screen at once. The
     * first two cases leave this activity open until RegStateListener reacts.
     */
    private void registerSip(String accountName, String password, String sipDomain) {
        SipAccount acc = sipManager.getAccountInfo();
        if (acc == null) {
            // 第一次登录 注册网络通话
            SipAccount sipAccount = sipManager.createAccount(accountName, password, sipDomain);
            // The listener is attached before registering, so it is already in place for the
            // registration's state changes.
            sipAccount.addListener(regListener);
            sipManager.registerAccount(sipAccount);
        } else {

            if (acc.getCurrentCall() == null)  {
                //签退网络通话
                sipManager.unregisterAccount(acc);

                //签入网络通话
                SipAccount sipAccount = sipManager.createAccount(accountName, password, sipDomain);
                sipAccount.addListener(regListener);
                sipManager.registerAccount(sipAccount);
            } else {
                // 添加网络电话注册监听
                acc.addListener(regListener);

                // 通话中
                Intent intent = new Intent(this, PjsipCallMainActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(0,0);
            }
        }
    }

    /**
     * Uses the server URL cached in preferences under the service number. Only when none is cached
     * does it query fetchPbxServers against path; ServerSelectRunnable then caches the chosen URL
     * and dials it. The phone parameter shadows the field.
     */
    private void lookupServiceUrl(String serviceNumber, String  phone, String path) {
        final String cacheServerURL = AppHelper.getStringPref(ServiceConfig.serviceUrl, serviceNumber, "");
        if (TextUtils.isEmpty(cacheServerURL)) {
            // 无可用缓存域名
            ApiClient.getInstance().fetchPbxServers(serviceNumber, path, new ServiceNumberCallback(this, serviceNumber, phone));
        } else {
            // 直接呼叫缓存域名
            AppHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    startOutgoingCall(serviceNumber, phone, cacheServerURL, loginParams);
                }
            });
        }
    }

    /**
     * An account already in a call blocks a new call: the user is told and sent to the existing
     * call screen. An idle account is unregistered first, so login starts from no current account.
     */
    private void startOutgoingCall(String serviceNumber, String phone, String serviceURL, Map<String, String> loginParams) {

        AccountManager accountManager = AccountManager.getInstance();
        if ( accountManager.getCurrentAccount() != null ) {
                if ( accountManager.getCurrentAccount().getCurrentCall() != null ) {
                    AppHelper.showToast(AppHelper.getAppContext(), "当前已存在一个通话");
                    Intent intent = new Intent(this, PjsipCallMainActivity.class);
                    startActivity(intent);
                    finish();

                    overridePendingTransition(0,0);
                    return;
                } else {
                    sipManager.unregisterAccount(accountManager.getCurrentAccount());
                }
        }

        if (sipManager.login(serviceNumber, phone, serviceURL, loginParams)) {
            // The call screen is started from the application context, which is not an activity
            // context, so FLAG_ACTIVITY_NEW_TASK is required.
            Intent intent = new Intent(AppHelper.getAppContext(), PjsipCallMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppHelper.getAppContext().startActivity(intent);

            finish();
            overridePendingTransition(0,0);
        } else {
            AppHelper.showToast(AppHelper.getAppContext(), "呼叫服务号失败");
            // 清除无效的服务号缓存域名
            AppHelper.clearPrefs(ServiceConfig.serviceUrl);

            finish();
            overridePendingTransition(0,0);
        }
    }

    private void bindBackButton() {
        ImageView backImageView = findViewById(R.id.img_back_PjsipMainActivity);
        backImageView.setOnClickListener(view -> {
            finish();
            overridePendingTransition(0,0);
        });
    }

    /**
     * These static entry points give ServerSelectRunnable and the other package classes access to
     * an instance's private fields and methods. They add no checks of their own, and
     * setLastAccount returns the value it stored.
     */
    static public String setLastAccount(String str) {
        lastAccount = str;
        return lastAccount;
    }

    static public int getCallType(PjsipMainActivity mainActivity ) {
        return mainActivity.callType;
    }

    static public Map<String, String> getLoginParams(PjsipMainActivity mainActivity ) {
        return mainActivity.loginParams;
    }

    static public String getPhone(PjsipMainActivity mainActivity ) {
        return mainActivity.phone;
    }

    static public SipEngine getSipManager(PjsipMainActivity mainActivity ) {
        return mainActivity.sipManager;
    }

    static public void callFetchSipInfo(PjsipMainActivity mainActivity, String loginName, String password, String domainURL ) {
        mainActivity.fetchSipInfo(loginName, password, domainURL);
    }

    static public void callLookupServiceUrl(PjsipMainActivity mainActivity,  String serviceNumber, String  phone, String path) {
        mainActivity.lookupServiceUrl(serviceNumber, phone, path);
    }

    static public void callRegisterSip(PjsipMainActivity mainActivity, String accountName, String password, String sipDomain) {
        mainActivity.registerSip(accountName, password, sipDomain);
    }

    static public void callStartOutgoingCall(PjsipMainActivity mainActivity, String serviceNumber, String phone, String serviceURL, Map<String, String> loginParams) {
        mainActivity.startOutgoingCall(serviceNumber, phone, serviceURL, loginParams);
    }
}
