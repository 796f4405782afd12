package app.buddy;

/**
 * Holds the listener that buddy and account events are handed to; the library's caller sets it.
 */
public class SipEventHub {
    public static SipEventListener listener;
}
