/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): a buddy's presence.
 */
package org.pjsip.pjsua2;

public class PresenceStatus {
    private int status = pjsua_buddy_status.PJSUA_BUDDY_STATUS_UNKNOWN;
    private String statusText = "";

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }
}
