/*
 * Stands in for a React Native Promise in tests. Resolve and reject record the outcome in public
 * fields, and print it when a label is given. Every reject overload funnels into the four-argument
 * form. A test passes the promise to the code under test, then calls await, which pumps the
 * Robolectric main looper until a settle path sets settled.
 */
package example

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** A JavaScript Promise as the host sees it: keeps what it is settled with and can print it. */
class RecordingPromise(private val label: String? = null) : Promise {
  /**
   * Nothing blocks a second settle: a later call overwrites these fields, and a resolve keeps
   * earlier reject fields.
   */
  var resolved: Any? = null
  var rejectCode: String? = null
  var rejectMessage: String? = null
  var settled = false

  /** Runs the main looper until the Promise is settled (at most ten seconds). */
  fun await(): RecordingPromise = apply {
    val end = System.currentTimeMillis() + 10_000
    // On timeout the loop simply ends and await still returns, so callers must check settled
    // themselves.
    while (!settled && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      if (!settled) Thread.sleep(10)
    }
  }

  override fun resolve(value: Any?) {
    settled = true
    // A ReadableArray is stored as a plain list so tests can compare it with ordinary collections.
    resolved = if (value is ReadableArray) value.toArrayList() else value
    label?.let { println("$it resolved: $resolved") }
  }

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    settled = true
    rejectCode = code
    // With no message, the throwable's message is kept instead.
    rejectMessage = message ?: throwable?.message
    label?.let { println("$it rejected: $code: $rejectMessage") }
  }

  override fun reject(code: String?, message: String?) = reject(code, message, null, null)
  override fun reject(code: String?, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String?, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String?, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  override fun reject(message: String) = reject(null, message, null, null)
}
