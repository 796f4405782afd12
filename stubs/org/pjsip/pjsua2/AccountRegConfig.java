/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): an account's registration settings; an empty registrar registers nothing.
 */
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri = "";
    private long timeoutSec = 300, retryIntervalSec, firstRetryIntervalSec, randomRetryIntervalSec;

    public void setRegistrarUri(String registrarUri) {
        this.registrarUri = registrarUri;
    }

    public String getRegistrarUri() {
        return registrarUri;
    }

    public void setTimeoutSec(long timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

    public void setRetryIntervalSec(long retryIntervalSec) {
        this.retryIntervalSec = retryIntervalSec;
    }

    public void setFirstRetryIntervalSec(long firstRetryIntervalSec) {
        this.firstRetryIntervalSec = firstRetryIntervalSec;
    }

    public void setRandomRetryIntervalSec(long randomRetryIntervalSec) {
        this.randomRetryIntervalSec = randomRetryIntervalSec;
    }
}
