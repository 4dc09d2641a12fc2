package ru.elrivik.upnpstack.util;

/**
 * Quiet log of the UPnP stack; prints to standard error only when enabled.
 */
public final class Debug {

    private static boolean enabled = false;

    public static void warning(String message) {
        if (enabled) {
            System.err.println("upnpstack: " + message);
        }
    }

    public static void warning(Exception e) {
        if (enabled) {
            System.err.println("upnpstack: " + e);
        }
    }
}
