package com.galberio.nsio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galberio.setup.ConfigDBTest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The BMS poll against a Modbus TCP slave on port 502; the first connect waits its minute. */
class BmsTest {

    @Test
    void aFullAlarmRingDropsItsOldestAlarm() {
        BMS bms = new BMS();
        // After 250 codes, index 0 holds 2, so code 1 has been dropped to make room.
        for (int code = 1; code <= 250; code++) bms.addAlarm(code);
        assertEquals(2, bms.getAlarm()[0]);
    }

    @Test
    void theBmsIsPolledForTenRegisters() throws Exception {
        ConfigDBTest.load("slave_modbus_ip=127.0.0.1\nslave_modbus_delay=1\n");
        BlockingQueue<byte[]> requests = new LinkedBlockingQueue<>();
        try (ServerSocket slave = new ServerSocket(502, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread t = new Thread(new BMS());
            t.setDaemon(true);
            t.start();
            // accept may wait up to 75 s, which is longer than the poller waits before its first
            // connect.
            slave.setSoTimeout(75000);
            try (Socket s = slave.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                for (int i = 0; i < 2; i++) {
                    byte[] request = new byte[12];
                    in.readFully(request);
                    requests.add(request);
                    // The reply has an MBAP header that echoes the transaction id, with length 23,
                    // unit 1, function 3 and 20 data bytes, then ten registers r*100+i; it is
                    // split after 15 bytes so the poller must rebuild a frame that arrives in
                    // pieces.
                    java.nio.ByteBuffer reply = java.nio.ByteBuffer.allocate(29);
                    reply.put(new byte[] {request[0], request[1], 0, 0, 0, 23, 1, 3, 20});
                    for (int r = 1; r <= 10; r++) reply.putShort((short) (r * 100 + i));
                    out.write(reply.array(), 0, 15);
                    out.flush();
                    Thread.sleep(100);
                    out.write(reply.array(), 15, 14);
                }
                // The first request is transaction 1, unit 1, function 3, start 0, count 10, and
                // the second is transaction 2.
                assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 6, 1, 3, 0, 0, 0, 10}, requests.poll(1, TimeUnit.SECONDS));
                assertEquals(2, requests.poll(1, TimeUnit.SECONDS)[1], "a rising transaction id");
                Thread.sleep(200);
                assertTrue(BMS.bmsCommOK);
                // The second reply (i = 1) is kept as received, high byte first: register 1 is 101
                // = {0, 101}, register 2 is 201 = {0, 0xC9}, and register 10 is 1001 = 0x03E9,
                // whose low byte 0xE9 sits at index 19.
                assertArrayEquals(new byte[] {0, 101, 0, (byte) 201}, java.util.Arrays.copyOf(BMS.bmsVal, 4));
                assertEquals((byte) 0xE9, BMS.bmsVal[19]);
            }
        }
    }
}
