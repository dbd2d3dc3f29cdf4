/*
 * Reads the display metrics from the context's resources.
 */
package io.castle.highwind.android

import android.content.Context
import android.util.DisplayMetrics

object DisplayHelper {
    fun displayMetrics(context: Context): DisplayMetrics = context.resources.displayMetrics
}
