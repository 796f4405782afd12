/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): digest credentials.
 */
package org.pjsip.pjsua2;

public class AuthCredInfo {
    private final String scheme, realm, username, data;
    private final int dataType;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.scheme = scheme;
        this.realm = realm;
        this.username = username;
        this.dataType = dataType;
        this.data = data;
    }

    public String getUsername() {
        return username;
    }

    public String getData() {
        return data;
    }
}
