/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): what is known of a buddy: subscription state and presence.
 */
package org.pjsip.pjsua2;

public class BuddyInfo {
    private int subState = pjsip_evsub_state.PJSIP_EVSUB_STATE_NULL;
    private PresenceStatus presStatus = new PresenceStatus();

    public int getSubState() {
        return subState;
    }

    public void setSubState(int subState) {
        this.subState = subState;
    }

    public PresenceStatus getPresStatus() {
        return presStatus;
    }

    public void setPresStatus(PresenceStatus presStatus) {
        this.presStatus = presStatus;
    }
}
