package sdk.pendo.io.views

import android.view.View
import android.view.ViewGroup
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object ChildIndexHelper {
    /** Waits, when the view is attached but not yet laid out, for its next turn on the main thread. */
    suspend fun awaitView(view: View) {
        if (view.isLaidOut || !view.isAttachedToWindow) return
        suspendCancellableCoroutine { continuation -> view.post { continuation.resume(Unit) } }
    }

    fun childIndexRange(viewGroup: ViewGroup): Iterable<Int> = 0 until viewGroup.childCount
}
