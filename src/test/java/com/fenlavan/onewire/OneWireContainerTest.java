/*
 * Checks a one-wire sensor built from a family code and an address. Its file name joins the two
 * with a dot, and instanceOf matches only its own family. isPresent follows whether a folder of
 * that name exists under the directory set as owfs_path. A container built from that folder gets
 * its family back.
 */
package com.fenlavan.onewire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlavan.onewire.container.OneWireContainer;
import com.galberio.setup.ConfigDBTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class OneWireContainerTest {

    @Test
    void aSensorIsPresentWhileItsFolderIsUnderTheOwfsMount() throws Exception {
        Path mount = Files.createTempDirectory("owfs");
        ConfigDBTest.load("owfs_path=" + mount + "\n");

        OneWireContainer sensor = new OneWireContainer("28", "ABC");
        assertEquals("28.ABC", sensor.getFileName());
        assertEquals("ABC", sensor.getAddressAsString());
        assertTrue(sensor.instanceOf("28"));
        assertFalse(sensor.instanceOf("10"));
        assertFalse(sensor.isPresent());
        // Presence is checked again after the folder is made, so isPresent reads the file system
        // on each call rather than once.
        Files.createDirectory(mount.resolve("28.ABC"));
        assertTrue(sensor.isPresent());
        assertTrue(new OneWireContainer(mount.resolve("28.ABC").toFile()).instanceOf("28"));
    }
}
