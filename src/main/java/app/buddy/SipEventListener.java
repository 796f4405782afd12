/*
 * Callbacks through which SIP engine events reach the app: startup, log lines, buddy and account
 * state changes, incoming calls and account creation.
 */
package app.buddy;

import app.pjsip.core.SipAccount;

public interface SipEventListener {
    void onStarted();

    void onEvent(int level, String data, long len);

    // Notify app about buddy state changed
    void onBuddyStateChanged(BuddyWrapper bud);

    void onAccountStateChanged(SipAccount acc);

    void onIncomingCall(SipAccount acc);

    void onAccountCreated(SipAccount acc);
}
