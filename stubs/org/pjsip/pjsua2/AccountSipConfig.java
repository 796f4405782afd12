/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): an account's SIP settings.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AccountSipConfig {
    private final ArrayList<AuthCredInfo> authCreds = new ArrayList<>();

    public ArrayList<AuthCredInfo> getAuthCreds() {
        return authCreds;
    }
}
