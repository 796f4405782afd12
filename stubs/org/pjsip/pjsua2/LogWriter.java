/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): receives log entries; applications override write.
 */
package org.pjsip.pjsua2;

public class LogWriter {
    public void write(LogEntry entry) {
    }
}
