package com.galberio.nsio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SerialTest {

    @Test
    void commIsLostAfterItsRetriesWhenNothingAnswers() throws Exception {
        CountDownLatch lost = new CountDownLatch(1);
        Protocol silentDevice = new Protocol() {
            @Override
            public int accept(byte[] request, InputStream in) {
                return 1;
            }

            @Override
            public void resetComm() {
                lost.countDown();
            }
        };
        try (PtyPair line = new PtyPair()) {
            line.serve(request -> null);
            Serial serial = new Serial(line.port, 9600, 8, 1, 0, true, silentDevice, System.out);
            serial.setParams(2, 3, System.out, true);
            byte[] frame = {1, 2, 3};
            String log = DefaultCommStatusTest.logOf(() -> {
                serial.asyncExecute(frame);
                serial.asyncExecute(frame.clone());
                try {
                    assertTrue(lost.await(10, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            assertTrue(log.contains("Communication: lost"), log);
            assertEquals(0, serial.getInitProgress());
            for (int i = 0; i < 3; i++) assertArrayEquals(frame, line.next());
            Thread.sleep(300);
            assertTrue(line.received.isEmpty(), "the same frame is queued once");
        }
    }
}
