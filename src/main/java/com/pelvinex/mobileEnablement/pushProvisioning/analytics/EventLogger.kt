/*
 * Writes analytics events as one info-level log line, with fields joined by '|' in a fixed order.
 * All the companion helpers share one logger instance.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.analytics

import android.util.Log

/** The SDK's analytics events, written to the log under the tag "PushProvisioningEvent". */
class EventLogger {
    /**
     * An empty cardBrand still leaves the trailing separator, so each line keeps six fields.
     */
    fun log(componentName: String, context: String, description: String, responseCode: String, errorCode: String, cardBrand: String = "") {
        Log.i(TAG, "$componentName|$context|$description|$responseCode|$errorCode|$cardBrand")
    }

    companion object {
        const val TAG = "PushProvisioningEvent"
        val logger = EventLogger()

        fun logEvent(componentName: String, context: String, description: String, responseCode: String, errorCode: String, cardBrand: String) =
            logger.log(componentName, context, description, responseCode, errorCode, cardBrand)

        fun logFailure(componentName: String, context: String, description: String, responseCode: String, errorCode: String, cardBrand: String = "") =
            logger.log(componentName, context, description, responseCode, errorCode, cardBrand)

        /**
         * For example, (A, B, visa) logs "A|B|success|||visa", with empty response and error
         * codes.
         */
        fun logSuccess(componentName: String, context: String, cardBrand: String) = logger.log(componentName, context, "success", "", "", cardBrand)
    }
}
