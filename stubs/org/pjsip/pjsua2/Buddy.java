/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): a presence buddy; no subscription is sent, its info is what was set on it.
 */
package org.pjsip.pjsua2;

public class Buddy {
    private final BuddyInfo info = new BuddyInfo();

    public BuddyInfo getInfo() throws Exception {
        return info;
    }

    public void onBuddyState() {
    }
}
