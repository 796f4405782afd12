/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): the argument of Account.onInstantMessage (the stand-in receives no MESSAGE).
 */
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
    private String fromUri = "", toUri = "", contactUri = "", contentType = "", msgBody = "";

    public String getFromUri() {
        return fromUri;
    }

    public String getToUri() {
        return toUri;
    }

    public String getContactUri() {
        return contactUri;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMsgBody() {
        return msgBody;
    }
}
