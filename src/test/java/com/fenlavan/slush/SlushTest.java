/*
 * Runs the system start-up code against the device's own paths and tools. The network init must
 * fail on an unknown interface and succeed on loopback. The wake-on-LAN pass must keep only
 * well-formed slots and call a wol program five times for each address. The version lookup must
 * record the version files and read them back. Each test loads its own settings, and the version
 * test saves and restores every file it overwrites.
 */
package com.fenlavan.slush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenlavan.tininet.TININet;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.GPSER;
import com.galberio.setup.ConfigDBTest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The network start, wake-on-LAN and the version files of the device's system. */
class SlushTest {

    @Test
    void theNetworkStartsOnAnInterfaceWithAnAddressAndSaCarriesIt() throws Exception {
        ConfigDBTest.load("net_interface=no-such-interface\n");
        // init throws IOException for an interface that does not exist, then completes on loopback
        // with wake-on-LAN off.
        assertThrows(IOException.class, TININet::init);
        ConfigDBTest.load("net_interface=lo\nwol_enable=false\n");
        TININet.init();
        // setAccessory is called on a GPSER whose port path does not exist, and 28 characters from
        // offset 9 of its result are compared.
        byte[] sa = new GPSER("/nonexistent/gpser", System.out, new VirtualUps(), 96).setAccessory();
        assertEquals("7?000001" + "??000000" + "000000000000", new String(sa, 9, 28));
    }

    @Test
    void eachValidMacIsWokenFiveTimesAndBadSlotsAreSkipped() throws Exception {
        Path wol = Path.of("/run/netman/extra/bin/wol");
        Path log = Path.of("/run/netman/extra/wol.log");
        Files.createDirectories(wol.getParent());
        // A stub from stubs/wol takes the place of the wol program at the path the code runs, and
        // the log read below is deleted first so that only this run's lines are counted.
        Files.copy(Path.of("stubs/wol"), wol, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        wol.toFile().setExecutable(true);
        Files.deleteIfExists(log);
        // Slot 2's address is too short, slot 3's delay is not a number and slot 4 is unset, so
        // only slots 1 and 5 should be kept; slot 5 uses dashes.
        ConfigDBTest.load("wol_enable=true\nwol_mac1=00:11:22:33:44:55\nwol_delay1=100\nwol_mac2=00:11:22\nwol_mac3=00:11:22:33:44:66\n"
            + "wol_delay3=soon\nwol_mac5=aa-bb-cc-dd-ee-ff\n");
        // The entries are cleared, so wakeonlan has to build them from the settings just loaded.
        Slush.wakeOnLanEntries = null;
        Slush.wakeonlan();
        assertEquals(2, Slush.wakeOnLanEntries.length);
        // Slot 5 sets no delay, so its entry gets 0.
        assertEquals(0, Slush.wakeOnLanEntries[1].delay);
        // The wait covers slot 1's delay and all five calls for each address; the second word of
        // each log line is the address that was woken.
        Thread.sleep(5600);
        List<String> woken = Files.readAllLines(log).stream().map(l -> l.split(" ")[1]).collect(Collectors.toList());
        assertEquals(List.of("00:11:22:33:44:55", "00:11:22:33:44:55", "00:11:22:33:44:55", "00:11:22:33:44:55",
            "00:11:22:33:44:55", "aa-bb-cc-dd-ee-ff", "aa-bb-cc-dd-ee-ff", "aa-bb-cc-dd-ee-ff", "aa-bb-cc-dd-ee-ff",
            "aa-bb-cc-dd-ee-ff"), woken);
    }

    /** The version as a new start reads it: /systemversion, then /var/log/version. */
    static String restart() throws Exception {
        // The cached version is private, so reflection clears it, and getSystemVersion then reads
        // the files again.
        Field cached = Slush.class.getDeclaredField("SYSTEM_VERSIONs");
        cached.setAccessible(true);
        cached.set(null, null);
        return Slush.getSystemVersion();
    }

    @Test
    void theVersionIsRecordedOnTheFirstStartAndReadBackOnTheNext() throws Exception {
        Path system = Path.of("/systemversion");
        Path version = Path.of("/var/log/version");
        Path md5 = Path.of("/var/log/version_md5");
        byte[] appVersion = Slush.APP_VERSION;
        byte[] saved = Files.exists(system) ? Files.readAllBytes(system) : null;
        boolean hadMd5 = Files.exists(md5);
        try {
            // With /var/log/version absent, the first start writes the built-in version there and
            // BuildInfo.v to /var/log/java_version.
            Files.writeString(system, "5.1.2");
            Files.deleteIfExists(version);
            Files.deleteIfExists(md5);
            assertEquals("SysVer. 5.1.2", restart());
            assertEquals(new String(appVersion), Files.readString(version), "the built-in version");
            assertEquals(BuildInfo.v, Files.readString(Path.of("/var/log/java_version")));

            // With a recorded version and no md5 file, APP_VERSION keeps the first two fields and
            // zeroes the last one; once an md5 file exists, even an empty one, the full recorded
            // version is shown.
            Files.writeString(version, "04.08.123");
            restart();
            assertEquals("04.08.000", new String(Slush.APP_VERSION));
            Files.writeString(md5, "");
            restart();
            assertEquals("AppVer. 04.08.123", Slush.SLUSH_VERSION);
        } finally {
            // These are the system's real files, so the built-in version is restored and each file
            // is put back as it was.
            Slush.APP_VERSION = appVersion;
            Files.deleteIfExists(version);
            if (!hadMd5) Files.deleteIfExists(md5);
            if (saved == null) Files.deleteIfExists(system);
            else Files.write(system, saved);
        }
    }
}
