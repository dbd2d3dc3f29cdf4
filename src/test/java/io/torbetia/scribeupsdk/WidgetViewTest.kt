/*
 * Loads the widget page into SubscriptionManagerWidgetView, then a javascript: url, and checks
 * that the page stays. Its WebView client overrides an intent: link and lets an https link load.
 * use closes the backend even when an assertion fails.
 */
package io.torbetia.scribeupsdk

import android.webkit.WebView
import example.startBackend
import io.torbetia.scribeupsdk.ui.SubscriptionManagerWidgetView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetViewTest {
  @Test
  fun widgetLoadsHttpPagesOnlyAndBlocksOtherLinks() {
    val app = RuntimeEnvironment.getApplication()
    startBackend(app).use { backend ->
      val widget = SubscriptionManagerWidgetView(app)
      val webView = (0 until widget.childCount).map { widget.getChildAt(it) }.filterIsInstance<WebView>().single()
      widget.loadURL("${backend.baseUrl}/widget")
      widget.loadURL("javascript:alert(1)")
      // getCurrentURL may give null here, so the WebView's last loaded url is checked instead.
      assertEquals("${backend.baseUrl}/widget", widget.getCurrentURL() ?: shadowOf(webView).lastLoadedUrl)
      val client = shadowOf(webView).webViewClient
      @Suppress("DEPRECATION")
      assertTrue(client.shouldOverrideUrlLoading(webView, "intent://pay#Intent;end"))
      @Suppress("DEPRECATION")
      assertFalse(client.shouldOverrideUrlLoading(webView, "https://merchant.example/"))
    }
  }
}
