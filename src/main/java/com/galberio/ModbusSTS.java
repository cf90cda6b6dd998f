package com.galberio;

/**
 * Registers of the Modbus server of the transfer switches.
 */
public class ModbusSTS {

    /** Set when the device refused a login or logout. */
    public static boolean logFailed;
}
