package app.pjsip.listener;

/**
 * <PRE>
 * 状态监听
 * </PRE>
 */
public interface StatusListener {

    /**
     * Receives a bare status code; its meaning is set by whoever fires it.
     */
    void onStatus(int status);

}
