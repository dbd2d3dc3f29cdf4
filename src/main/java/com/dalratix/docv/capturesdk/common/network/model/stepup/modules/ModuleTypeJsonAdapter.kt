/*
 * Converts ModuleType to and from a JSON object with the single key name. The value goes through a
 * nullable string adapter, so a JSON null and an absent key both give a null name.
 */
package com.dalratix.docv.capturesdk.common.network.model.stepup.modules

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ModuleTypeJsonAdapter(moshi: Moshi) : JsonAdapter<ModuleType>() {
    private val options: JsonReader.Options = JsonReader.Options.of("name")
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "name")

    override fun toString(): String = buildString(32) { append("GeneratedJsonAdapter(ModuleType)") }

    override fun fromJson(reader: JsonReader): ModuleType {
        var name: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A repeated name key overwrites the earlier value, and the -1 branch skips any
                // other key.
                0 -> name = this.nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return ModuleType(name)
    }

    override fun toJson(writer: JsonWriter, value_: ModuleType?) {
        // A null ModuleType throws here instead of being written as JSON null.
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("name")
        this.nullableStringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }
}
