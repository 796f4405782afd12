/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): a snapshot of a call: state, remote URI, duration and media.
 */
package org.pjsip.pjsua2;

public class CallInfo {
    private final int state, lastStatusCode;
    private final String remoteUri;
    private final TimeVal totalDuration;
    private final CallMediaInfoVector media;

    CallInfo(int state, int lastStatusCode, String remoteUri, TimeVal totalDuration, CallMediaInfoVector media) {
        this.state = state;
        this.lastStatusCode = lastStatusCode;
        this.remoteUri = remoteUri;
        this.totalDuration = totalDuration;
        this.media = media;
    }

    public int getState() {
        return state;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public TimeVal getTotalDuration() {
        return totalDuration;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
