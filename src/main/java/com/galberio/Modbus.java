package com.galberio;

/**
 * Registers of the Modbus server that commands the device (the server is not part of this
 * program). A command status is 14 while the command runs.
 */
public class Modbus {

    public static int[] commandStatus = new int[8];
    static final int[] commandRegisters = new int[8];

    /** Zeroes the command registers once a command has been accepted. */
    public static void clearRegisters() {
        // Only the registers are zeroed; commandStatus keeps its values, such as 14 while a
        // command runs.
        java.util.Arrays.fill(commandRegisters, 0);
    }
}
