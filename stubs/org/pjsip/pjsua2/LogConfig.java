/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): log settings; the writer receives the endpoint's log entries.
 */
package org.pjsip.pjsua2;

public class LogConfig {
    private long level = 5, consoleLevel = 4, decor;
    private LogWriter writer;

    public void setLevel(long level) {
        this.level = level;
    }

    public void setConsoleLevel(long consoleLevel) {
        this.consoleLevel = consoleLevel;
    }

    public void setDecor(long decor) {
        this.decor = decor;
    }

    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }

    public long getLevel() {
        return level;
    }

    public LogWriter getWriter() {
        return writer;
    }
}
