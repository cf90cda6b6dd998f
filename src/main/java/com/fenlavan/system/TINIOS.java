package com.fenlavan.system;

/**
 * The device's communication watchdog: the readers of the device data feed it after each good
 * reading.
 */
public class TINIOS {

    /**
     * Volatile, so a feed from any reader thread is seen by other threads.
     */
    static volatile long lastFeed;

    public static void feedDeviceCommWatchdog() {
        lastFeed = System.currentTimeMillis();
    }
}
