/*
 * Turns an internal failure into the SubscriptionManagerError given to callers, logging the
 * internal code and message at error level first.
 */
package io.torbetia.scribeupsdk.data.models

import io.torbetia.scribeupsdk.util.TorbeTiaLog

/**
 * Logs the internal error and maps it to the error exposed to callers:
 * 1001, 1002 and 9999 keep their code, anything else becomes 1000.
 */
fun standardizeError(internalCode: Int, internalMessage: String, logEventId: String, jobId: String? = null):
    SubscriptionManagerError {

    // Logging comes before the mapping, so the detailed internal message is kept even when callers
    // only get a generic one; the code is turned into a string because the map holds strings.
    TorbeTiaLog.log(internalMessage, TorbeTiaLog.Level.ERROR,
        mapOf(
            "evt_id" to logEventId,
            "internal_code" to "$internalCode",
            "internal_error" to internalMessage),
        jobId)

    // Example: internal code 4001 is logged as internal_code "4001", then falls to else and
    // returns UNEXPECTED_ERROR with "Unexpected Error".
    return when (internalCode) {
        SubscriptionManagerErrorCodes.INVALID_URL -> {
            SubscriptionManagerError(SubscriptionManagerErrorCodes.INVALID_URL, internalMessage)
        }
        SubscriptionManagerErrorCodes.INVALID_ENVIRONMENT -> {
            SubscriptionManagerError(SubscriptionManagerErrorCodes.INVALID_ENVIRONMENT, internalMessage)
        }
        // Force close keeps its code but swaps the internal message for a fixed "ForceClose".
        SubscriptionManagerErrorCodes.FORCE_CLOSE -> {
            SubscriptionManagerError(SubscriptionManagerErrorCodes.FORCE_CLOSE, "ForceClose")
        }
        else -> {
            SubscriptionManagerError(SubscriptionManagerErrorCodes.UNEXPECTED_ERROR, "Unexpected Error")
        }
    }
}
