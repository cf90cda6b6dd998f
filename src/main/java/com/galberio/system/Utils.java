package com.galberio.system;

import java.io.IOException;

public class Utils {

    /** Starts cmd in a shell; its output goes where the program's goes. */
    public static void startShellProcess(String cmd) throws IOException {
        // Returns once the process starts; it is neither waited for nor checked.
        new ProcessBuilder("sh", "-c", cmd).inheritIO().start();
    }
}
