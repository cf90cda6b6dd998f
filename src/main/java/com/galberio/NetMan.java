/*
 * Starts the monitor: it reads the settings file named by -c, copies the protocol, speed and reset
 * settings into Configuration.dataUPSConf as bytes, and starts side threads for networking, the
 * BMS and the multimeter. The ups_protocol value then picks the path. JSON hands over to a
 * shared-memory consumer thread, TRANS and BYPASS relay bytes between the device port and a
 * service port, and each serial protocol is polled in an endless loop that queues its requests and
 * logs a status line after each pause. The static u and the cs built over it are the state the
 * protocol classes are given.
 */
package com.galberio;

import com.fenlavan.shell.server.GetOpt;
import com.fenlavan.slush.Slush;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.BMS;
import com.galberio.nsio.BypassSerial;
import com.galberio.nsio.CommStatus;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.GPSER;
import com.galberio.nsio.GPSER3;
import com.galberio.nsio.IRSER;
import com.galberio.nsio.Protocol;
import com.galberio.nsio.SISER;
import com.galberio.nsio.Serial;
import com.galberio.nsio.SerialTrans;
import com.galberio.nsio.SharedMCMultimetro;
import com.galberio.nsio.SharedMemoryConsumer;
import com.galberio.nsio.VirtualGPSER;
import com.galberio.setup.ConfigDB;
import com.galberio.setup.Configuration;
import com.galberio.snmp.SNMPv3;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start: loads the settings given with -c FILE, then watches the device in the mode of
 * ups_protocol.
 */
public class NetMan {

    public static Logger logger = LoggerFactory.getLogger(NetMan.class);
    public static VirtualUps u = new VirtualUps();
    /**
     * cs wraps the same VirtualUps instance that the protocol constructors below receive, so
     * checkStatus reads the flags they work on.
     */
    public static CommStatus cs = new DefaultCommStatus(u);
    /** Replaces the serial number the device reports, when not empty (setting override_serial). */
    public static String OVERRIDE_SERIAL = "";
    /** Names the models by the vendor's own names (setting vendor_names). */
    public static boolean isVendorRiello;

    public static void main(String[] args) throws Exception {
        ConfigDB.load(configFile(args));
        String[] keys = {"ups_protocol", "ups_speed", "ups_reset"};
        // There are three rows, one per key in the order of keys, and row 0 is the protocol name
        // that selects the mode below; a missing setting becomes an empty array, not null.
        Configuration.dataUPSConf = new byte[3][];
        for (int i = 0; i < keys.length; i++) {
            String value = ConfigDB.get(keys[i]);
            Configuration.dataUPSConf[i] = (value == null ? "" : value).getBytes();
        }
        String override = ConfigDB.get("override_serial");
        // Only a present setting replaces the empty default.
        if (override != null) OVERRIDE_SERIAL = override;
        isVendorRiello = ConfigDB.getBool("vendor_names");
        logger.info("NetMan {} {}", new String(Slush.APP_VERSION), Slush.getSystemVersion());
        // Network setup runs on its own thread so a slow or failing start does not hold back
        // device polling; its failure is only logged.
        new Thread(() -> {
            try {
                Slush.initializeNetwork();
            } catch (Exception e) {
                logger.error(null, e);
            }
        }).start();

        // The BMS thread starts whenever slave_modbus_ip is present, whatever its value.
        if (ConfigDB.get("slave_modbus_ip") != null) new Thread(new BMS()).start();
        if (ConfigDB.getBool("multimetro_enable")) startMultimeter(ConfigDB.get("fds_file"));

        String mode = new String(Configuration.dataUPSConf[0]);
        // JSON returns from main right after starting the consumer, so no polling loop or virtual
        // port is set up; the program keeps running through that non-daemon thread.
        if (mode.equals("JSON")) {
            new Thread(new SharedMemoryConsumer()).start();
            return;
        }
        String port = ConfigDB.get("ups_port");
        int speed = ConfigDB.getInt("ups_speed");
        Protocol protocol;
        // requests is a Supplier rather than a fixed array, so the frames are rebuilt on every
        // cycle; GPSER3 needs this to switch from identification to its full set once init
        // progresses.
        Supplier<byte[][]> requests;
        switch (mode) {
            case "GPSER": {
                GPSER g = new GPSER(port, System.out, u, speed);
                protocol = g;
                requests = () -> new byte[][] {g.requestStatus(), g.requestCode(), g.requestExtended(), g.requestPeak(),
                    g.requestModular(), g.requestUnit(), g.requestPanel(), g.debugStatus(), g.debugExtended()};
                break;
            }
            case "GPSER3": {
                GPSER3 g = new GPSER3(port, System.out, u, speed);
                protocol = g;
                // While the link's init progress is 0 (the device has not yet answered its
                // identification), only the identification is asked; after that the nominal,
                // status, code, peak and extended debug frames are asked.
                requests = () -> g.serial.getInitProgress() == 0 ? new byte[][] {g.getIdentification()}
                    : new byte[][] {g.getNominal(), g.requestStatus(), g.requestCode(), g.requestPeak(), g.debugExtended()};
                break;
            }
            case "IRSER": {
                IRSER s = new IRSER(port, System.out, u, speed);
                protocol = s;
                // The release version is queued once, before polling starts; the loop then asks
                // only for status and real-time values.
                s.asyncExecute(s.releaseVersion(0));
                requests = () -> new byte[][] {s.status(0), s.realTime(0)};
                break;
            }
            case "SISER": {
                SISER s = new SISER(port, System.out, u, speed);
                protocol = s;
                requests = () -> new byte[][] {s.offlineEnquiry(), s.sendAddress(), s.readID(), s.readOnlyDescription()};
                break;
            }
            case "TRANS":
            case "BYPASS": {
                String service = ConfigDB.get("service_port");
                // The port opens at speed * 100 baud, so a ups_speed of 96 gives 9600.
                InputStream upsIn = Serial.open(port, speed * 100);
                InputStream serviceIn = Serial.open(service, speed * 100);
                // BYPASS hands all four streams to BypassSerial and main returns; TRANS instead
                // keeps main in an endless loop that calls serialTrans every 50 ms.
                if (mode.equals("BYPASS")) {
                    BypassSerial.start(serviceIn, new FileOutputStream(service), upsIn, new FileOutputStream(port));
                    return;
                }
                SerialTrans trans = new SerialTrans(upsIn, new FileOutputStream(port), serviceIn, new FileOutputStream(service));
                while (true) {
                    trans.serialTrans();
                    Thread.sleep(50);
                }
            }
            default:
                // An unknown mode only logs and returns, and any threads already started keep
                // running.
                logger.error("Unknown ups_protocol {}", mode);
                return;
        }

        String virtualPort = ConfigDB.get("virtual_port");
        if (virtualPort != null) {
            // The virtual port shares the device's Serial link, and its last argument is true only
            // in GPSER mode.
            new Thread(() -> new VirtualGPSER(virtualPort, System.out, u, protocol.serial, mode.equals("GPSER")).run()).start();
        }
        String interval = ConfigDB.get("poll_interval");
        // The interval is in milliseconds and is 1000 when unset; a non-numeric value throws
        // NumberFormatException out of main.
        long pollInterval = interval == null ? 1000 : Long.parseLong(interval);
        while (true) {
            // With Protocol's own asyncExecute, each frame goes to Serial.asyncExecute, which
            // skips a frame equal to one still waiting, so repeating the same requests every cycle
            // does not grow the queue.
            for (byte[] request : requests.get()) protocol.asyncExecute(request);
            Thread.sleep(pollInterval);
            sstring();
        }
    }

    /** The settings file given with -c FILE. */
    static String configFile(String[] args) {
        // Any option other than 'c' aborts with the usage message, and a repeated -c keeps the
        // last file.
        GetOpt options = new GetOpt(args, "c:");
        String file = null;
        int option;
        while ((option = options.getopt()) != GetOpt.optEOF) {
            if (option != 'c') throw new IllegalArgumentException("Usage: NetMan -c FILE");
            file = options.optArgGet();
        }
        // A run with no -c at all also aborts, so main never loads a null file name.
        if (file == null) throw new IllegalArgumentException("Usage: NetMan -c FILE");
        return file;
    }

    /** Reads the multimeter, and once a second writes its values into file. */
    private static void startMultimeter(String file) {
        new Thread(new SharedMCMultimetro()).start();
        new Thread(() -> {
            while (true) {
                // The file is reopened on every pass, so a failure is logged and the next pass
                // starts with a fresh open. The sleep sits inside the try, so the file stays open
                // during the one-second wait.
                try (RandomAccessFile fds = new RandomAccessFile(file, "rw")) {
                    Thread.sleep(1000);
                    SharedMCMultimetro.updateFDS(fds);
                } catch (Exception e) {
                    logger.error(null, e);
                }
            }
        }).start();
    }

    /** Power converters of the MPW line. */
    public static boolean isMPW() {
        return u.UPSTYPE == 'C' || u.UPSTYPE == 'P' || u.UPSTYPE == 'V';
    }

    /** The eight-output power strip of GPSER3. */
    public static boolean isPDU() {
        return u.UPSTYPE == '7';
    }

    public static void debugPrint(String s) {
        // ConfigDB is asked on each call rather than once at start.
        if (ConfigDB.getBool("debug_netman")) System.out.println(s);
    }

    /** Logs one line with the device, its state and its main measures. */
    public static void sstring() {
        VirtualUps v = u;
        // The trims drop the padding around the byte-array fields. The first two flag slots always
        // print a word, while the other five print only when their flag is set.
        logger.info("{} {} {} (id {}): {}{}{}{}{}{}{}| Vin={} Fin={} Vout={} Fout={} load={}% Vbyp={} Fbyp={} Vbat={} charge={}% autonomy={}min temp={}",
            new String(v.UPSMODEL).trim(), new String(v.TESTNUMBER).trim(), new String(v.UPSSWVERSION).trim(), SNMPv3.SYS_OBJECT_ID,
            v.OUTPUTPOWERED ? "OUTPUT ON " : "OUTPUT OFF ", v.BATTERYWORK ? "ON BATTERY " : "ON LINE ",
            v.BATTERYLOW ? "BATTERY LOW " : "", v.UPSLOCK ? "LOCKED " : "", v.UPSFAILURE ? "FAILURE " : "",
            v.ALARMOVERLOAD ? "OVERLOAD " : "", v.ALARMTEMPERATUR ? "OVERTEMPERATURE " : "",
            v.INPUTVOLTAGE, v.INPUTFREQUENCY, v.OUTPUTVOLTAGE, v.OUTPUTFREQUENCY, v.OUTPUTLOAD, v.BYPASSVOLTAGE,
            v.BYPASSFREQUENCY, v.BATTERYVOLTAGE, v.BATTERYESTCHARG, v.BATTERYESTTIME, v.SYSTEMTEMP);
    }
}
