package com.galberio.data;

/**
 * A host to wake: its MAC address and the delay in milliseconds before the next one.
 */
public class WakeOnLanEntry {
    public byte[] mac;
    public int delay;

    public WakeOnLanEntry(byte[] mac, int delay) {
        // The array is kept as given, not copied, so later changes to it show here.
        this.mac = mac;
        this.delay = delay;
    }
}
