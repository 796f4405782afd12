/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): an account's settings, kept in a ContainerNode by writeObject and readObject.
 */
package org.pjsip.pjsua2;

public class AccountConfig {
    private String idUri = "";
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public String getIdUri() {
        return idUri;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }

    public void readObject(ContainerNode node) throws Exception {
        ContainerNode own = node.readContainer("AccountConfig");
        idUri = own.readString("idUri");
        regConfig.setRegistrarUri(own.readString("registrarUri"));
    }

    public void writeObject(ContainerNode node) throws Exception {
        ContainerNode own = node.writeNewContainer("AccountConfig");
        own.writeString("idUri", idUri);
        own.writeString("registrarUri", regConfig.getRegistrarUri());
    }
}
