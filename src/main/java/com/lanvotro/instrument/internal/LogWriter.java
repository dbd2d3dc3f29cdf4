/*
 * Queues each log line with its priority and drains the queue through LogcatBridge.installed
 * whenever a bridge exists. Lines written before any bridge is created are kept and come out later
 * in their original order.
 */
package com.lanvotro.instrument.internal;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;

/** Formats log lines and writes them through the installed LogcatBridge, keeping them until one is installed. */
public final class LogWriter {

    private final Queue<Object[]> pending = new ArrayDeque<>();

    /**
     * Returns with the queue untouched while no bridge is installed; otherwise writes every queued
     * line, oldest first. Being synchronized together with write, it keeps lines from different
     * threads in queue order.
     */
    public synchronized void flush() {
        final LogcatBridge bridge = LogcatBridge.installed;
        if (bridge == null) return;
        Object[] line;
        while ((line = pending.poll()) != null) {
            bridge.write((Integer) line[0], (String) line[1]);
        }
    }

    private synchronized void write(int priority, String line) {
        pending.add(new Object[] {priority, line});
        flush();
    }

    public void info(String message) { write(Log.INFO, message); }

    public void debug(String message) { write(Log.DEBUG, message); }

    public void warn(String message) { write(Log.WARN, message); }

    public void logFormatted(String message, Object... args) { write(Log.INFO, LogFormatter.format(message, args)); }

    /**
     * The stack trace follows the message after a newline, in a single ERROR entry.
     */
    public void logException(String message, Throwable th) {
        write(Log.ERROR, message + "\n" + Log.getStackTraceString(th));
    }

    public void logInt(int value) { write(Log.INFO, String.valueOf(value)); }
}
