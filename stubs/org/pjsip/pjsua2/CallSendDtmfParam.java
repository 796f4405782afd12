/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): the digits to send.
 */
package org.pjsip.pjsua2;

public class CallSendDtmfParam {
    private String digits = "";

    public void setDigits(String digits) {
        this.digits = digits;
    }

    public String getDigits() {
        return digits;
    }
}
