package com.galberio.nsio;

import com.galberio.NetMan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * The serial link of a protocol. A thread of its own opens the port (and waits while it is not
 * there), runs the init steps when the link has them, then sends the queued frames one at a time:
 * each frame is written and the protocol reads the reply, until it accepts one or the tries run
 * out. When they run out the communication is lost and the init starts again.
 */
public class Serial implements Runnable {

    /**
     * null for links without init steps; such a link counts as ready after its first accepted
     * reply.
     */
    private final InitGPSER init;
    private final String port;
    private final String[] line;
    private final Protocol protocol;
    private final LinkedList<byte[]> queue = new LinkedList<>();
    private int timeout = 20;
    private int retries = 5;
    private PrintStream trace;
    private boolean tracing;
    private volatile int initProgress;
    private InputStream in;
    private OutputStream out;

    public Serial(String port, int baud, int dataBits, int stopBits, int parity, boolean flag, Protocol protocol, PrintStream log) {
        this(null, port, baud, dataBits, stopBits, parity, flag, protocol, log);
    }

    public Serial(InitGPSER init, String port, int baud, int dataBits, int stopBits, int parity, boolean flag, Protocol protocol, PrintStream log) {
        this.init = init;
        this.port = port;
        this.line = lineSettings(port, baud, dataBits, stopBits, parity);
        this.protocol = protocol;
        this.trace = log;
        // The link thread starts here, before the constructor returns.
        new Thread(this, "serial " + port).start();
    }

    private static String[] lineSettings(String port, int baud, int dataBits, int stopBits, int parity) {
        // Parity 0 is none, 1 is odd and any other value is even. E.g. 9600 baud, 8 bits, 1 stop
        // bit and no parity give "stty -F port 9600 raw -echo cs8 -cstopb -parenb -parodd".
        return new String[] {"stty", "-F", port, String.valueOf(baud), "raw", "-echo", "cs" + dataBits,
            stopBits == 2 ? "cstopb" : "-cstopb", parity == 0 ? "-parenb" : "parenb", parity == 1 ? "parodd" : "-parodd"};
    }

    /**
     * Waits until port is there, sets its line (raw, 8 data bits, 1 stop bit, no parity) and opens
     * it for reading; the caller opens it for writing with a FileOutputStream.
     */
    public static FileInputStream open(String port, int baud) throws IOException, InterruptedException {
        return open(lineSettings(port, baud, 8, 1, 0));
    }

    private static FileInputStream open(String[] line) throws IOException, InterruptedException {
        while (!new File(line[2]).exists()) Thread.sleep(1000);
        new ProcessBuilder(line).inheritIO().start().waitFor();
        return new FileInputStream(line[2]) {
            /** A serial port cannot seek: skipping reads what is waiting. */
            @Override
            public long skip(long n) throws IOException {
                // One byte at a time, stopping when nothing waits, so it may skip fewer than n
                // bytes.
                long skipped = 0;
                for (; skipped < n && available() > 0; skipped++) read();
                return skipped;
            }
        };
    }

    /**
     * timeout: how long a reply may take, in tenths of a second; retries: how many times a frame is
     * sent before the communication counts as lost; trace and tracing: where and whether the frames
     * sent are printed.
     */
    public void setParams(int timeout, int retries, PrintStream trace, boolean tracing) {
        this.timeout = timeout;
        this.retries = retries;
        this.trace = trace;
        this.tracing = tracing;
    }

    /** The number of init steps done: 0 until the device has answered its identification. */
    public int getInitProgress() {
        return initProgress;
    }

    public boolean isFinishedInit() {
        // A link with init steps needs two, the identification and then the nominal values; others
        // need one accepted reply.
        return initProgress >= (init == null ? 1 : 2);
    }

    /** Queues frame, unless the same frame is already waiting. */
    public void asyncExecute(byte[] frame) {
        synchronized (queue) {
            for (byte[] queued : queue) {
                // Compared by content, so an equal frame built anew is still dropped.
                if (Arrays.equals(queued, frame)) return;
            }
            queue.add(frame);
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                if (in == null) {
                    in = open(line);
                    out = new FileOutputStream(port);
                }
                // Until init finishes, init frames go first and queued frames wait.
                boolean initStep = init != null && !isFinishedInit();
                byte[] frame = initStep ? init.step(initProgress) : next();
                if (frame == null) {
                    Thread.sleep(10);
                } else if (send(frame)) {
                    // Without init steps, the first accepted reply makes the link ready; later
                    // replies leave initProgress at 1.
                    if (initStep || initProgress == 0) initProgress++;
                } else {
                    // lost() sets initProgress to 0, so init starts again from the identification.
                    lost();
                }
            } catch (IOException e) {
                NetMan.logger.error("Serial port {}: {}", port, e.getMessage());
                // Closed here; the next pass reopens the port after a one-second pause.
                close();
                lost();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // An interrupt ends the thread.
                    return;
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private byte[] next() {
        synchronized (queue) {
            return queue.poll();
        }
    }

    /** Sends frame until a reply is accepted; false when the tries run out. */
    private boolean send(byte[] frame) throws IOException, InterruptedException {
        for (int i = 0; i < retries; i++) {
            if (tracing) trace.println(port + " > " + printable(frame));
            // Drops waiting bytes so that an old reply is not read as the reply to this frame.
            in.skip(in.available());
            out.write(frame);
            out.flush();
            // timeout is in tenths of a second, e.g. the default 20 gives 2000 ms per try.
            long end = System.currentTimeMillis() + timeout * 100L;
            int result;
            // accept is polled every 10 ms while it returns 1 (reply incomplete) and time remains.
            while ((result = protocol.accept(frame, in)) == 1 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            // A bad reply (2) or a timeout uses up one try, e.g. with the default 5 retries a
            // frame is written at most five times.
            if (result != 1 && result != 2) return true;
        }
        return false;
    }

    private void lost() {
        NetMan.cs.commLost();
        // Reports the loss first, then lets the protocol reset its state, then restarts init.
        protocol.resetComm();
        initProgress = 0;
    }

    private void close() {
        try {
            in.close();
            out.close();
        } catch (Exception e) {
            // already closed
        }
        in = null;
    }

    static String printable(byte[] frame) {
        StringBuilder s = new StringBuilder();
        for (byte b : frame) {
            // Printable ASCII as is, other bytes as <HH>, e.g. 0x02 prints as <02>.
            if (b >= 0x20 && b < 0x7F) s.append((char) b);
            else s.append(String.format("<%02X>", b & 0xFF));
        }
        return s.toString();
    }
}
