/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): one extra header of a request.
 */
package org.pjsip.pjsua2;

public class SipHeader {
    private String hName = "", hValue = "";

    public void setHName(String hName) {
        this.hName = hName;
    }

    public String getHName() {
        return hName;
    }

    public void setHValue(String hValue) {
        this.hValue = hValue;
    }

    public String getHValue() {
        return hValue;
    }
}
