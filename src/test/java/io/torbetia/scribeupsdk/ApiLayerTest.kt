/*
 * Runs the job and session repositories against a local backend and checks both their results and
 * the state the backend records. JUnit builds a new instance for each test, so each test gets its
 * own backend, seeded with job-1 under token tok for merchant m-1, and closes it afterwards. The
 * repositories come from the kodein container. The last test builds a JobRepository by hand around
 * a proxy API, which reaches the failure path without a backend.
 */
package io.torbetia.scribeupsdk

import example.startBackend
import io.torbetia.scribeupsdk.data.api.Result
import io.torbetia.scribeupsdk.data.api.TorbeTiaApi
import io.torbetia.scribeupsdk.data.repository.JobRepository
import io.torbetia.scribeupsdk.data.repository.SessionRepository
import io.torbetia.scribeupsdk.di.kodein
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiLayerTest {
  private val backend = startBackend(RuntimeEnvironment.getApplication()).apply { addJob("job-1", "tok", "m-1") }
  private val jobs: JobRepository = kodein.direct.instance()
  private val sessions: SessionRepository = kodein.direct.instance()

  @After
  fun stop() = backend.close()

  /**
   * The cookie shape createSession takes: one map per cookie, here a single cookie named session
   * with the given value.
   */
  private fun cookies(value: String) = listOf(mapOf<String, Any>("name" to "session", "value" to value))

  @Test
  fun jobIsFetchedOnlyWithItsToken() = runBlocking {
    val job = jobs.getJobStatus("tok", "job-1", "prod")!!
    assertEquals("m-1", job.merchant.merchantId)
    assertEquals("${backend.baseUrl}/merchant/m-1/auth-check", job.merchant.sdkAuthCheck.url)
    assertTrue(job.sdkUploads!!["sdk_html"]!!.startsWith(backend.baseUrl))
    // A wrong token or an unknown job id gives null rather than throwing.
    assertNull(jobs.getJobStatus("wrong", "job-1", "prod"))
    assertNull(jobs.getJobStatus("tok", "job-9", "prod"))
  }

  @Test
  fun sessionNeedsTheLoginCookiesAndReportsTheServersDetail() = runBlocking {
    // Keeps what follows the first '=', so a cookie string session=abc gives abc.
    val cookie = backend.loginCookie("m-1").substringAfter("=")
    val ok = sessions.createSession(cookies(cookie), "m-1", "job-1", 1, mapOf("k" to "v"), "tok", "prod")
    assertEquals("ses_job-1_1", ((ok as Result.Success).body)!!.id)
    val refused = sessions.createSession(cookies("other"), "m-1", "job-1", 1, emptyMap(), "tok", "prod") as Result.Error
    assertEquals(400, refused.statusCode)
    assertEquals("Login cookies are missing", refused.errorMessage)
    // With no cookies and no merchant id, the Error carries status 0, unlike the 400 the server
    // sent above.
    assertEquals(0, (sessions.createSession(emptyList(), "", "job-1", 1, emptyMap(), "tok", "prod") as Result.Error).statusCode)
  }

  @Test
  fun jobIsStartedAndItsStatusUpdated() = runBlocking {
    val cookie = backend.loginCookie("m-1").substringAfter("=")
    val session = (sessions.createSession(cookies(cookie), "m-1", "job-1", 1, emptyMap(), "tok", "prod") as Result.Success).body!!
    val started = jobs.startJob("tok", "job-1", session.id, "prod")
    assertEquals(200, (started as Result.Success).statusCode)
    assertEquals("started", backend.jobs.getValue("job-1").status)
    // updateJobStatus gives null on success and, as the test's last line shows, a non-empty
    // message when the server refuses.
    assertNull(jobs.updateJobStatus("tok", "job-1", "close", "prod"))
    assertEquals("close", backend.jobs.getValue("job-1").status)
    val refused = jobs.startJob("tok", "job-1", "ses_unknown", "prod") as Result.Error
    // Unlike createSession, which gives the detail text, startJob's error message is the raw
    // response body.
    assertEquals("{\"detail\":\"Unknown session\"}", refused.errorMessage)
    assertEquals(0, (jobs.startJob("tok", " ", session.id, "prod") as Result.Error).statusCode)
    assertTrue(jobs.updateJobStatus("bad", "job-1", "exit", "prod")!!.isNotEmpty())
  }

  @Test
  fun statusUpdateThatFailsWithoutAMessageStaysAFailure() {
    // Every call on this proxy throws a NullPointerException, whose message is null.
    // updateJobStatus still gives an empty string, not null, so the caller does not read it as
    // success.
    val bare = JobRepository(Proxy.newProxyInstance(TorbeTiaApi::class.java.classLoader, arrayOf(TorbeTiaApi::class.java)) { _, _, _ -> throw NullPointerException() } as TorbeTiaApi)
    assertEquals("", runBlocking { bare.updateJobStatus("tok", "job-1", "close", "prod") })
  }
}
