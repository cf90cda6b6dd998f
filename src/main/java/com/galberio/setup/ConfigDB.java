package com.galberio.setup;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * The settings: a key=value file, loaded once at the start.
 */
public class ConfigDB {

    private static final Properties settings = new Properties();

    public static void load(String file) throws IOException {
        try (Reader r = new FileReader(file)) {
            // A later load adds keys and overrides those already read; it never clears the others.
            settings.load(r);
        }
    }

    /** The value of key, or null when it is not set. */
    public static String get(String key) {
        String value = settings.getProperty(key);
        return value == null ? null : value.trim();
    }

    public static int getInt(String key) throws IOException {
        String value = get(key);
        if (value == null) throw new IOException("Setting " + key + " is missing");
        // A value that is not a whole number throws NumberFormatException, not IOException.
        return Integer.parseInt(value);
    }

    /** True for "true" or "1". */
    public static boolean getBool(String key) {
        String value = get(key);
        // Matching is case-sensitive, so "TRUE", "yes" or a missing key all give false.
        return "true".equals(value) || "1".equals(value);
    }
}
