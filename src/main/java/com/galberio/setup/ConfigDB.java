package com.galberio.setup;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/** The card's settings: a plain key=value file. */
public class ConfigDB {

    private static final Properties settings = new Properties();

    public static void load(String file) throws IOException {
        try (Reader in = new FileReader(file)) {
            settings.load(in);
        }
    }

    /** The value of key, "" when it is not set. */
    public static String get(String key) {
        return settings.getProperty(key, "").trim();
    }

    public static int getInt(String key) {
        return Integer.parseInt(get(key));
    }

    public static boolean getBool(String key) {
        return Boolean.parseBoolean(get(key));
    }
}
