/*
 * Named integer error codes; as const vals, each value is inlined wherever it is used.
 */
package io.torbetia.scribeupsdk.data.models

object SubscriptionManagerErrorCodes {
    const val UNEXPECTED_ERROR = 1000
    const val INVALID_URL = 1001

    const val INVALID_ENVIRONMENT = 1002

    const val FORCE_CLOSE = 9999
}
