package io.castle.highwind.android

import java.util.Locale

object LocaleUtils {
    /** Language and country, e.g. "en_US". */
    @JvmStatic
    fun format(locale: Locale): String = locale.toString()

    /** The IETF tag, e.g. "en-US". */
    @JvmStatic
    fun localeTag(locale: Locale): String = locale.toLanguageTag()
}
