/*
 * Runs the extractHtml script on the main WebView, ignoring any exception, then cleans that
 * WebView up.
 */
package io.torbetia.scribeupsdk.ui.merchant

import io.torbetia.scribeupsdk.data.jsi.JsInjectScripts

internal fun handleFinalFailureCleanup(fragment: MerchantLoginFragment) {
    try { fragment.binding.webView.evaluateJavascript(JsInjectScripts.extractHtml, null) } catch (_: Exception) {}
    fragment.cleanupWebView(fragment.binding.webView)
}
