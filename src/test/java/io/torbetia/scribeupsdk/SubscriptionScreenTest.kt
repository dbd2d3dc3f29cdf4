/*
 * Shows the subscription screen on a host activity through SubscriptionManager and checks where
 * each kind of link the page raises leads. Events and exits reach the listener, which records
 * them. Browser and secure links start activities, and a login link fetches its job from the local
 * backend and starts the merchant login. It also checks that initialize sets logging up once and
 * that present refuses bad urls and hosts. present() idles after showing the screen, so the
 * assertions see it in place.
 */
package io.torbetia.scribeupsdk

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import androidx.fragment.app.Fragment
import example.PrintingListener
import example.hostActivity
import example.idle
import example.linkRequest
import example.raiseLink
import example.shownScreen
import example.startBackend
import io.torbetia.scribeupsdk.ui.CustomTabLauncherActivity
import io.torbetia.scribeupsdk.ui.merchant.MerchantLoginActivity
import io.torbetia.scribeupsdk.ui.merchant.MerchantLoginData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionScreenTest {
  private val backend = startBackend(RuntimeEnvironment.getApplication())
  private val host = hostActivity()
  private val listener = PrintingListener(print = false)

  @After
  fun stop() = backend.close()

  private fun present(url: String = "${backend.baseUrl}/widget") {
    SubscriptionManager.present(host, url, "Premium", listener)
    idle()
  }

  @Test
  fun initializeSetsUpLoggingOnce() {
    SubscriptionManager.initialize(host)
    val logger = io.torbetia.scribeupsdk.util.DatadogBootstrap.logger()
    SubscriptionManager.initialize(host)
    // The second initialize leaves the same logger in place, so setup ran only once.
    org.junit.Assert.assertSame(logger, io.torbetia.scribeupsdk.util.DatadogBootstrap.logger())
  }

  @Test
  fun presentShowsThePageAndRefusesBadInput() {
    present()
    val screen = shownScreen(host)!!
    assertEquals("${backend.baseUrl}/widget", shadowOf(screen.requireView().findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
    present("not a url")
    // A string that is not a url is reported to the listener as an exit with error code 1001, not
    // thrown.
    assertEquals(1001, listener.exits.last().first!!.code)
    // A Fragment attached to no activity makes present throw IllegalStateException.
    assertThrows(IllegalStateException::class.java) { SubscriptionManager.present(Fragment(), "${backend.baseUrl}/widget") }
  }

  @Test
  fun startRefusesAHostFragmentAddedWithoutAContainer() {
    val fragment = Fragment()
    // Added with a tag but no container id, which present refuses.
    host.supportFragmentManager.beginTransaction().add(fragment, "no-container").commitNow()
    assertThrows(IllegalStateException::class.java) { SubscriptionManager.present(fragment, "${backend.baseUrl}/widget", listener = listener) }
  }

  @Test
  fun pageLinksReachTheListenerTheBrowserAndTheCustomTab() {
    present()
    // The payload is JSON in URL-safe Base64 without line breaks; its data object reaches the
    // listener as a map, here plan to gold.
    val payload = android.util.Base64.encodeToString("""{"data":{"plan":"gold"}}""".toByteArray(), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)
    raiseLink(host, "torbetia-event://event?v=1&payload=$payload")
    assertEquals(mapOf("plan" to "gold"), listener.events.single())
    raiseLink(host, "x-safari-https://merchant.example/help")
    // Each call removes the intent it returns, so the next check sees only the custom tab's
    // intent.
    assertEquals(Intent.ACTION_VIEW, shadowOf(host).nextStartedActivity.action)
    raiseLink(host, "x-secure-https://merchant.example/pay")
    assertEquals(CustomTabLauncherActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    val closePayload = android.util.Base64.encodeToString("""{"error":{"code":7,"message":"m"}}""".toByteArray(), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)
    raiseLink(host, "torbetia-event://close?v=1&payload=$closePayload")
    // The close payload's error code 7 reaches the listener with the exit, and the screen is
    // removed.
    assertEquals(7, listener.exits.single().first!!.code)
    assertNull(shownScreen(host))
  }

  @Test
  fun popupLinkThatNoAppHandlesLeavesTheScreenShown() {
    present()
    val webView = shownScreen(host)!!.requireView().findViewById<WebView>(R.id.webView)
    // With this set, Robolectric's startActivity throws ActivityNotFoundException when no activity
    // takes the intent, as on a device.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
    // onCreateWindow puts the popup WebView into this transport, which is read back below.
    val opened = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = webView.WebViewTransport() }
    shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, opened)
    val popup = (opened.obj as WebView.WebViewTransport).webView
    // No app handles the link's scheme: the screen stays
    assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, linkRequest("nohandler://page")))
    assertNotNull(shownScreen(host))
  }

  @Test
  fun closeButtonOnAPlainPageForceCloses() {
    present()
    shownScreen(host)!!.requireView().findViewById<android.view.View>(R.id.closeButton).performClick()
    idle()
    // The force close (9999) reaches the listener as an exit without error.
    assertNull(listener.exits.single().first)
    assertNull(shownScreen(host))
  }

  @Test
  fun loginLinkFetchesTheJobAndStartsTheMerchantLogin() {
    backend.addJob("job-5", "tok-5", "m-5")
    present()
    raiseLink(host, "torbetia://login?token=tok-5&job_id=job-5&env=production")
    var started: Intent? = null
    // The activity starts only after the job is fetched from the backend, so this idles and polls
    // up to 50 × 100 ms, 5 s.
    repeat(50) { if (started == null) { Thread.sleep(100); idle(); started = shadowOf(host).nextStartedActivity } }
    assertEquals(MerchantLoginActivity::class.java.name, started!!.component!!.className)
    @Suppress("DEPRECATION")
    val data = started!!.getParcelableExtra<MerchantLoginData>("arg_data")!!
    assertEquals("job-5", data.jobId)
    // The upload url the login is handed points at the local backend.
    assertNotNull(data.htmlUploadURL.takeIf { it.startsWith(backend.baseUrl) })
  }
}
