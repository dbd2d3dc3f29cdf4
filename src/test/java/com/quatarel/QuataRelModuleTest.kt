/*
 * Drives the React Native 3-D Secure module directly, with a RecordingPromise taking the place of
 * the JavaScript Promise for each call, read as soon as the call returns. Each 3DS test first gets
 * a session id from cardinalInit. It passes that id to cardinalSetup with a JWT, and only then to
 * cardinalContinue. An id that cardinalInit did not hand out is rejected by both calls.
 */
package com.quatarel

import com.facebook.react.bridge.BridgeReactContext
import example.RecordingPromise
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuataRelModuleTest {
  private val context = BridgeReactContext(RuntimeEnvironment.getApplication())
  private val module = QuataRelPackage().getModule(QuataRelModule.NAME, context) as QuataRelModule
  /**
   * Three dot-separated parts; the middle one is URL-safe Base64 of a claims object holding "jti".
   */
  private val jwt = "eyJhbGciOiJIUzI1NiJ9." + Base64.getUrlEncoder().encodeToString("{\"jti\":\"a\"}".toByteArray()) + ".sig"

  /**
   * Runs block with a fresh RecordingPromise and returns it, so the resolved or rejected value can
   * be checked.
   */
  private fun call(block: (RecordingPromise) -> Unit) = RecordingPromise().also(block)

  /**
   * cardinalInit resolves a list: index 0 is the session id, index 1 the SDK version.
   */
  private fun session(): String = (call { module.cardinalInit(false, false, it) }.resolved as List<*>)[0] as String

  @Test
  fun multiplyResolvesTheProduct() {
    assertEquals(7.5, call { module.multiply(2.5, 3.0, it) }.resolved)
  }

  @Test
  fun initResolvesASessionIdOf15HexDigitsAndTheSdkVersion() {
    val result = call { module.cardinalInit(true, true, it) }.resolved as List<*>
    assertTrue(Regex("[0-9a-f]{15}").matches(result[0] as String))
    assertEquals("1.0.0", result[1])
  }

  @Test
  fun setupResolvesTheConsumerSessionOrRejects() {
    val id = session()
    val ok = call { module.cardinalSetup(id, jwt, it) }
    assertTrue((ok.resolved as String).isNotEmpty())

    val invalid = call { module.cardinalSetup(session(), "not a jwt", it) }
    assertEquals("cardinalSetup error", invalid.rejectCode)
    // Setup failures reject with "3DS cardinal error <number>: <description>" followed by a status
    // line.
    assertTrue(invalid.rejectMessage!!.startsWith("3DS cardinal error 10002: Invalid JWT"))
    assertTrue(invalid.rejectMessage!!.endsWith("\nStatus: error"))

    val unknown = call { module.cardinalSetup("nope", jwt, it) }
    // An unknown id is rejected before any JWT check.
    assertEquals("invalid merchantTransactionId", unknown.rejectMessage)
  }

  @Test
  fun continueResolvesTheJwtOnSuccessOnlyAndRejectsOtherCodes() {
    val id = session()
    call { module.cardinalSetup(id, jwt, it) }
    val ok = call { module.cardinalContinue(id, "tx-1", "{\"actionCode\":\"SUCCESS\"}", it) }
    // The success result is a JWT whose claims carry the transaction id ("tx-1") as jti.
    val claims = String(Base64.getUrlDecoder().decode((ok.resolved as String).split(".")[1]))
    assertTrue(claims.contains("\"jti\":\"tx-1\""))

    val timeout = call {
      module.cardinalContinue(id, "tx-2", "{\"actionCode\":\"TIMEOUT\",\"errorNumber\":1001,\"errorDescription\":\"Timeout\"}", it)
    }
    assertNull(timeout.resolved)
    assertEquals("cardinalContinueHandler error", timeout.rejectCode)
    // errorNumber and errorDescription from the JSON fill the message, and the actionCode TIMEOUT,
    // lowercased, gives the status.
    assertEquals("3DS cardinal error 1001: Timeout\nStatus: timeout", timeout.rejectMessage)

    val unknown = call { module.cardinalContinue("nope", "tx", "{}", it) }
    assertEquals("cardinalContinue error", unknown.rejectCode)
  }

  @Test
  fun packageGivesTheModuleForItsOwnNameOnly() {
    val pkg = QuataRelPackage()
    // getModule returns null for any name but the module's own.
    assertNull(pkg.getModule("Other", context))
    val info = pkg.getReactModuleInfoProvider().getReactModuleInfos()[QuataRelModule.NAME]!!
    assertEquals(QuataRelModule.NAME, info.name)
  }
}
