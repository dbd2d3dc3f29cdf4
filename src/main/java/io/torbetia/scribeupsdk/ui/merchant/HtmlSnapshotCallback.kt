package io.torbetia.scribeupsdk.ui.merchant

import android.webkit.ValueCallback
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONTokener
import kotlin.coroutines.resume

internal class HtmlSnapshotCallback(
    private val fragment: MerchantLoginFragment,
    private val cont: CancellableContinuation<String?>
) : ValueCallback<String?> {
    override fun onReceiveValue(value: String?) {
        if (value == null) TorbeTiaLog.log("Failed to capture HTML content - JavaScript evaluation returned nil", TorbeTiaLog.Level.WARN, mapOf("evt_id" to "MLC_110"), fragment.data?.jobId)
        // evaluateJavascript returns the string JSON-encoded: decoding it removes the quotes and
        // the escapes. A null value resumes with null.
        cont.resume(value?.let { JSONTokener(it).nextValue() as? String })
    }
}
