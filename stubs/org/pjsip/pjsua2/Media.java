/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): a media port.
 */
package org.pjsip.pjsua2;

public class Media {
}
