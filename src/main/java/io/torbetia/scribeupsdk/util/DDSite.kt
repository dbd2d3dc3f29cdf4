/*
 * Chooses the Datadog region the SDK reports to, and each constant maps directly to the
 * DatadogSite value of the same name.
 */
package io.torbetia.scribeupsdk.util

import com.datadog.android.DatadogSite

enum class DDSite {
    US1,
    US3,
    US5,
    EU1,
    AP1
    ;

    internal fun toDatadogSite(): DatadogSite =
        when (this) {
            US1 -> DatadogSite.US1
            US3 -> DatadogSite.US3
            US5 -> DatadogSite.US5
            EU1 -> DatadogSite.EU1
            AP1 -> DatadogSite.AP1
        }
}
