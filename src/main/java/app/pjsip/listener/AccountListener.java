package app.pjsip.listener;

import app.pjsip.core.PJSipCall;

/**
 * 注册、来电监听
 */
public interface AccountListener {

    /**
     * 状态变化回调
     */
    void onRegStateChanged(int registStatus, String reason);

    /**
     * 来电回调
     */
    void onIncomingCall(PJSipCall pjSipCall);

}
