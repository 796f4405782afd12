/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): subscription state numbers.
 */
package org.pjsip.pjsua2;

public final class pjsip_evsub_state {
    public static final int PJSIP_EVSUB_STATE_NULL = 0;
    public static final int PJSIP_EVSUB_STATE_ACTIVE = 4;
    public static final int PJSIP_EVSUB_STATE_TERMINATED = 5;
}
