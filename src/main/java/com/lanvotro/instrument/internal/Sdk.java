/*
 * Process-wide singleton holding the report sink. It counts as initialized once initialize has
 * been given a sink.
 */
package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

/** The SDK's state: once initialized, it holds the report sink. */
public final class Sdk {

    private static final Sdk INSTANCE = new Sdk();

    /**
     * Volatile, so a sink set on one thread is seen by isInitialized and getReportSink on other
     * threads.
     */
    private volatile ReportSink reportSink;

    public static @NonNull Sdk getInstance() { return INSTANCE; }

    public void initialize(@NonNull ReportSink reportSink) { this.reportSink = reportSink; }

    public boolean isInitialized() { return reportSink != null; }

    public ReportSink getReportSink() { return reportSink; }
}
