package com.dalratix.docv.capturesdk.common.network.model.stepup

/** The adapters' string building: a string of the given capacity, holding the text it is handed. */
internal object StringLookup {
    @Suppress("UNUSED_PARAMETER")
    fun lookup(capacity: Int, text: String, caller: String): String =
        StringBuilder(capacity).append(text).toString()
}
