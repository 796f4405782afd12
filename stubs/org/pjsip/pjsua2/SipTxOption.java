/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): the extra headers sent with a request.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class SipTxOption {
    private final ArrayList<SipHeader> headers = new ArrayList<>();

    public ArrayList<SipHeader> getHeaders() {
        return headers;
    }
}
