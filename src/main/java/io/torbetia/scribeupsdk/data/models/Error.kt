package io.torbetia.scribeupsdk.data.models

import io.torbetia.scribeupsdk.util.TorbeTiaLog

/**
 * Logs the internal error and maps it to the error exposed to callers:
 * 1001, 1002 and 9999 keep their code, anything else becomes 1000.
 */
fun standardizeError(internalCode: Int, internalMessage: String, logEventId: String, jobId: String? = null):
    SubscriptionManagerError {

    // Logged before mapping, so the internal code and message are recorded even when callers get a
    // generic error.
    TorbeTiaLog.log(internalMessage, TorbeTiaLog.Level.ERROR,
        mapOf(
            "evt_id" to logEventId,
            "internal_code" to "$internalCode",
            "internal_error" to internalMessage),
        jobId)

    return when (internalCode) {
        1001 -> {
            SubscriptionManagerError(1001, internalMessage)
        }
        1002 -> {
            SubscriptionManagerError(1002, internalMessage)
        }
        9999 -> {
            // The internal message is dropped; callers only see "ForceClose".
            SubscriptionManagerError(9999, "ForceClose")
        }
        else -> {
            // Unlisted codes hide their message behind 1000.
            SubscriptionManagerError(1000, "Unexpected Error")
        }
    }
}
