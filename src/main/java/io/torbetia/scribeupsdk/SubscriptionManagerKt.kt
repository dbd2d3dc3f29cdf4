/*
 * Recursively converts org.json objects and arrays into plain Kotlin maps and lists, mapping
 * JSONObject.NULL to null.
 */
package io.torbetia.scribeupsdk

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.toMap(): Map<String, Any?> {
    // associateWith keeps the keys in the order keys() yields them.
    return keys().asSequence().associateWith { key ->
        when (val value = opt(key)) {
            is JSONObject -> value.toMap()
            is JSONArray -> value.toList()
            JSONObject.NULL -> null
            else -> value
        }
    }
}

internal fun JSONArray.toList(): List<Any?> {
    return (0 until length()).map { index ->
        when (val value = opt(index)) {
            is JSONObject -> value.toMap()
            is JSONArray -> value.toList()
            JSONObject.NULL -> null
            else -> value
        }
    }
}
