package com.galberio.snmp;

/**
 * What the SNMP agent publishes of the device; the agent itself is not part of this program.
 */
public class SNMPv3 {

    /** The last number of the device's sysObjectID, chosen by the model the device reports. */
    public static int SYS_OBJECT_ID;
}
