// Stand-in for the push-provisioning SDK's backend, served on this machine by okhttp's MockWebServer
// under one path per environment ("/sandbox/...", "/production/..."). It keeps the registered apps,
// the nonces it issued and the confirmations it got, and computes every answer from the request. Its
// card payload is base64url JSON ({"cardBrand": "Visa", "tokenRefId": "..."}), not encrypted. See
// the README.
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
    /** The provisioning confirmations received, as JSON. */
    val confirmations = CopyOnWriteArrayList<JsonObject>()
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
            listOf("wallets") -> wallets(body)
            listOf("provisioning", "confirmation") -> confirmation(body)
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

    private fun wallets(body: JsonObject): MockResponse {
        val card = runCatching {
            gson.fromJson(String(Base64.getUrlDecoder().decode(body.get("encPayload").asString)), JsonObject::class.java)
        }.getOrNull()
        val brand = card?.get("cardBrand")?.asString
        if (brand != "Visa") return error(400, "The payload names no card this backend can provision")
        if (body.get("clientDevId")?.asString.isNullOrEmpty()) return error(400, "clientDevId is required")
        val params = body.getAsJsonObject("params")
        val ready = mapOf("tokenStatus" to "ReadyToProvision", "provisionStatus" to "ReadyToProvision")
        fun wallet(code: String, name: String, category: String, device: String, packageName: String) = mapOf(
            "code" to code, "name" to name, "id" to code.lowercase(), "category" to category, "backendProvisionMode" to "PUSH",
            "packageName" to packageName, "tokens" to listOf(ready + ("deviceType" to device)), "provisionMode" to "",
        )
        val wallets = listOfNotNull(
            wallet("GooglePayPushProvision", "Google Pay", "MOBILE", "CurrentDevice", "com.google.android.gms"),
            // Samsung Pay only for an issuer that names its Samsung Pay service.
            params?.get("SAMSUNG_PAY_SERVICE_ID")?.let { wallet("SamsungPayPushProvision", "Samsung Pay", "MOBILE", "CurrentDevice", "com.samsung.android.spay") },
            wallet("VCEHPushProvision", "Click to Pay", "WEB", "Web", ""),
        )
        return json(200, mapOf("wallets" to wallets, "cardInformation" to mapOf("cardBrand" to brand, "tokenRefId" to card["tokenRefId"]?.asString)))
    }

    private fun confirmation(body: JsonObject): MockResponse {
        if (body.get("clientDevId")?.asString.isNullOrEmpty() || body.get("eventType")?.asString.isNullOrEmpty()) {
            return error(400, "clientDevId and eventType are required")
        }
        confirmations += body
        return json(200, mapOf("status" to "received"))
    }

    companion object {
        /** A card payload this backend accepts. */
        fun cardPayload(tokenRefId: String): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString("""{"cardBrand":"Visa","tokenRefId":"$tokenRefId"}""".toByteArray())
    }
}
