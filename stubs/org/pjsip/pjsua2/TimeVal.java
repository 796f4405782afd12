/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): a duration.
 */
package org.pjsip.pjsua2;

public class TimeVal {
    private final long sec, msec;

    public TimeVal(long millis) {
        this.sec = millis / 1000;
        this.msec = millis % 1000;
    }

    public int getSec() {
        return (int) sec;
    }

    public long getMsec() {
        return msec;
    }
}
