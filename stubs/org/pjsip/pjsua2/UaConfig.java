/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): user agent settings.
 */
package org.pjsip.pjsua2;

public class UaConfig {
    private long maxCalls = 4;

    public void setMaxCalls(long maxCalls) {
        this.maxCalls = maxCalls;
    }

    public long getMaxCalls() {
        return maxCalls;
    }
}
