/*
 * Checks that configFile returns the word after -c, and that it throws IllegalArgumentException
 * for an unknown switch, for a -c with no value and for no arguments at all.
 */
package com.galberio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class NetManTest {

    @Test
    void theSettingsFileIsGivenWithC() {
        assertEquals("netman.conf", NetMan.configFile(new String[] {"-c", "netman.conf"}));
        assertThrows(IllegalArgumentException.class, () -> NetMan.configFile(new String[] {"-x", "netman.conf"}));
        assertThrows(IllegalArgumentException.class, () -> NetMan.configFile(new String[] {"-c"}));
        assertThrows(IllegalArgumentException.class, () -> NetMan.configFile(new String[0]));
    }
}
