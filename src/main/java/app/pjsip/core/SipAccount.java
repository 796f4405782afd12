/*
 * Extends the pjsua2 account with registration, call bookkeeping and listener fan-out. register
 * builds the account config from the stored user, password and domain and creates it; results
 * arrive through onRegState and are reduced to 0 failed, 1 registering or 2 registered before
 * listeners are told. Calls are kept in a map by call id with one current id, -1 when idle;
 * outgoing and answered calls become current, and a new incoming call is rejected while another is
 * current. The current-call actions first check that the engine exists, and dialing or answering
 * also require state 2.
 */
package app.pjsip.core;

import android.util.Log;

import app.pjsip.listener.AccountListener;
import app.config.CallRecord;
import app.util.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountRegConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * <PRE>
 * 表述SIP账户实体
 * </PRE>
 */
public class SipAccount extends Account {

    private String userName, password, serverDomain;
    /**
     * 0 failed, 1 registering, 2 registered, as set by notifyRegState.
     */
    private int registState;
    /**
     * -1 means no current call; set by setCurrentCall and reset by clearCurrentCall.
     */
    private int currentCallId = -1;
    private List<AccountListener> listeners;
    /**
     * Keyed by the pjsua call id from getCallId.
     */
    private Map<Integer, PJSipCall> calls;

    public SipAccount(String userName, String password, String serveDomain) {
        this.userName = userName;
        this.password = password;
        this.serverDomain = serveDomain;
        this.listeners = new ArrayList<>();
        this.calls = new HashMap<>();
    }

    /**
     * 构建并执行更新账户动作
     */
    public void updateCredentials(String userName, String password, String serveDomain) {
        // Reports state 1 before modifying, and 0 with the exception text if building or applying
        // the config fails; success is reported later through onRegState.
        try {
            notifyRegState(1, "注册中");
            AccountConfig config = new AccountConfig();
            config.setIdUri("sip:" + userName + "@" + serveDomain);
            config.getRegConfig().setRegistrarUri("sip:" + serveDomain);
            // Digest credentials that match any realm ('*').
            AuthCredInfo creds = new AuthCredInfo("digest", "*", userName, 0, password);
            config.getSipConfig().getAuthCreds().add(creds);
            super.modify(config);
        } catch (Exception e) {
            notifyRegState(0, "注册失败,异常：" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 删除帐号
     */
    public void deleteAccount() {
        Log.i("SipPhone", "删除账户");
        listeners.clear();
        // Each tracked call is hung up before the map is cleared and the native account is
        // deleted; account listeners are dropped first, so they receive no further callbacks.
        for (Map.Entry<Integer, PJSipCall> entry : calls.entrySet()) {
            PJSipCall pjSipCall = entry.getValue();
            if(pjSipCall != null){
                pjSipCall.hangupCall();
            }
        }
        calls.clear();
        delete();
    }

    /**
     * 尝试接听通话
     */
    public void tryStartCall(PJSipCall pjSipCall) {
        // Answers only when the engine exists and the account is registered (state 2). If another
        // call than the offered one is active, the offered call is hung up instead. The call becomes
        // current only if answering succeeded.
        if (!SipEngine.hasInstance()) {
            AppHelper.showToast(AppHelper.getAppContext(), "当前PJSipManager初始化失败");
            return;
        }
        if (registState != 2) {
            AppHelper.showToast(AppHelper.getAppContext(), "当前账户未注册成功");
            return;
        }
        PJSipCall localCall = getCurrentCall();
        if ((currentCallId != -1) && localCall != null && localCall != pjSipCall && localCall.isCallActive()) {
            AppHelper.showToast(AppHelper.getAppContext(), "当前已存在一个通话");
            pjSipCall.hangupCall(); //拒绝来电
            return;
        }
        boolean flag = pjSipCall.acceptCall();
        if (flag) {
            setCurrentCall(pjSipCall);
        }
    }

    /**
     * 获取当前通话实体
     */
    public PJSipCall getCurrentCall() {
        return getCall(currentCallId);
    }

    public int getRegState() {
        return registState;
    }

    public String getUserName() {
        return userName;
    }

    public String getServerDomain() {
        return serverDomain;
    }

    /**
     * 挂断当前通话
     */
    public boolean hangupCurrentCall() {
        if (!SipEngine.hasInstance()) {
            AppHelper.showToast(AppHelper.getAppContext(), "当前PJSipManager初始化失败");
            return false;
        }
        PJSipCall pjSipCall = getCurrentCall();
        if (pjSipCall == null) {
            return false;
        }
        return pjSipCall.hangupCall();
    }

    /**
     * 注册SIP账户
     */
    public boolean register() {
        try {
            notifyRegState(1, "注册中");
            AccountConfig config = new AccountConfig();
            config.setIdUri("sip:" + userName + "@" + serverDomain);
            AccountRegConfig regConfig = config.getRegConfig();
            regConfig.setRegistrarUri("sip:" + serverDomain);
            // Registration interval of 20 seconds, first retry after 10 seconds and later retries
            // every 10, with up to 5 seconds of random variation.
            regConfig.setRandomRetryIntervalSec(5);
            regConfig.setTimeoutSec(20);
            regConfig.setFirstRetryIntervalSec(10);
            regConfig.setRetryIntervalSec(10);
            AuthCredInfo creds = new AuthCredInfo("digest", "*", userName, 0, password);
            config.getSipConfig().getAuthCreds().add(creds);
            // create only submits the registration, so true here does not mean registered;
            // onRegState reports the outcome.
            create(config);
            return true;
        } catch (Exception e) {
            notifyRegState(0, "注册失败,异常：" + e.getMessage());
        }
        return false;
    }

    /**
     * 清理当前通话的Call
     */
    public void clearCurrentCall() {
        // Drops the current call from the map before resetting the id; with no current call,
        // removing key -1 does nothing.
        removeCall(currentCallId);
        currentCallId = -1;
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        super.onIncomingCall(prm);
        Log.i("SipPhone", "onIncomingCall");
        // Every incoming call is wrapped and offered to listeners, including one that is refused
        // because another call is current; only an accepted one becomes current and is tracked in
        // the map.
        PJSipCall pjSipCall = new PJSipCall(this, prm.getCallId());
        if (currentCallId == -1) {
            setCurrentCall(pjSipCall);
        } else {
            Log.i("SipPhone", "当前正在通话,挂断来电");
            pjSipCall.hangupCall(); //拒绝来电
        }
        for (AccountListener accountListener : listeners) {
            accountListener.onIncomingCall(pjSipCall);
        }
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        Log.i("SipPhone", "onInstantMessage");
        System.out.println("======== Incoming pager ======== ");
        System.out.println("From     : " + prm.getFromUri());
        System.out.println("To       : " + prm.getToUri());
        System.out.println("Contact  : " + prm.getContactUri());
        System.out.println("Mimetype : " + prm.getContentType());
        System.out.println("Body     : " + prm.getMsgBody());
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        super.onRegState(prm);
        Log.i("SipPhone", "注册事件,code=" + prm.getCode() + ",reason=" + prm.getReason() + ",expiration=" + prm.getExpiration());
        // Only SIP code 200 counts as registered; any other code maps to 0 with the server's
        // reason.
        notifyRegState(prm.getCode() == 200 ? 2 : 0, prm.getReason());
    }

    /**
     * 通知注册状态
     */
    private void notifyRegState(int registStatus, String reason) {
        // State is stored before notifying, so a listener that reads getRegState sees the new
        // value.
        this.registState = registStatus;
        for (AccountListener accountListener : listeners) {
            accountListener.onRegStateChanged(registStatus, reason);
        }
    }

    public void removeListener(AccountListener accountListener) {
        listeners.remove(accountListener);
    }

    public void addListener(AccountListener accountListener) {
        listeners.add(accountListener);
    }

    public void addCall(PJSipCall pjSipCall) {
        // A call whose id is already present replaces the earlier entry.
        calls.put(pjSipCall.getCallId(), pjSipCall);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void removeCall(int callId) {
        calls.remove(callId);
    }

    /**
     * 主叫
     */
    public PJSipCall makeCall(String target) {
        Map<String, String> serviceParams = new HashMap<>();
        return makeCallWithParams(target, serviceParams);
    }

    /**
     * 扬声器开关
     */
    public void setSpeakerphoneOn(boolean enabled) {
        if (!SipEngine.hasInstance()) {
            AppHelper.showToast(AppHelper.getAppContext(), "当前PJSipManager初始化失败");
            return;
        }
        PJSipCall pjSipCall = getCurrentCall();
        if (pjSipCall == null) {
            return;
        }
        pjSipCall.setSpeakerphoneOn(enabled);
    }

    /**
     * 带附件参数的外呼
     */
    public PJSipCall makeCallWithParams(String target, Map<String, String> parameters) {
        if (!SipEngine.hasInstance()) {
            AppHelper.showToast(AppHelper.getAppContext(), "当前PJSipManager初始化失败");
            return null;
        }
        if (registState != 2) {
            AppHelper.showToast(AppHelper.getAppContext(), "当前账户未注册成功");
            return null;
        }
        PJSipCall localCall = getCurrentCall();
        // Unlike tryStartCall there is no offered call to compare against, so any active current
        // call blocks dialing.
        if ((currentCallId != -1) && localCall != null && localCall.isCallActive()) {
            AppHelper.showToast(AppHelper.getAppContext(), "当前已存在一个通话");
            return null;
        }
        PJSipCall pjSipCall = new PJSipCall(this);
        // The dialed URI is sip:9<target>@domain; for target 123 this is sip:9123@ followed by the
        // domain, the same form parseRemoteNumber splits apart.
        boolean flag = pjSipCall.dialNumberWithParams("sip:9" + target + "@" + serverDomain, parameters);
        if (flag) {
            pjSipCall.setCallRecord(new CallRecord(target, ""));
            setCurrentCall(pjSipCall);
        } else {
            // On failure null is returned, and the unused call object is never added to the map.
            pjSipCall = null;
            AppHelper.showToast(AppHelper.getAppContext(), "外呼失败");
        }
        return pjSipCall;
    }

    /**
     * 获取当前通话ID
     */
    public int getCurrentCallId() {
        return currentCallId;
    }

    public PJSipCall getCall(int callId) {
        return calls.get(callId);
    }

    public void setCurrentCall(PJSipCall pjSipCall) {
        // The call must already have its pjsua id, since the map is keyed by it.
        currentCallId = pjSipCall.getCallId();
        addCall(pjSipCall);
    }

    /**
     * 麦克风开关
     */
    public void setMicrophoneMute(boolean mute) {
        if (!SipEngine.hasInstance()) {
            AppHelper.showToast(AppHelper.getAppContext(), "当前PJSipManager初始化失败");
            return;
        }
        PJSipCall pjSipCall = getCurrentCall();
        if (pjSipCall == null) {
            return;
        }
        // Mutes this call's capture path, not the system microphone.
        pjSipCall.setCaptureMuted(mute);
    }

}
