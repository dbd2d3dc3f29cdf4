/*
 * Converts NativeLabels to and from a JSON object of eight optional text labels, all handled by
 * one nullable string adapter. fromJson reads the keys in any order into eight locals and skips
 * unknown keys. It then passes the locals positionally to the NativeLabels constructor, so an
 * absent or null key gives a null label and no key is required. toJson writes the same eight keys
 * back in the fixed order of options.
 */
package com.dalratix.docv.capturesdk.common.network.model.stepup.modules

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class NativeLabelsJsonAdapter(moshi: Moshi) : JsonAdapter<NativeLabels>() {
    /**
     * Positions in this list must match the when branches in fromJson, from 0 for pleaseWait to 7
     * for manualButtonContinueDescription. Adding a key means adding both an entry here and a
     * branch there.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "pleaseWait", "initialisingSDK", "selectCheckBox", "unselectCheckBox", "backButtonContinueDescription",
        "closeButtonContinueDescription", "helpButtonContinueDescription", "manualButtonContinueDescription"
    )
    /**
     * One adapter serves all eight fields, since each is a nullable String.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "pleaseWait")

    override fun toString(): String = buildString(34) { append("GeneratedJsonAdapter(NativeLabels)") }

    override fun fromJson(reader: JsonReader): NativeLabels {
        // Each local stays null unless its key appears, because no field has a default or a
        // required check.
        var pleaseWait: String? = null
        var initialisingSDK: String? = null
        var selectCheckBox: String? = null
        var unselectCheckBox: String? = null
        var backButtonContinueDescription: String? = null
        var closeButtonContinueDescription: String? = null
        var helpButtonContinueDescription: String? = null
        var manualButtonContinueDescription: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra server fields
                    // do not break parsing.
                    reader.skipName()
                    reader.skipValue()
                }
                // A key that appears twice keeps its last value.
                0 -> pleaseWait = this.nullableStringAdapter.fromJson(reader)
                1 -> initialisingSDK = this.nullableStringAdapter.fromJson(reader)
                2 -> selectCheckBox = this.nullableStringAdapter.fromJson(reader)
                3 -> unselectCheckBox = this.nullableStringAdapter.fromJson(reader)
                4 -> backButtonContinueDescription = this.nullableStringAdapter.fromJson(reader)
                5 -> closeButtonContinueDescription = this.nullableStringAdapter.fromJson(reader)
                6 -> helpButtonContinueDescription = this.nullableStringAdapter.fromJson(reader)
                7 -> manualButtonContinueDescription = this.nullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // The arguments are positional, so their order must follow the NativeLabels constructor's
        // parameter order.
        return NativeLabels(
            pleaseWait,
            initialisingSDK,
            selectCheckBox,
            unselectCheckBox,
            backButtonContinueDescription,
            closeButtonContinueDescription,
            helpButtonContinueDescription,
            manualButtonContinueDescription
        )
    }

    override fun toJson(writer: JsonWriter, value_: NativeLabels?) {
        // Only the NativeLabels object itself must be non-null. Null label values inside it are
        // passed on to the string adapter.
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("pleaseWait")
        this.nullableStringAdapter.toJson(writer, value_.pleaseWait)
        writer.name("initialisingSDK")
        this.nullableStringAdapter.toJson(writer, value_.initialisingSDK)
        writer.name("selectCheckBox")
        this.nullableStringAdapter.toJson(writer, value_.selectCheckBox)
        writer.name("unselectCheckBox")
        this.nullableStringAdapter.toJson(writer, value_.unselectCheckBox)
        writer.name("backButtonContinueDescription")
        this.nullableStringAdapter.toJson(writer, value_.backButtonContinueDescription)
        writer.name("closeButtonContinueDescription")
        this.nullableStringAdapter.toJson(writer, value_.closeButtonContinueDescription)
        writer.name("helpButtonContinueDescription")
        this.nullableStringAdapter.toJson(writer, value_.helpButtonContinueDescription)
        writer.name("manualButtonContinueDescription")
        this.nullableStringAdapter.toJson(writer, value_.manualButtonContinueDescription)
        writer.endObject()
    }
}
