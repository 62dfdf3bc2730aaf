/*
 * Takes a class-wide lock and returns at once; the message is not written anywhere.
 */
package com.solvobex.ambtsdk.lib;

class Logger {
    private static final Object lock = new Object();

    public static void log(String tag, String msg) {
        synchronized (lock) {
            return;
        }
    }
}
