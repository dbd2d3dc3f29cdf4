/*
 * Writes debug messages to Android's logcat under the caller's tag.
 */
package com.dalratix.idplus.device.internal.logger

import android.util.Log

internal object Logger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
