/*
 * Looks up the network interface named by the net_interface setting, or eth0 when it is unset, and
 * keeps its first IPv4 address. It then serves that address, its subnet mask and the interface's
 * hardware address as byte arrays. init must succeed before any getter is called, because the
 * getters read the two fields it sets.
 */
package com.fenlavan.tininet;

import com.galberio.setup.ConfigDB;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

/**
 * The card's network interface (setting net_interface, eth0 by default) and its IPv4 address.
 */
public class TININet {

    private static NetworkInterface nic;
    private static InterfaceAddress address;

    /** Throws while the interface is not up with an IPv4 address. */
    public static void init() throws IOException {
        String name = ConfigDB.get("net_interface");
        NetworkInterface n = NetworkInterface.getByName(name == null ? "eth0" : name);
        if (n == null || !n.isUp()) throw new IOException("Interface " + name + " is not up");
        for (InterfaceAddress a : n.getInterfaceAddresses()) {
            if (a.getAddress() instanceof Inet4Address) {
                nic = n;
                address = a;
                return;
            }
        }
        throw new IOException("Interface " + name + " has no IPv4 address");
    }

    public static byte[] getIPAddressByteV4() {
        return address.getAddress().getAddress();
    }

    public static byte[] getSubnetMaskByteV4() {
        // A prefix of 24 gives -1 << 8, which is 0xFFFFFF00, so the bytes are 255.255.255.0.
        // Prefix 0 is handled apart because Java masks a shift by 32 to 0, which would leave -1.
        int mask = address.getNetworkPrefixLength() == 0 ? 0 : -1 << (32 - address.getNetworkPrefixLength());
        return new byte[] {(byte) (mask >>> 24), (byte) (mask >>> 16), (byte) (mask >>> 8), (byte) mask};
    }

    public static byte[] getEthernetAddress() {
        try {
            byte[] mac = nic.getHardwareAddress();
            // When the interface reports no hardware address, or reading it fails, the result is
            // six zero bytes.
            return mac == null ? new byte[6] : mac;
        } catch (IOException e) {
            return new byte[6];
        }
    }
}
