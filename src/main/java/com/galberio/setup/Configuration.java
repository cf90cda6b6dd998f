package com.galberio.setup;

/**
 * Settings read in a typed form.
 */
public class Configuration {

    /** [0] the protocol, [1] the speed in hundreds of baud, [2] the socket reset time in seconds. */
    public static byte[][] dataUPSConf;

    public static boolean isEnabledWakeOnLan() {
        // Off unless wol_enable is exactly "true" or "1" after trimming.
        return ConfigDB.getBool("wol_enable");
    }

    public static boolean isEnabledUDP() {
        return ConfigDB.getBool("udp_enable");
    }
}
