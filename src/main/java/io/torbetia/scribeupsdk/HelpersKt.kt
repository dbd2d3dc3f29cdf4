/*
 * Small helpers that fall back to defaults instead of throwing: a doubling retry delay, a JSON
 * object read into a string map, an http/https URL check, Gson text for interceptor blocks, and a
 * parcelable extra read across API levels.
 */
package io.torbetia.scribeupsdk

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import com.google.gson.GsonBuilder
import io.torbetia.scribeupsdk.ui.merchant.MerchantInterceptorUi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.math.pow

internal const val initialDelay: Long = 500

/**
 * toLong() applies to the power before the multiply, so attempt 1 gives 500 ms, 2 gives 1000, 3
 * gives 2000, and 0 gives 0 because 0.5 truncates to 0.
 */
internal fun getCurrentDelay(attemptCount: Int) = initialDelay * 2.0.pow(attemptCount - 1).toLong()

internal fun String.jsonToMap(): Map<String, String> {
    return try {
        mutableMapOf<String, String>().apply {
            val json = Json.parseToJsonElement(this@jsonToMap).jsonObject
            for ((key, value) in json) {
                // Values keep their JSON text, so a string value keeps its quotes and a nested
                // object stays as JSON text.
                put(key, value.toString())
            }
        }
    } catch (exception: Exception) {
        emptyMap()
    }
}

internal fun isValidURL(urlString: String?): Boolean {
    return try {
        val uri = Uri.parse(urlString!!)
        uri.scheme == "http" || uri.scheme == "https"
    } catch (exception: Exception) {
        false
    }
}

/**
 * Without its own JVM name this extension and the function above would both compile to
 * isValidURL(String).
 */
@JvmName("isValidURLExtension")
internal fun String.isValidURL(): Boolean = isValidURL(this)

internal fun jsonStringFromInterceptorBlocks(blocks: List<MerchantInterceptorUi>): String {
    return try {
        GsonBuilder().create().toJson(blocks)
    } catch (exception: Exception) {
        "[]"
    }
}

internal fun <T> Intent.getParcelableCompat(key: String, clazz: Class<T>): T? {
    // The typed overload is reached by reflection; any failure to find or invoke it drops to the
    // untyped overload.
    val ret: Any? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        try {
            Intent::class.java.getMethod(
                "getParcelableExtra",
                String::class.java,
                Class::class.java
            ).invoke(this, key, clazz)
        } catch (exception: Exception) {
            @Suppress("DEPRECATION")
            this.getParcelableExtra<Parcelable>(key)
        }
    } else {
        @Suppress("DEPRECATION")
        this.getParcelableExtra<Parcelable>(key)
    }
    @Suppress("UNCHECKED_CAST")
    return ret as T?
}
