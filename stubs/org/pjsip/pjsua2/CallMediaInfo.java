/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): one medium of a call.
 */
package org.pjsip.pjsua2;

public class CallMediaInfo {
    private final int type, status;

    public CallMediaInfo(int type, int status) {
        this.type = type;
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public int getVideoIncomingWindowId() {
        return -1;
    }
}
