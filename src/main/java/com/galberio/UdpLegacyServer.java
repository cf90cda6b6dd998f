package com.galberio;

/**
 * What the legacy UDP server answers with (the server itself is not part of this program): the
 * identification of the device and the last SISER replies.
 */
public class UdpLegacyServer {

    static String identification;
    static byte[] siserText;
    static byte[] siserBinary;

    public static void fixIdentification() {
        // Reflects the identity fields only as they are at this call.
        identification = new String(NetMan.u.TESTNUMBER).trim() + " " + new String(NetMan.u.UPSMODEL).trim() + " "
            + new String(NetMan.u.UPSSWVERSION).trim();
    }

    public static void updateSISERText(byte[] resp) {
        // Cloned, so later changes to the caller's buffer do not alter what is served.
        siserText = resp.clone();
    }

    public static void updateSISERBinary(byte[] resp) {
        // Cloned for the same reason as the text reply.
        siserBinary = resp.clone();
    }
}
