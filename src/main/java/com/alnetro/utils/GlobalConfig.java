/*
 * Holds static settings that are read across the process. ExtractorDriver.setupLogging sets the
 * debug logging flag at startup, and tests set the s_forTest fields.
 */
package com.alnetro.utils;

/**
 * Process-wide settings. The s_forTest switches are off unless a test sets them.
 */
public class GlobalConfig {
    public static boolean s_forTestIcebergForceV2 = false;
    public static int s_forTestIcebergFileSleepMs = 0;
    static boolean s_debugLogging = false;

    public static boolean getDebugLogging() {
        return s_debugLogging;
    }

    public static void setDebugLogging(boolean debugLogging) {
        s_debugLogging = debugLogging;
    }
}
