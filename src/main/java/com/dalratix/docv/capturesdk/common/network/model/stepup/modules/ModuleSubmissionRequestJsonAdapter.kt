/*
 * Converts ModuleSubmissionRequest objects to and from JSON objects with the keys moduleType,
 * moduleVersion, moduleId and moduleData. A Moshi string adapter handles the first three keys, and
 * a nullable ModuleData adapter handles the last. fromJson reads the keys in any order into
 * locals. It then uses the plain constructor or a cached reflective constructor that fills in
 * moduleData's default, depending on whether moduleData appeared. toJson writes all four keys in a
 * fixed order.
 */
package com.dalratix.docv.capturesdk.common.network.model.stepup.modules

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ModuleSubmissionRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<ModuleSubmissionRequest>() {

    @Volatile
    private var constructorRef: Constructor<ModuleSubmissionRequest>? = null

    /**
     * The index order here decides the when branches in fromJson: 0 is moduleType and 3 is
     * moduleData.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("moduleType", "moduleVersion", "moduleId", "moduleData")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "moduleType")

    private val nullableModuleDataAdapter: JsonAdapter<ModuleData?> =
        moshi.adapter(ModuleData::class.java, emptySet(), "moduleData")


    override fun toString(): String =
        buildString(45) { append("GeneratedJsonAdapter(ModuleSubmissionRequest)") }


    override fun fromJson(reader: JsonReader): ModuleSubmissionRequest {
        var moduleType: String? = null
        var moduleVersion: String? = null
        var moduleId: String? = null
        var moduleData: ModuleData? = null
        // With every bit set, every defaulted parameter still needs its default. Bit 3 (value 8)
        // stands for moduleData, the fourth parameter.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Keys not in options are skipped along with their values. A repeated key
                    // overwrites the earlier value.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null fails here with the key and reader path, while an absent
                // key fails later as a missing property.
                0 -> moduleType = this.stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("moduleType", "moduleType", reader)
                1 -> moduleVersion = this.stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("moduleVersion", "moduleVersion", reader)
                2 -> moduleId = this.stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("moduleId", "moduleId", reader)
                3 -> {
                    moduleData = this.nullableModuleDataAdapter.fromJson(reader)
                    // The bit is cleared even when the JSON value is null, so an explicit null is
                    // kept rather than replaced by the default. Clearing it turns -1 into
                    // 0xfffffff7.
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()

        // When moduleData was present no default is needed, so the primary constructor is used.
        if (mask0 == 0xfffffff7.toInt()) {
            if (moduleType == null)
                throw Util.missingProperty("moduleType", "moduleType", reader)
            if (moduleVersion == null)
                throw Util.missingProperty("moduleVersion", "moduleVersion", reader)
            if (moduleId == null)
                throw Util.missingProperty("moduleId", "moduleId", reader)

            return ModuleSubmissionRequest(moduleType, moduleVersion, moduleId, moduleData)
        }

        // Otherwise the synthetic defaults constructor applies moduleData's default value.
        val localConstructor: Constructor<ModuleSubmissionRequest> = this.constructorRef
            ?: ModuleSubmissionRequest::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, ModuleData::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }

        if (moduleType == null)
            throw Util.missingProperty("moduleType", "moduleType", reader)
        if (moduleVersion == null)
            throw Util.missingProperty("moduleVersion", "moduleVersion", reader)
        if (moduleId == null)
            throw Util.missingProperty("moduleId", "moduleId", reader)

        // The mask is still -1 here, so it tells the constructor to use moduleData's default. The
        // trailing null fills the marker parameter.
        return localConstructor.newInstance(moduleType, moduleVersion, moduleId, moduleData, mask0, null)
    }


    override fun toJson(writer: JsonWriter, value_: ModuleSubmissionRequest?) {
        value_
            ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("moduleType")
        this.stringAdapter.toJson(writer, value_.moduleType)
        writer.name("moduleVersion")
        this.stringAdapter.toJson(writer, value_.moduleVersion)
        writer.name("moduleId")
        this.stringAdapter.toJson(writer, value_.moduleId)
        writer.name("moduleData")
        this.nullableModuleDataAdapter.toJson(writer, value_.moduleData)
        writer.endObject()
    }
}
