/*
 * Gives display metrics through DisplayHelper and URL-safe, unpadded Base64 of text. ISO-8859-1
 * maps each character up to U+00FF to a single byte.
 */
package io.castle.highwind.android

import android.content.Context
import android.util.DisplayMetrics
import java.util.Base64

object CodecUtils {
    @JvmField val displayUtils = DisplayUtils()

    class DisplayUtils {
        fun metrics(context: Context): DisplayMetrics = DisplayHelper.displayMetrics(context)

        /** URL-safe Base64, without padding, of the text's ISO-8859-1 bytes. */
        fun encode(text: String): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray(Charsets.ISO_8859_1))
    }
}
