package app.buddy;

public interface SipEventListener {
    void onStarted();

    void onEvent(int level, String data, long len);

    // Notify app about buddy state changed
    void onBuddyStateChanged(BuddyWrapper bud);

    void onAccountStateChanged(AccountWrapper acc);

    void onIncomingCall(AccountWrapper acc);

    void onAccountCreated(AccountWrapper acc);
}
