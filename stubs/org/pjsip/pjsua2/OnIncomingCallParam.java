/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): the argument of Account.onIncomingCall: the new call's id.
 */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
    private final int callId;

    public OnIncomingCallParam(int callId) {
        this.callId = callId;
    }

    public int getCallId() {
        return callId;
    }
}
