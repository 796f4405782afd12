/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): the method of a request sent inside a call.
 */
package org.pjsip.pjsua2;

public class CallSendRequestParam {
    private String method = "";

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
