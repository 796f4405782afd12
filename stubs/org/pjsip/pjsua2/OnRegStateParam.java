/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): the argument of Account.onRegState: the registrar's answer.
 */
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final int code;
    private final String reason;
    private final long expiration;

    public OnRegStateParam(int code, String reason, long expiration) {
        this.code = code;
        this.reason = reason;
        this.expiration = expiration;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public long getExpiration() {
        return expiration;
    }
}
