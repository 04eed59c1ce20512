/*
 * Classifies the host operating system by substring tests on the os.name system property, which is
 * lower-cased and read once when the class loads, so every answer is fixed for the run.
 */
package com.norvatix.bootloader.util;

public class OSValidator {

    private static final String OS = System.getProperty("os.name").toLowerCase();

    public static boolean isWindows() {
        return OS.contains("win");
    }

    public static boolean isMac() {
        return OS.contains("mac");
    }

    /**
     * Linux and the other Unixes.
     */
    public static boolean isUnix() {
        return OS.contains("nix") || OS.contains("nux") || OS.contains("aix") || OS.contains("bsd") || OS.contains("sunos");
    }
}
