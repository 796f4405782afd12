/*
 * Owns the single pjsua2 Endpoint and delegates account handling to AccountManager. The
 * constructor creates, initialises and starts the library with one UDP transport and logging
 * through CallLogWriter. getInstance builds the engine on first use, and destroy releases the
 * accounts before tearing down the endpoint. login creates an account and places a call with it
 * right away.
 */
package app.pjsip.core;

import android.text.TextUtils;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

import app.config.CallRecord;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

/**
 * 核心 Sip 引擎
 * 对外提供单例获取和销毁功能，维护 Endpoint，Account，Call，Logger
 */
public class SipEngine {
    private static SipEngine instance;
    private String instanceId = "";
    private AccountManager accountManager;
    private Endpoint endpoint;
    private static CallLogWriter logWriter;

    private SipEngine() {
        try {
            // A fresh random id is made for each engine; destroy clears it, and getInstanceId then
            // returns "".
            this.instanceId = UUID.randomUUID().toString();
            this.accountManager = AccountManager.getInstance();

            // Create pjsua2 endpoint
            endpoint = new Endpoint();
            // pjsua2 requires this order: libCreate, then libInit, then transport creation, then
            // libStart.
            endpoint.libCreate();

            EpConfig epConfig = new EpConfig();
            // Limits the library to one call at a time.
            epConfig.getUaConfig().setMaxCalls(1);
            configureLog(epConfig);
            endpoint.libInit(epConfig);


            // Create UDP transport
            TransportConfig tpCfg = new TransportConfig();
            this.endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, tpCfg);
            this.endpoint.libStart();

        } catch (Exception e) {
            e.printStackTrace();
            instance = null;
        }
    }

    /**
     * Synchronized, so concurrent first calls share one engine and one native library instance.
     */
    public synchronized static SipEngine getInstance() {
        if (null == instance) {
            instance = new SipEngine();
        }
        return instance;
    }

    public static boolean hasInstance() {
        return null != instance;
    }

    public AudDevManager getAudDevManager() {
        return endpoint.audDevManager();
    }

    /**
     * Returns null once destroy has cleared the static instance, even when called through an older
     * reference.
     */
    public Endpoint getEndpoint() {
        if (!hasInstance()) {
            return null;
        }
        return this.endpoint;
    }

    public SipAccount getAccountInfo() {
        return accountManager.getCurrentAccount();
    }


    public String getInstanceId() {
        return TextUtils.isEmpty(instanceId) ? "" : instanceId;
    }

    /**
     * Accounts are released first, while the endpoint still exists. Exceptions are only printed,
     * so a failure partway through leaves the static instance set.
     */
    public void destroy() {
        try {
            accountManager.release();

            endpoint.libDestroy();
            endpoint.delete();
            endpoint = null;
            instanceId = "";
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public SipAccount createAccount(String userName, String password, String serveDomain) {
        return accountManager.createAccount(userName, password, serveDomain);

    }

    public boolean registerAccount(SipAccount mPJSipAccount) {
        return accountManager.activateAccount(mPJSipAccount);
    }

    /**
     * Creates a local account and dials the given number with extra parameters.
     *
     * @param phone
     * @param phoneNum
     * @param domain
     * @param params
     */
    public boolean login(String phone, String phoneNum, String domain, Map<String, String> params) {
        try {
            // The account is created through the manager, then given its own AccountConfig, and
            // becomes current before the call is built on it.
            SipAccount mPJSipAccount = accountManager.createAccount("", "", domain);

            AccountConfig cfg = new AccountConfig();

            cfg.setIdUri("" + phoneNum + "@phoneSdk.example");
            mPJSipAccount.create(cfg);
            accountManager.setCurrentAccount(mPJSipAccount);

            PJSipCall mPjCall = new PJSipCall(mPJSipAccount);

            boolean isSucc = mPjCall.dialNumberWithParams("" + phone + "" + domain, params);
            // On success, the call gets a CallRecord for the dialled number and is stored as the
            // account's current call. On failure, the new account still stays current.
            if (isSucc) {
                mPjCall.setCallRecord(new CallRecord(phone, ""));
                mPJSipAccount.setCurrentCall(mPjCall);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void unregisterAccount(SipAccount mPJSipAccount) {
        Log.i("SipPhone", "");
        accountManager.removeAccount(mPJSipAccount);
        accountManager.activateAccount(null);
    }

    private void configureLog(EpConfig epConfig) {
        // logging config
        LogConfig log_cfg = epConfig.getLogConfig();

        // log-level of log writer
        log_cfg.setLevel(5);

        // log-level of built-in console/stdout
        log_cfg.setConsoleLevel(5);
        // Kept in a static field so the Java writer stays referenced while the native library
        // calls it.
        logWriter = new CallLogWriter();

        log_cfg.setWriter(logWriter);

        // The decoration flags come from the writer itself, so the message format matches what it
        // expects.
        log_cfg.setDecor(logWriter.getLogDecor());
    }
}
