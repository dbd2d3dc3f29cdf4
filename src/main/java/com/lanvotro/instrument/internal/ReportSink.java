package com.lanvotro.instrument.internal;

import java.util.List;

/** Where impressions and the SDK's own reports go. */
public interface ReportSink {

    void send(List<TrackedElement> elements);

    void send(LogEvent event);

    /** The SDK's default: writes each report to the SDK's log. */
    ReportSink LOG = new ReportSink() {
        @Override
        public void send(List<TrackedElement> elements) {
            SdkLog.logFormatted("impressions", elements.toString());
        }

        @Override
        public void send(LogEvent event) {
            SdkLog.info(event.toString());
        }
    };
}
