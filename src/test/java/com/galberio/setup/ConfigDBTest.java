/*
 * Writes settings text to a temporary file, loads it through ConfigDB, then checks lookups of
 * present and absent keys.
 */
package com.galberio.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

public class ConfigDBTest {

    /** Loads settings written as the text of a settings file. */
    public static void load(String text) throws IOException {
        Path file = Files.createTempFile("netman", ".conf");
        Files.writeString(file, text);
        ConfigDB.load(file.toString());
    }

    @Test
    void valuesOfTheFileAndAMissingKey() throws Exception {
        // The asserts below expect spaces around '=' to be trimmed, and the flag value 1 to count
        // as enabled while yes does not.
        load("# comment\nups_speed = 96\nwol_enable=1\nudp_enable=yes\nups_port=/dev/ttyS1\n");

        assertEquals("/dev/ttyS1", ConfigDB.get("ups_port"));
        assertEquals(96, ConfigDB.getInt("ups_speed"));
        assertTrue(Configuration.isEnabledWakeOnLan());
        assertFalse(Configuration.isEnabledUDP());
        assertThrows(NumberFormatException.class, () -> ConfigDB.getInt("ups_port"));

        // An absent key is expected to give null from get, IOException from getInt and false from
        // getBool.
        assertNull(ConfigDB.get("no_such_key"));
        assertThrows(IOException.class, () -> ConfigDB.getInt("no_such_key"));
        assertFalse(ConfigDB.getBool("no_such_key"));
    }
}
