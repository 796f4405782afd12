/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): the status code and extra headers of a call operation.
 */
package org.pjsip.pjsua2;

public class CallOpParam {
    private int statusCode;
    private final SipTxOption txOption = new SipTxOption();

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public SipTxOption getTxOption() {
        return txOption;
    }
}
