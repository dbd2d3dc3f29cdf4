/*
 * Suspends until the WebView returns the page's outerHTML, which HtmlSnapshotCallback decodes and
 * resumes with, or null.
 */
package io.torbetia.scribeupsdk.ui.merchant

import android.webkit.WebView
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal suspend fun captureHtmlSnapshot(view: WebView, fragment: MerchantLoginFragment): String? = suspendCancellableCoroutine { cont ->
    try {
        view.evaluateJavascript("document.documentElement.outerHTML.toString()", HtmlSnapshotCallback(fragment, cont))
    } catch (_: Exception) {
        // When evaluateJavascript throws, no callback will arrive, so resuming with null here
        // keeps the caller from staying suspended until cancelled.
        TorbeTiaLog.log("Failed to capture HTML content - JavaScript evaluation returned nil", TorbeTiaLog.Level.WARN, mapOf("evt_id" to "MLC_110"), fragment.data?.jobId)
        cont.resume(null)
    }
}
