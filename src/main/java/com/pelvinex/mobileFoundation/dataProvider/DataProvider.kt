/*
 * Holds the SDK's HTTP layer. NetworkClient serialises a body with Gson, posts it as JSON and
 * wraps the outcome in a NetworkResult: either Success, with the code, headers and parsed body, or
 * Failure, carrying a NetworkError. A NetworkError's statusCode is set only when the server
 * answered.
 */
package com.pelvinex.mobileFoundation.dataProvider

import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The SDK's debug log. */
object Logger {
    fun log(message: String) {
        Log.d("PushProvisioning", message)
    }
}

/** A response's headers, as name and value pairs. */
class Headers private constructor(val namesAndValues: List<String>) {
    companion object {
        fun of(vararg namesAndValues: String) = Headers(namesAndValues.toList())
    }
}

/** A call that failed: the HTTP status when the server answered, else the cause. */
class NetworkError(val statusCode: Int?, message: String?, cause: Throwable? = null) : Exception(message, cause)

/**
 * The JvmName keeps this extension apart from the top-level getStatusCode(NetworkError), whose JVM
 * signature would otherwise clash with it.
 */
@JvmName("statusCodeOf")
fun NetworkError.getStatusCode(): Int? = statusCode

fun getStatusCode(error: NetworkError): Int? = error.statusCode

sealed class NetworkResult<out T> {
    class Success<out T>(val code: Int, val headers: Headers, val result: T) : NetworkResult<T>()
    class Failure(val error: NetworkError) : NetworkResult<Nothing>()
}

/** Posts JSON to the SDK's backend at [baseUrl] and reads the JSON answer as a [NetworkResult]. */
class NetworkClient(private val baseUrl: String, private val http: OkHttpClient) {
    private val gson = Gson()

    /**
     * This runs on the IO dispatcher because execute blocks. A non-2xx answer becomes a Failure
     * with the status code and the body text as message. An IOException, such as a timeout, or an
     * IllegalArgumentException, such as a malformed URL from baseUrl and path, becomes a Failure
     * with a null status.
     */
    suspend fun <T> post(path: String, body: Any, type: Class<T>): NetworkResult<T> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url("$baseUrl/$path")
                .post(gson.toJson(body).toRequestBody("application/json".toMediaType())).build()
            // use closes the response and its body on every path, including when parsing throws.
            http.newCall(request).execute().use { response ->
                val text = response.body.string()
                if (response.isSuccessful) {
                    // Headers are flattened into alternating name and value entries, so a response
                    // with Content-Type and Date gives four entries.
                    NetworkResult.Success(response.code, Headers.of(*response.headers.flatMap { listOf(it.first, it.second) }.toTypedArray()), gson.fromJson(text, type))
                } else {
                    NetworkResult.Failure(NetworkError(response.code, text))
                }
            }
        } catch (e: IOException) {
            NetworkResult.Failure(NetworkError(null, e.message, e))
        } catch (e: IllegalArgumentException) {
            NetworkResult.Failure(NetworkError(null, e.message, e))
        }
    }
}
