package com.galberio;

/**
 * Registers of the Modbus server of the power strips: a command status is 14 while the command
 * runs and 15 once the device accepted it.
 */
public class ModbusPDU {

    /**
     * 23 status entries; callers index them directly, so indexes run from 0 to 22.
     */
    public static int[] commandStatus = new int[23];
}
