/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): which ports a conference port transmits to.
 */
package org.pjsip.pjsua2;

import java.util.List;

public class ConfPortInfo {
    private final List<Integer> listeners;

    ConfPortInfo(List<Integer> listeners) {
        this.listeners = listeners;
    }

    public List<Integer> getListeners() {
        return listeners;
    }
}
