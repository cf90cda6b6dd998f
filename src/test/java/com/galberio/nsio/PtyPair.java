package com.galberio.nsio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * A serial line made of a socat pty pair: the program opens port, the test plays the device on
 * the other end.
 */
public class PtyPair implements AutoCloseable {

    public final String port;
    public final String devicePort;
    private final Process socat;
    private InputStream in;
    private OutputStream out;
    /** The requests the device received, in order. */
    public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private volatile Function<byte[], byte[]> answer;

    public PtyPair() throws Exception {
        Path dir = Files.createTempDirectory("pty");
        port = dir.resolve("port").toString();
        devicePort = dir.resolve("device").toString();
        // raw,echo=0 keeps both ptys from translating bytes or echoing the program's writes back
        // into its own reads. The link= paths give the program and the device fixed names in the
        // temp directory.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + devicePort).start();
        // Stops socat when the JVM exits, even if close is never called.
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        // Waits at most 100 × 20 ms = 2 s for both links, and carries on without failing if they
        // never appear.
        for (int i = 0; i < 100 && !(Files.exists(Path.of(port)) && Files.exists(Path.of(devicePort))); i++) Thread.sleep(20);
    }

    public InputStream deviceIn() throws Exception {
        // Opened once and kept, so serve and later callers share the same stream.
        if (in == null) in = new FileInputStream(devicePort);
        return in;
    }

    public OutputStream deviceOut() throws Exception {
        if (out == null) out = new FileOutputStream(devicePort);
        return out;
    }

    /** Plays the device: each burst of bytes received is a request, answered with answer's reply. */
    public void serve(Function<byte[], byte[]> answer) throws Exception {
        this.answer = answer;
        InputStream in = deviceIn();
        OutputStream out = deviceOut();
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    byte[] request = burst(in);
                    received.add(request);
                    // The answer is read again for each request, so answer() can change the
                    // replies while the device is serving.
                    byte[] reply = this.answer.apply(request);
                    // A null reply keeps the device silent.
                    if (reply != null) {
                        out.write(reply);
                        out.flush();
                    }
                }
            } catch (Exception e) {
                // the line is closed
            }
        });
        // A daemon thread, so a blocked read here never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    public void answer(Function<byte[], byte[]> answer) {
        this.answer = answer;
    }

    /** Reads what arrives until the line is quiet for 20 ms. */
    public static byte[] burst(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        b.write(in.read());
        do {
            // A burst ends at the first 20 ms of quiet. Two requests sent closer together than
            // that arrive as one request.
            Thread.sleep(20);
            while (in.available() > 0) b.write(in.read());
        } while (in.available() > 0);
        return b.toByteArray();
    }

    /** The next request the device receives, within 10 s. */
    public byte[] next() throws Exception {
        byte[] r = received.poll(10, TimeUnit.SECONDS);
        if (r == null) throw new AssertionError("No request reached the device");
        return r;
    }

    @Override
    public void close() {
        socat.destroy();
    }
}
