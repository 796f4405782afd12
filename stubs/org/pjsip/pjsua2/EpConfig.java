/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): endpoint settings.
 */
package org.pjsip.pjsua2;

public class EpConfig {
    private final UaConfig uaConfig = new UaConfig();
    private final LogConfig logConfig = new LogConfig();

    public UaConfig getUaConfig() {
        return uaConfig;
    }

    public LogConfig getLogConfig() {
        return logConfig;
    }
}
