/*
 * Runs the whole program in JSON mode and checks what it takes from two files. The virtual UPS
 * file fills the shared model, the status bytes and the alarms. The multimeter file, once it
 * appears, is written as little-endian ints into the file set as fds_file. Two alarms are raised
 * beforehand through a separate status object, because all instances share one alarm set, and the
 * finally resets the files, the alarms and the shared UPS.
 */
package com.galberio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galberio.data.VirtualUps;
import com.galberio.nsio.DefaultCommStatus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** The JSON virtual UPS and the multimeter feed, read from the files of the device's system. */
class JsonModeTest {

    static final Path VU = Path.of("/var/log/vu.json");
    static final Path MULTIMETER = Path.of("/var/log/web/multimetro.json");

    /**
     * Polls every 50 ms, up to 100 times (about 5 s), then asserts, so a slow start fails as a
     * plain assertion rather than hanging.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertEquals(true, condition.getAsBoolean());
    }

    static String model() {
        return NetMan.u.UPSMODELJ;
    }

    @Test
    void theJsonUpsAndTheMultimeterAreReadAndPublished() throws Exception {
        Path fds = Files.createTempFile("fds", "");
        Path conf = Files.createTempFile("netman", ".conf");
        Files.writeString(conf, "ups_protocol=JSON\nmultimetro_enable=true\nfds_file=" + fds + "\nnet_interface=lo\n");
        Files.createDirectories(MULTIMETER.getParent());
        Files.deleteIfExists(MULTIMETER);
        DefaultCommStatus alarms = new DefaultCommStatus(null);
        // STATUSCODE[4] is 0x0A with ALARMTEMPERATUR in the file and 0x08 once it is gone, so the
        // fault alarm set here accounts for 0x08 and over temperature for 0x02.
        alarms.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD, true);
        alarms.manageAlarm(DefaultCommStatus.VUEvent.PM1_FAULT_LOCK, true);
        try {
            Files.writeString(VU, "{\"TESTNUMBERJ\":\"JS1\",\"UPSMODELJ\":\"JSON UPS\",\"UPSSWVERSIONJ\":\"SWJ-01\","
                + "\"OUTPUTPOWERED\":true,\"BATTERYWORK\":true,\"BATTERYCHARGING\":true,\"SHUTDOWNIMMIN\":true,"
                + "\"ALARMTEMPERATUR\":true,\"OUTPUTVOLTAGE\":229}");
            // main returns here with the reading left running, because the test goes on to wait
            // for the model.
            NetMan.main(new String[] {"-c", conf.toString()});
            await(() -> "JSON UPS".equals(model()));
            VirtualUps vu = NetMan.u;
            assertEquals("JS1", new String(vu.TESTNUMBER));
            assertEquals(0x0A, vu.STATUSCODE[0]);
            assertEquals(0, vu.STATUSCODE[1]);
            assertEquals(0x0C, vu.STATUSCODE[2]);
            assertEquals(0x04, vu.STATUSCODE[3]);
            assertEquals(0x0A, vu.STATUSCODE[4], "failed by the fault alarm, over temperature");
            assertEquals(true, DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.SHUTDOWN_IMMINENT_UPS));

            Thread.sleep(1200);
            // After 1.2 s with no multimeter file, nothing has been written to the fds file yet.
            assertEquals(0, Files.size(fds), "nothing before the first reading of the multimeter");
            Files.writeString(MULTIMETER, "{\"pf\":95,\"cosfi\":98,\"s\":3000,\"p\":2850,\"q\":900,\"lv12\":400,\"lv23\":401,"
                + "\"lv31\":402,\"f\":500,\"v1\":230,\"v2\":231,\"v3\":232,\"i1\":10,\"i2\":11,\"i3\":258}");
            // Once the file reaches 0x702 bytes, the 15 values are read from offset 0x6C6: 15 ints
            // of 4 bytes are 60 bytes, ending exactly at 0x702.
            await(() -> fds.toFile().length() >= 0x702);
            ByteBuffer values = ByteBuffer.wrap(Files.readAllBytes(fds), 0x6C6, 60).order(ByteOrder.LITTLE_ENDIAN);
            int[] expected = {95, 98, 3000, 2850, 900, 400, 401, 402, 500, 230, 231, 232, 10, 11, 258};
            for (int value : expected) assertEquals(value, values.getInt());

            // A truncated JSON document leaves the model as it was.
            Files.writeString(VU, "{\"TESTNUMBERJ\": ");
            Thread.sleep(1200);
            assertEquals("JSON UPS", model(), "a file with a syntax error is not taken");
            // An empty file in between must not stop the reader; the next valid file, with a new
            // model and no alarm flags, is taken.
            Files.writeString(VU, "");
            Thread.sleep(1200);
            Files.writeString(VU, "{\"TESTNUMBERJ\":\"JS1\",\"UPSMODELJ\":\"JSON UPS 2\",\"UPSSWVERSIONJ\":\"SWJ-01\"}");
            await(() -> "JSON UPS 2".equals(model())); // read on after an empty file
            assertEquals(0x08, NetMan.u.STATUSCODE[4], "failed by the fault alarm alone");
        } finally {
            Files.deleteIfExists(VU);
            Files.deleteIfExists(MULTIMETER);
            // SHUTDOWN_IMMINENT_UPS is ended here too, because it was raised from the file's
            // SHUTDOWNIMMIN flag and the alarm set outlives the test.
            alarms.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD, false);
            alarms.manageAlarm(DefaultCommStatus.VUEvent.PM1_FAULT_LOCK, false);
            alarms.manageAlarm(DefaultCommStatus.VUEvent.SHUTDOWN_IMMINENT_UPS, false);
            Thread.sleep(600);
            // A fresh VirtualUps keeps this run's values out of later tests.
            NetMan.u = new VirtualUps();
        }
    }
}
