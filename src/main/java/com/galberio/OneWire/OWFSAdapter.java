package com.galberio.OneWire;

import com.fenlavan.onewire.container.OneWireContainer;
import com.galberio.setup.ConfigDB;

import java.io.File;

/**
 * 1-Wire devices as OWFS mounts them: a folder per device under the mount point.
 */
public class OWFSAdapter {

    public static boolean exists(OneWireContainer c) {
        // Mount point /mnt/1wire unless owfs_path is set; a device counts only while its folder
        // exists.
        String mount = ConfigDB.get("owfs_path");
        return new File(mount == null ? "/mnt/1wire" : mount, c.getFileName()).isDirectory();
    }
}
