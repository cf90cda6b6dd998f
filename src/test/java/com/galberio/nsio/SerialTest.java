/*
 * Checks that a Serial link whose device never answers reports the comm as lost, resets its
 * protocol and drops init progress to 0. A proxy in NetMan.cs opens a latch on commLost, the
 * device end records each request without replying, and the default CommStatus is put back at the
 * end.
 */
package com.galberio.nsio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galberio.NetMan;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class SerialTest {

    @Test
    void commIsLostAfterItsRetriesWhenNothingAnswers() throws Exception {
        AtomicBoolean reset = new AtomicBoolean();
        Protocol silentDevice = new Protocol() {
            @Override
            public int accept(byte[] request, InputStream in) {
                // Returning 1 leaves every reply incomplete, as the other tests' protocols do for
                // partial frames, so no exchange ever succeeds.
                return 1;
            }

            @Override
            public void resetComm() {
                reset.set(true);
            }
        };
        try (PtyPair line = new PtyPair()) {
            CountDownLatch lost = new CountDownLatch(1);
            NetMan.cs = (CommStatus) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CommStatus.class},
                (proxy, method, args) -> {
                    // Only commLost called on this port's serial thread counts; every other call
                    // is ignored and returns null.
                    if (method.getName().equals("commLost") && Thread.currentThread().getName().equals("serial " + line.port)) {
                        lost.countDown();
                    }
                    return null;
                });
            line.serve(request -> null);
            Serial serial = new Serial(line.port, 9600, 8, 1, 0, true, silentDevice, System.out);
            serial.setParams(2, 3, System.out, true);
            byte[] frame = {1, 2, 3};
            serial.asyncExecute(frame);
            serial.asyncExecute(frame.clone());

            assertTrue(lost.await(10, TimeUnit.SECONDS));
            Thread.sleep(100);
            assertTrue(reset.get());
            assertEquals(0, serial.getInitProgress());
            // Exactly three copies reach the device, and the quiet 300 ms after them shows the
            // equal clone was not queued again.
            for (int i = 0; i < 3; i++) assertArrayEquals(frame, line.next());
            Thread.sleep(300);
            assertTrue(line.received.isEmpty(), "the same frame is queued once");
        } finally {
            NetMan.cs = new DefaultCommStatus(NetMan.u);
        }
    }
}
