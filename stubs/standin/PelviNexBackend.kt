// Stand-in for the push-provisioning SDK's backend, served on this machine by okhttp's MockWebServer
// under one path per environment ("/sandbox/...", "/production/..."). It keeps the registered apps
// and the nonces it issued, and computes every answer from the request. See the README.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

class PelviNexBackend : AutoCloseable {
    private val server = MockWebServer()
    private val gson = Gson()
    private val random = SecureRandom()
    /** Registered app ids and the package each one is bound to. */
    val apps = ConcurrentHashMap<String, String>()
    /** The nonces issued, by device id. */
    val nonces = ConcurrentHashMap<String, String>()
    /** Each request's path, in order. */
    val paths = CopyOnWriteArrayList<String>()

    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    fun start(): PelviNexBackend = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start()
    }

    override fun close() = server.close()

    fun addApp(appId: String, packageName: String) = apply { apps[appId] = packageName }

    private fun json(code: Int, body: Any) =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(gson.toJson(body)).build()

    private fun error(code: Int, text: String) = json(code, mapOf("error" to text))

    private fun answer(request: RecordedRequest): MockResponse {
        paths += request.url.encodedPath
        val segments = request.url.pathSegments
        if (segments.firstOrNull() !in setOf("sandbox", "production")) return error(404, "Unknown environment")
        val body = runCatching { gson.fromJson(request.body?.utf8(), JsonObject::class.java) }.getOrNull()
            ?: return error(400, "Body is not JSON")
        return when (segments.drop(1)) {
            listOf("attestation", "nonce") -> nonce(body)
            else -> error(404, "Not found")
        }
    }

    private fun nonce(body: JsonObject): MockResponse {
        val appId = body.get("appId")?.asString
        val packageName = body.get("packageName")?.asString
        val deviceId = body.get("deviceId")?.asString
        if (appId.isNullOrEmpty() || deviceId.isNullOrEmpty()) return error(400, "appId and deviceId are required")
        if (apps[appId] == null) return error(401, "Unknown app id")
        if (apps[appId] != packageName) return error(403, "The app id is not bound to this package")
        val nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
        nonces[deviceId] = nonce
        return json(200, mapOf("nonce" to nonce))
    }
}
