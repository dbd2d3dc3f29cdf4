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
import io.torbetia.scribeupsdk.ui.merchant.toUi
import org.kodein.di.direct
import org.kodein.di.instance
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
  return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, linkRequest(link)).also { idle() }
}

/** A main-frame navigation to [link], as the WebView hands it to its client. */
fun linkRequest(link: String): WebResourceRequest {
  return object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(link)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }
}

/** The merchant login screen, started as the subscription screen starts it, with the page's part to play. */
class MerchantLogin(val activity: io.torbetia.scribeupsdk.ui.merchant.MerchantLoginActivity, val data: io.torbetia.scribeupsdk.ui.merchant.MerchantLoginData) {
  val webView: WebView get() = activity.findViewById(io.torbetia.scribeupsdk.R.id.webView)

  /** Lets time pass until the screen finishes, answering its request for the page's HTML with [html]. */
  fun playPage(html: String, seconds: Int = 20) {
    var answered = false
    repeat(seconds * 4) {
      if (activity.isFinishing) return
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
      Thread.sleep(100) // the view model's calls run on real threads, with real retry delays
      val shadow = shadowOf(webView)
      if (!answered && shadow.lastEvaluatedJavascript == io.torbetia.scribeupsdk.data.jsi.JsInjectScripts.extractHtml) {
        answered = true
        shadow.lastEvaluatedJavascriptCallback?.onReceiveValue(org.json.JSONObject.quote(html))
      }
    }
  }
}

fun startMerchantLogin(context: android.content.Context, backend: standin.TorbeTiaBackend, jobId: String, token: String): MerchantLogin {
  val job = kotlinx.coroutines.runBlocking {
    io.torbetia.scribeupsdk.di.kodein.direct.instance<io.torbetia.scribeupsdk.data.repository.JobRepository>().getJobStatus(token, jobId, "production")!!
  }
  val data = job.merchant.toUi(token, jobId, "production", job.sdkUploads)
  val intent = android.content.Intent(context, io.torbetia.scribeupsdk.ui.merchant.MerchantLoginActivity::class.java).putExtra("arg_data", data)
  return MerchantLogin(Robolectric.buildActivity(io.torbetia.scribeupsdk.ui.merchant.MerchantLoginActivity::class.java, intent).setup().get(), data)
}
