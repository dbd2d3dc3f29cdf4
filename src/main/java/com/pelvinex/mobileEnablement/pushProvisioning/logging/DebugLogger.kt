/*
 * Writes debug messages to Logcat under one tag; debug simply calls log.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.logging

import android.util.Log

object DebugLogger {
    fun log(message: String) {
        Log.d("PushProvisioningDebug", message)
    }

    fun debug(message: String) = log(message)
}
