/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): transport settings (the stand-in binds a free loopback port).
 */
package org.pjsip.pjsua2;

public class TransportConfig {
}
