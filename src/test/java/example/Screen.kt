package example

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import io.torbetia.scribeupsdk.SubscriptionManagerListener
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.ui.SubscriptionManagerFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The host app's listener: keeps and prints what the subscription manager reports. */
class PrintingListener(private val print: Boolean = true) : SubscriptionManagerListener {
  val events = mutableListOf<Map<String, Any?>>()
  val exits = mutableListOf<Pair<SubscriptionManagerError?, Map<String, Any?>?>>()
  override fun onEvent(data: Map<String, Any?>) { events += data; if (print) println("listener.onEvent($data)") }
  override fun onExit(error: SubscriptionManagerError?, data: Map<String, Any?>?) { exits += error to data; if (print) println("listener.onExit($error, $data)") }
}

fun hostActivity(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

internal fun shownScreen(host: FragmentActivity) = host.supportFragmentManager.findFragmentById(android.R.id.content) as? SubscriptionManagerFragment

/** The page's part: a link it raises, handed to the screen's own WebViewClient as the WebView would. */
fun raiseLink(host: FragmentActivity, link: String): Boolean {
  val webView = shownScreen(host)!!.requireView().findViewById<WebView>(io.torbetia.scribeupsdk.R.id.webView)
  val request = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(link)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }
  return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request).also { idle() }
}
