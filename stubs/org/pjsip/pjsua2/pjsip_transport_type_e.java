/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): transport type numbers.
 */
package org.pjsip.pjsua2;

public final class pjsip_transport_type_e {
    public static final int PJSIP_TRANSPORT_UDP = 1;
}
