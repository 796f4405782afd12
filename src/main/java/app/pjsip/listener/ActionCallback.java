package app.pjsip.listener;

/**
 * <PRE>
 * 动作监听回调
 * </PRE>
 */
public interface ActionCallback {

    /**
     * Single no-argument callback, run when the observed action happens.
     */
    void onAction();

}
