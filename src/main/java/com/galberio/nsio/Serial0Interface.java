package com.galberio.nsio;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A transparent link between the service port (s0) and the device port (s4). Every wait is made of
 * tick() steps of 10 ms and ends when timeout reaches timeoutMAX.
 */
public abstract class Serial0Interface {

    InputStream s4in;
    OutputStream s4out;
    InputStream s0in;
    OutputStream s0out;
    /** Another link served before this one, or null. */
    Serial0Interface sN;
    int timeout;
    int timeoutMAX = 600;
    byte rxByte;

    void setS0(InputStream in, OutputStream out) {
        s0in = in;
        s0out = out;
    }

    boolean isOpen() {
        return s0in != null;
    }

    void tick() throws InterruptedException {
        Thread.sleep(10);
        timeout++;
    }

    public abstract void serialTrans();

    /** The STX is in rxByte: the frame goes on to the device up to ETX, and its reply back. */
    void transGPSER() throws Exception {
        // The STX was already read from s0in into rxByte, so it goes out ahead of the rest of the
        // frame.
        s4out.write(rxByte);
        relay(s0in, s4out, true);
        relay(s4in, s0out, true);
    }

    void transSENTR() throws Exception {
        transSENTRCMD(rxByte);
    }

    /** Writes b to the device and passes what it answers back until it is quiet. */
    void transSENTRCMD(byte b) throws Exception {
        s4out.write(b);
        relay(s4in, s0out, false);
    }

    void transSENTRRAM(byte b) throws Exception {
        transSENTRCMD(b);
    }

    /**
     * Copies from in to out up to ETX, or (untilEtx false) until in has been quiet for 100 ms
     * after its first byte.
     */
    private void relay(InputStream in, OutputStream out, boolean untilEtx) throws Exception {
        timeout = 0;
        // quiet stays at -1 until the first byte arrives, so a silent device is ended only by the
        // timeout.
        int quiet = -1;
        // timeout restarts on each relay; with timeoutMAX 600 one direction waits at most 600 × 10
        // ms = 6 s.
        while (timeout < timeoutMAX && quiet < 10) {
            if (in.available() == 0) {
                if (quiet >= 0 && !untilEtx) quiet++;
                tick();
                continue;
            }
            int c = in.read();
            out.write(c);
            // The ETX is written before stopping, so the frame arrives whole; in this mode quiet
            // never grows.
            if (untilEtx && c == 3) break;
            quiet = 0;
        }
        // This also runs on timeout, so a partial frame still reaches out.
        out.flush();
    }
}
