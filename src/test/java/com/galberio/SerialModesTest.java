package com.galberio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galberio.nsio.DefaultCommStatusTest;
import com.galberio.nsio.PtyPair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;

/** The transparent and the bypass mode: a client on the service port, the device on the UPS port. */
class SerialModesTest {

    static void start(String mode, PtyPair ups, PtyPair service) throws Exception {
        Path conf = Files.createTempFile("netman", ".conf");
        Files.writeString(conf, "ups_protocol=" + mode + "\nups_port=" + ups.port + "\nups_speed=96\nservice_port="
            + service.port + "\nmultimetro_enable=false\nnet_interface=lo\n");
        Thread t = new Thread(() -> {
            try {
                NetMan.main(new String[] {"-c", conf.toString()});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        Thread.sleep(500);
    }

    @Test
    void transparentModePassesGpserFramesAndTheirReplies() throws Exception {
        // The ports stay open until the end: the transparent link never stops reading them.
        PtyPair ups = new PtyPair();
        PtyPair service = new PtyPair();
        byte[] reply = "\u0002! RS00reply\u0003".getBytes();
        ups.serve(request -> reply);
        start("TRANS", ups, service);
        byte[] request = "\u0002 !RS000146\u0003".getBytes();
        service.deviceOut().write(request);
        assertArrayEquals(request, ups.next());
        assertArrayEquals(reply, PtyPair.burst(service.deviceIn()));
    }

    @Test
    void bypassModePassesBytesBothWays() throws Exception {
        try (PtyPair ups = new PtyPair(); PtyPair service = new PtyPair()) {
            start("BYPASS", ups, service);
            service.deviceOut().write("to the device".getBytes());
            assertArrayEquals("to the device".getBytes(), PtyPair.burst(ups.deviceIn()));
            ups.deviceOut().write(new byte[] {(byte) 0xC0, 0x02, 0x03});
            assertArrayEquals(new byte[] {(byte) 0xC0, 0x02, 0x03}, PtyPair.burst(service.deviceIn()));
            String log = DefaultCommStatusTest.logOf(() -> {
                service.close();
                LockSupport.parkNanos(500_000_000L);
            });
            assertTrue(log.split("IOException", -1).length <= 3, "a closed port fails once, not on every turn");
        } finally {
            com.galberio.nsio.BypassSerial.end();
        }
    }
}
