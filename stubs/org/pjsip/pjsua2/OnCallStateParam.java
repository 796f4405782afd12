/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): the argument of Call.onCallState.
 */
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
