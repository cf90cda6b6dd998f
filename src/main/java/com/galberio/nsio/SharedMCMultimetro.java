/*
 * Polls a JSON file of meter readings every 500 ms and turns each reading into a byte block that
 * the caller of updateFDS writes into a file it supplies. The run loop parses the file into the
 * static multimetro field under the class lock. updateFDS holds that same lock, so it always
 * writes one complete reading. The loop never exits: each listed exception is logged, and the next
 * poll starts after the sleep.
 */
package com.galberio.nsio;

import com.fenlavan.system.TINIOS;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.galberio.data.Multimetro;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedMCMultimetro implements Runnable {

	final static Logger logger = LoggerFactory.getLogger(SharedMCMultimetro.class);
        DefaultCommStatus dcs = new DefaultCommStatus(null);
        /**
         * Latest parsed reading, shared by the run thread and every caller of updateFDS. It is
         * null until the first non-empty parse, and an empty file sets it back to null.
         */
        static Multimetro multimetro = null;
	
	@Override
	public void run() {
            logger.warn("Starting JSON SMC Multimetro");
                
            Gson gson = new Gson(); 
            
            while (true) {
                try {
                    Thread.sleep(500);
                    try (FileReader r = new FileReader("/var/log/web/multimetro.json")) {
                        // Gson yields null for an empty file, and updateFDS then writes nothing.
                        // Set while updateFDS is not writing, so it writes one whole reading.
                        synchronized (SharedMCMultimetro.class) { multimetro = gson.fromJson(r, Multimetro.class); }
                    }
                    // Reached only after a read and parse that threw nothing, even one that gave
                    // null; a missing file or bad JSON skips the watchdog for that pass.
                    TINIOS.feedDeviceCommWatchdog();
                } catch (FileNotFoundException ex) {
                    logger.error(null, ex);
                } catch (JsonSyntaxException ex) {
                    logger.error(null, ex);
                } catch (JsonIOException ex) {
                    logger.error(null, ex);
                } catch (InterruptedException ex) {
                    logger.error(null, ex);
                } catch (IOException ex) {
                    logger.error(null, ex);
                }                        
            }
	}
        
        /**
         * Static synchronized, so it takes the same class lock as the assignment in run. It writes
         * 15 fields of 4 bytes each, 60 bytes in all, from offset 0x6C6 through 0x701. The order
         * below fixes where each field lands.
         */
        static synchronized public void updateFDS(RandomAccessFile fout) {
            if (multimetro == null) return;

            try {
                fout.seek(0x6C6);
                writeInt(fout, multimetro.pf);
                writeInt(fout, multimetro.cosfi);
                writeInt(fout, multimetro.s);
                writeInt(fout, multimetro.p);
                writeInt(fout, multimetro.q);
                writeInt(fout, multimetro.lv12);
                writeInt(fout, multimetro.lv23);
                writeInt(fout, multimetro.lv31);
                writeInt(fout, multimetro.f);
                writeInt(fout, multimetro.v1);
                writeInt(fout, multimetro.v2);
                writeInt(fout, multimetro.v3);
                writeInt(fout, multimetro.i1);
                writeInt(fout, multimetro.i2);
                writeInt(fout, multimetro.i3);
            } catch (IOException ex) {
                logger.error(null, ex);
            }
        }
        
        /**
         * Writes the low byte first, unlike RandomAccessFile.writeInt, which writes the high byte
         * first. For example, 0x12345678 is written as 78 56 34 12, and -1 as FF FF FF FF.
         */
        static public void writeInt(RandomAccessFile fout, int val) throws IOException {
        fout.writeByte(val & 0xFF);
        fout.writeByte((val >>> 8) & 0xFF);
        fout.writeByte((val >>> 16) & 0xFF);
        fout.writeByte((val >>> 24) & 0xFF);
    }
}
