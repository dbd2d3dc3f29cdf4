/*
 * Hosts one full-size WebView inside a FrameLayout. The constructor initializes
 * SubscriptionManager, configures the WebView with JavaScript, DOM storage, a transparent
 * background, an SDK suffix on the user agent and a client that blocks non-HTTP schemes, then
 * loads the constructor url if it is valid. loadURL, reload and getCurrentURL delegate to that
 * WebView. On detach the WebView is cleared, removed from this layout and scheduled for
 * destruction. The WebView is created only once in init, and nothing recreates it after teardown.
 */
package io.torbetia.scribeupsdk.ui

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import io.torbetia.scribeupsdk.SubscriptionManager
import io.torbetia.scribeupsdk.isValidURL
import io.torbetia.scribeupsdk.util.TorbeTiaLog

/**
 * SubscriptionManagerWidgetView
 * 
 * Minimal WebView wrapper for displaying SubscriptionManager content on Android.
 */
class SubscriptionManagerWidgetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val url: String = ""
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned once in init and shared by every method below, including the teardown in
     * onDetachedFromWindow.
     */
    private val webView: WebView

    init {
        // Initialize the SDK if not already initialized
        SubscriptionManager.initialize(context)
        
            TorbeTiaLog.log("SubscriptionManagerWidgetView initialized", attrs = mapOf(
                "url" to url,
                "evt_id" to "SMW_010"
            ))
        
        // Must be assigned before setupWebView and addView, because both of them use it.
        webView = WebView(context)
        setupWebView()
        // MATCH_PARENT on both axes makes the WebView fill the widget.
        addView(webView, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))
        
        // Load URL if provided
        if (url.isNotEmpty() && isValidURL(url)) {
            // loadURL runs isValidURL a second time and logs SMW_070 before loading; with the
            // default empty url nothing is loaded or logged.
            loadURL(url)
        } else if (url.isNotEmpty()) {
            // Log invalid URL
            TorbeTiaLog.log("Invalid URL provided to SubscriptionManagerWidgetView", TorbeTiaLog.Level.ERROR, mapOf(
                "url" to url,
                "evt_id" to "SMW_020"
            ))
        }
    }

    /**
     * Silences the lint warning about enabling JavaScript, which is turned on below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Configure WebView settings
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        
        // Set transparent background
        webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        
        // Append the SDK identifier to the user agent
        try {
            // The SDK tag is appended to the device's default string, so for example "Mozilla/5.0
            // …" becomes "Mozilla/5.0 … TorbeTiaIrisSDK-0.10.2".
            val originalUserAgent = webView.settings.userAgentString
            val customUserAgent = "$originalUserAgent TorbeTiaIrisSDK-0.10.2"
            webView.settings.userAgentString = customUserAgent
            
            TorbeTiaLog.log("SubscriptionManagerWidgetView user agent set", attrs = mapOf(
                "userAgent" to webView.settings.userAgentString,
                "evt_id" to "SMW_030"
            ))
        } catch (e: Exception) {
            // If setting the user agent throws, the WebView keeps its default string and setup
            // continues.
            TorbeTiaLog.log("Failed to set user agent in SubscriptionManagerWidgetView", TorbeTiaLog.Level.ERROR, mapOf(
                "error" to (e.message ?: ""),
                "evt_id" to "SMW_040"
            ))
        }
        
        // WebViewClient for custom scheme handling
        webView.webViewClient = object : WebViewClient() {
            // The String overload is the one WebView calls below API 24; it applies the same
            // scheme rule as the request overload.
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, urlString: String?): Boolean {
                // Ignore non-HTTP(S) schemes
                if (urlString == null) return false
                
                val uri = Uri.parse(urlString)
                // A URL with no scheme returns false, which leaves loading to the WebView.
                val scheme = uri.scheme?.lowercase() ?: return false
                
                // For example "tel:123" has the scheme "tel", so it is logged and swallowed, and
                // no external app is opened; "HTTPS" passes because the scheme was lowercased.
                if (scheme != "http" && scheme != "https") {
                    TorbeTiaLog.log("Ignoring custom scheme URL in SubscriptionManagerWidgetView", TorbeTiaLog.Level.WARN, mapOf(
                        "url" to urlString,
                        "evt_id" to "SMW_052"
                    ))
                    return true // true = handled, stop loading this URL
                }
                
                // Allow normal HTTP/HTTPS loading
                return false
            }
            
            // Same rule as the String overload; SMW_051 versus SMW_052 in the log shows which
            // overload handled the URL.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Modern API (API 24+)
                val url = request?.url ?: return false
                val scheme = url.scheme?.lowercase() ?: return false
                
                if (scheme != "http" && scheme != "https") {
                    TorbeTiaLog.log("Ignoring custom scheme URL in SubscriptionManagerWidgetView", TorbeTiaLog.Level.WARN, mapOf(
                        "url" to url.toString(),
                        "evt_id" to "SMW_051"
                    ))
                    return true // true = handled, stop loading this URL
                }
                
                // Allow normal HTTP/HTTPS loading
                return false
            }
        }
        
            TorbeTiaLog.log("SubscriptionManagerWidgetView WebView setup completed", attrs = mapOf(
                "evt_id" to "SMW_060"
            ))
    }

    /**
     * Load a URL in the WebView
     */
    fun loadURL(url: String) {
        // The check is repeated here because callers can reach this method directly, not only from
        // init.
        if (isValidURL(url)) {
            TorbeTiaLog.log("Loading URL in SubscriptionManagerWidgetView", attrs = mapOf(
                "url" to url,
                "evt_id" to "SMW_070"
            ))
            webView.loadUrl(url)
        } else {
            TorbeTiaLog.log("Invalid URL provided to loadURL", TorbeTiaLog.Level.ERROR, mapOf(
                "url" to url,
                "evt_id" to "SMW_080"
            ))
        }
    }

    /**
     * Reload the current page
     */
    fun reload() {
        TorbeTiaLog.log("Reloading SubscriptionManagerWidgetView", attrs = mapOf(
            "evt_id" to "SMW_090"
        ))
        webView.reload()
    }

    /**
     * Get the current URL
     */
    fun getCurrentURL(): String? {
        // May be null before the first page load.
        return webView.url
    }

    override fun onDetachedFromWindow() {
        // super is called first; the WebView cleanup then runs in the try block so a failure does
        // not leave the override half done.
        super.onDetachedFromWindow()
        // Clean up WebView
        try {
            webView.apply {
                stopLoading()
                loadUrl("about:blank")
                clearHistory()
                clearCache(true)
                webViewClient = WebViewClient()
                webChromeClient = WebChromeClient()
                removeAllViews()
                (parent as? ViewGroup)?.removeView(this)
                post {
                    runCatching { destroy() }
                }
            }
            TorbeTiaLog.log("SubscriptionManagerWidgetView cleaned up", attrs = mapOf(
                "evt_id" to "SMW_100"
            ))
        } catch (e: Exception) {
            // Cleanup errors are only logged; the detach itself has already completed through
            // super.
            TorbeTiaLog.log("Error cleaning up SubscriptionManagerWidgetView", TorbeTiaLog.Level.ERROR, mapOf(
                "error" to (e.message ?: ""),
                "evt_id" to "SMW_110"
            ))
        }
    }

}
