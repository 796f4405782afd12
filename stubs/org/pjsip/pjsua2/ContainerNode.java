/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): a node of a settings document; it keeps what is written, and reads it back in the same order.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class ContainerNode {
    /**
     * Values are kept as Java objects in memory, so a node made here belongs to no document and
     * cannot be saved to or loaded from a file as nodes of a pjsua2 JsonDocument can.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private int readIndex;

    public boolean hasUnread() {
        return readIndex < values.size();
    }

    private Object read(String name) throws Exception {
        if (!hasUnread() || !names.get(readIndex).equals(name)) {
            throw new Exception("No unread element " + name);
        }
        return values.get(readIndex++);
    }

    private <T> T write(String name, T value) {
        names.add(name);
        values.add(value);
        return value;
    }

    public ContainerNode readContainer(String name) throws Exception {
        return (ContainerNode) read(name);
    }

    public ContainerNode readArray(String name) throws Exception {
        return (ContainerNode) read(name);
    }

    public String readString(String name) throws Exception {
        return (String) read(name);
    }

    public boolean readBool(String name) throws Exception {
        return (Boolean) read(name);
    }

    public ContainerNode writeNewContainer(String name) throws Exception {
        return write(name, new ContainerNode());
    }

    public ContainerNode writeNewArray(String name) throws Exception {
        return write(name, new ContainerNode());
    }

    public void writeString(String name, String value) throws Exception {
        write(name, value);
    }

    public void writeBool(String name, boolean value) throws Exception {
        write(name, value);
    }
}
