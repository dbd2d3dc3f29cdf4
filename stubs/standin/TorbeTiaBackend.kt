// Stand-in for the subscription manager's backend (its jobs, sessions, uploads, a merchant's
// login and auth check), served on this machine by okhttp's MockWebServer.
// It keeps jobs and sessions and computes every answer from the request. See the README.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

class TorbeTiaBackend : AutoCloseable {
    class Job(val id: String, val token: String, val merchantId: String, var status: String = "pending", var sessionId: String? = null)

    private val server = MockWebServer()
    private val gson = Gson()
    val jobs = ConcurrentHashMap<String, Job>()
    val sessions = ConcurrentHashMap<String, String>()
    val uploads = ConcurrentHashMap<String, String>()
    /** The cookie a merchant's login page sets, by merchant id. */
    private val loginCookies = ConcurrentHashMap<String, String>()

    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    fun start(): TorbeTiaBackend = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start()
    }

    override fun close() = server.close()

    fun addJob(id: String, token: String, merchantId: String): Job =
        Job(id, token, merchantId).also {
            jobs[id] = it
            loginCookies[merchantId] = "sid_" + Integer.toHexString((merchantId + id).hashCode())
        }

    /** The cookie the merchant's login page sets once the user has logged in. */
    fun loginCookie(merchantId: String): String = "session=" + loginCookies.getValue(merchantId)

    private fun json(code: Int, body: Any) =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(gson.toJson(body)).build()

    private fun detail(code: Int, text: String) = json(code, mapOf("detail" to text))

    private fun bearer(request: RecordedRequest) = request.headers["Authorization"]?.removePrefix("Bearer ")

    private fun answer(request: RecordedRequest): MockResponse {
        val segments = request.url.pathSegments
        val body = request.body?.utf8().orEmpty()
        return when {
            segments.take(4) == listOf("api", "v1", "iris", "jobs") && request.method == "GET" -> {
                val job = jobs[segments[4]] ?: return detail(404, "Job not found")
                if (bearer(request) != job.token) return detail(401, "Invalid token")
                json(200, jobJson(job))
            }
            segments.take(4) == listOf("api", "v1", "iris", "sessions") && request.method == "POST" -> {
                val payload = gson.fromJson(body, JsonObject::class.java)
                val job = jobs[payload.get("jobId")?.asString] ?: return detail(400, "Unknown job")
                if (payload.get("token")?.asString != job.token || bearer(request) != job.token) return detail(401, "Invalid token")
                if (segments[4] != job.merchantId || payload.get("merchant_id")?.asString != job.merchantId) return detail(400, "Merchant does not match the job")
                val cookie = loginCookies.getValue(job.merchantId)
                val cookies = payload.getAsJsonArray("cookies")?.map { it.asJsonObject } ?: emptyList()
                if (cookies.none { it.get("name")?.asString == "session" && it.get("value")?.asString == cookie }) {
                    return detail(400, "Login cookies are missing")
                }
                val id = "ses_${job.id}_${payload.get("attempt")?.asInt ?: 0}"
                sessions[id] = job.id
                json(201, mapOf("id" to id, "valid" to true))
            }
            segments.take(4) == listOf("api", "v1", "iris", "update") && request.method == "POST" -> {
                val job = jobs[segments[4]] ?: return detail(404, "Job not found")
                if (bearer(request) != job.token) return detail(401, "Invalid token")
                val payload = gson.fromJson(body, JsonObject::class.java)
                val sessionId = payload.get("session_id")?.asString
                when {
                    sessionId != null && sessions[sessionId] == job.id -> { job.sessionId = sessionId; job.status = "started" }
                    sessionId != null -> return detail(400, "Unknown session")
                    payload.has("status") -> job.status = payload.get("status").asString
                    else -> return detail(400, "Nothing to update")
                }
                json(200, mapOf("success" to true, "recurrenceId" to "${job.id}:${job.status}"))
            }
            segments.firstOrNull() == "uploads" && request.method == "PUT" -> {
                uploads[segments.drop(1).joinToString("/")] = body
                MockResponse.Builder().code(200).build()
            }
            segments.firstOrNull() == "merchant" && segments.getOrNull(2) == "login" -> {
                MockResponse.Builder().code(200).addHeader("Content-Type", "text/html")
                    .addHeader("Set-Cookie", "${loginCookie(segments[1])}; Path=/")
                    .body("<html><body>Logged in</body></html>").build()
            }
            segments.firstOrNull() == "merchant" && segments.getOrNull(2) == "auth-check" -> {
                val sent = request.headers["Cookie"].orEmpty().split(";").map { it.trim() }
                if (loginCookie(segments[1]) in sent) json(200, mapOf("logged_in" to true)) else detail(401, "Not logged in")
            }
            else -> detail(404, "No such endpoint")
        }
    }

    private fun jobJson(job: Job): Map<String, Any?> {
        val merchant = "$baseUrl/merchant/${job.merchantId}"
        return mapOf(
            "id" to job.id, "status" to job.status, "type" to "subscription", "external_user_id" to "user-1",
            "merchant" to mapOf(
                "id" to job.merchantId, "merchant_id" to job.merchantId, "name" to "Merchant ${job.merchantId}", "logo" to "$merchant/logo.png",
                "sdk_login_url" to "$merchant/login", "sdk_authenticated_url" to "$merchant/account", "sdk_authenticated_is_regex" to false,
                "sdk_auth_check" to mapOf("method" to "GET", "url" to "$merchant/auth-check", "headers" to mapOf("Accept" to "application/json")),
                "is_sdk" to true, "interceptors" to emptyList<Any>(), "sdk_cookie_collect_urls" to listOf(merchant),
                "sdk_logged_in_checks" to listOf(mapOf("type" to "cookie", "cookies" to listOf(mapOf("name" to "session")))),
            ),
            "sdk_uploads" to mapOf(
                "sdk_html" to "$baseUrl/uploads/${job.id}/page.html",
                "sdk_logs" to "$baseUrl/uploads/${job.id}/logs.json",
                "sdk_interceptions" to "$baseUrl/uploads/${job.id}/interceptions.json",
            ),
        )
    }
}
