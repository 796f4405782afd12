/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): buddy presence numbers.
 */
package org.pjsip.pjsua2;

public final class pjsua_buddy_status {
    public static final int PJSUA_BUDDY_STATUS_UNKNOWN = 0;
    public static final int PJSUA_BUDDY_STATUS_ONLINE = 1;
    public static final int PJSUA_BUDDY_STATUS_OFFLINE = 2;
}
