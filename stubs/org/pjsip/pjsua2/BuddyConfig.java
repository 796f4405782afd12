/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): a buddy's settings, kept in a ContainerNode by writeObject and readObject.
 */
package org.pjsip.pjsua2;

public class BuddyConfig {
    private String uri = "";
    private boolean subscribe;

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public boolean getSubscribe() {
        return subscribe;
    }

    public void readObject(ContainerNode node) throws Exception {
        ContainerNode own = node.readContainer("BuddyConfig");
        uri = own.readString("uri");
        subscribe = own.readBool("subscribe");
    }

    public void writeObject(ContainerNode node) throws Exception {
        ContainerNode own = node.writeNewContainer("BuddyConfig");
        own.writeString("uri", uri);
        own.writeBool("subscribe", subscribe);
    }
}
