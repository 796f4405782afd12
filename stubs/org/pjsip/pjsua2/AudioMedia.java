/*
 * Stand-in for the pjsua2 Java binding (native, served by no registry): an audio port of the conference bridge; no sound flows, it records which ports it transmits to.
 */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AudioMedia extends Media {
    private static int nextPortId = 0;
    private final int portId;
    private final List<Integer> listeners = new ArrayList<>();

    public AudioMedia() {
        synchronized (AudioMedia.class) {
            portId = nextPortId++;
        }
    }

    public int getPortId() {
        return portId;
    }

    public synchronized void startTransmit(AudioMedia sink) throws Exception {
        if (!listeners.contains(sink.portId)) {
            listeners.add(sink.portId);
        }
    }

    public synchronized void stopTransmit(AudioMedia sink) throws Exception {
        listeners.remove((Integer) sink.portId);
    }

    public synchronized ConfPortInfo getPortInfo() {
        return new ConfPortInfo(new ArrayList<>(listeners));
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }
}
