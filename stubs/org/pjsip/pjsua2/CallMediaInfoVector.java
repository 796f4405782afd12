/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): the media of a call.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CallMediaInfoVector extends ArrayList<CallMediaInfo> {
}
