/*
 * Watches for the popup WebView closing itself through window.close() and has the fragment dismiss
 * the popup.
 */
package io.torbetia.scribeupsdk.ui.merchant

import android.webkit.WebChromeClient
import android.webkit.WebView
import io.torbetia.scribeupsdk.util.TorbeTiaLog

internal class OauthPopupChromeClient(
    private val popupView: WebView,
    private val fragment: MerchantLoginFragment
) : WebChromeClient() {
    override fun onCloseWindow(window: WebView) {
        // Other windows closing are ignored; only popupView leads to dismissal.
        if (window == popupView) {
            TorbeTiaLog.log("OAuth popup closed via window.close(); re‑evaluating login state.", attrs = mapOf("evt_id" to "IXX_210"), jobId = fragment.data?.jobId)
            fragment.dismissOAuthPopup(true)
        }
    }
}
