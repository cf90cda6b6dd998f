package com.galberio.nsio;

/**
 * Commands of the SENTR protocol: the address byte 0xC0, the command letter and, where the command
 * has one, its value as four digit characters like GPSER's.
 */
public class SENTR {

    private static byte[] frame(char command) {
        return new byte[] {(byte) 0xC0, (byte) command};
    }

    private static byte[] frame(char command, int value) {
        // Only the low 16 bits of value fit in four characters, e.g. 300 becomes "012<".
        byte[] b = {(byte) 0xC0, (byte) command, 0, 0, 0, 0};
        Protocol.encodeBinary(b, value, 2, 4);
        return b;
    }

    public static byte[] commandDelete() {
        return frame('D');
    }

    public static byte[] setRestartDelay(int delay) {
        return frame('W', delay);
    }

    public static byte[] commandRestore(int value) {
        return frame('R', value);
    }

    public static byte[] commandShutdown(int sec) {
        return frame('S', sec);
    }

    public static byte[] testBattery() {
        return frame('T');
    }
}
