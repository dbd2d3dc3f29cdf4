/*
 * Starts the merchant login screen for job-1 against a local backend, sets cookies on the
 * merchant's URL and plays a page into it. It then checks that the activity finishes, the error it
 * returns and the job status the backend records.
 */
package io.torbetia.scribeupsdk

import android.webkit.CookieManager
import example.startBackend
import example.startMerchantLogin
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MerchantLoginTest {
  private val app = RuntimeEnvironment.getApplication()
  private val backend = startBackend(app).apply { addJob("job-1", "tok", "shop") }

  @After
  fun stop() {
    // The cookie manager is one shared instance, so the cookies a test set are cleared here
    // instead of being left for the next test.
    CookieManager.getInstance().removeAllCookies(null)
    backend.close()
  }

  /**
   * Reads the error extra from the result the activity set; null when it set no result or no
   * error.
   */
  @Suppress("DEPRECATION")
  private fun errorOf(login: example.MerchantLogin) = shadowOf(login.activity).resultIntent?.getParcelableExtra<SubscriptionManagerError>("error")

  @Test
  fun loginThatHoldsStartsTheJobAndUploadsThePage() {
    val login = startMerchantLogin(app, backend, "job-1", "tok")
    // The cookie the backend issues for merchant shop, so the auth check passes.
    CookieManager.getInstance().setCookie(login.data.merchantUrl, backend.loginCookie("shop"))
    login.playPage("<html><body>\"Account\"</body></html>")
    assertTrue(login.activity.isFinishing)
    assertNull(errorOf(login))
    assertEquals("close", backend.jobs.getValue("job-1").status)
    assertEquals("<html><body>\"Account\"</body></html>", backend.uploads["job-1/page.html"])
  }

  @Test
  fun authCheckThatKeepsFailingIsRetriedThenReportsLoginFail() {
    val login = startMerchantLogin(app, backend, "job-1", "tok")
    // The page's cookie names the session, but not the value the merchant accepts.
    CookieManager.getInstance().setCookie(login.data.merchantUrl, "session=stale")
    // Thirty seconds leave room for the repeated auth checks before the screen gives up with code
    // 1000.
    login.playPage("<html></html>", seconds = 30)
    assertTrue(login.activity.isFinishing)
    assertEquals(1000, errorOf(login)!!.code)
    assertEquals("login_fail", backend.jobs.getValue("job-1").status)
  }

  @Test
  fun userWhoClosesGetsTheForceCloseResultAndTheJobExits() {
    val login = startMerchantLogin(app, backend, "job-1", "tok")
    login.activity.findViewById<android.view.View>(R.id.closeButton).performClick()
    login.playPage("<html></html>", seconds = 3)
    assertTrue(login.activity.isFinishing)
    assertEquals(9999, errorOf(login)!!.code)
    // The exit status may arrive after the screen finishes, so this waits up to 20 × 100 ms, 2 s.
    repeat(20) { if (backend.jobs.getValue("job-1").status != "exit") Thread.sleep(100) }
    assertEquals("exit", backend.jobs.getValue("job-1").status)
  }
}
