package com.lanvotro.instrument.internal;

import android.util.Log;

/** Writes the SDK's log lines to logcat; creating one installs it as the LogWriter's output. */
public final class LogcatBridge {

    static final String TAG = "Lanvotro";

    static volatile LogcatBridge installed;

    public LogcatBridge() {
        installed = this;
    }

    void write(int priority, String line) {
        Log.println(priority, TAG, line);
    }
}
