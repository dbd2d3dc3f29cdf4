/*
 * Sends one confirmation request to the provisioning service and reacts to its result: on success
 * it calls the owner's onSuccess, and on failure it passes an argument array to trackEvent.
 * confirmProvisioning picks the request shape. A non-null tokenRefId wins and sends the token
 * reference; otherwise a non-null error is sent as a ProvisioningError. When both are null nothing
 * is sent. The companion keeps a character table and two counters shared by every instance, and
 * decodeChars reads and updates them to build fallback text when the token branch has no error
 * string.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import android.graphics.ImageFormat
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.DecodeState2
import com.pelvinex.mobileEnablement.pushProvisioningService.model.PushProvisioningModels
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult
import com.pelvinex.mobileFoundation.dataProvider.getStatusCode
import java.lang.reflect.Method

// Sends the provisioning confirmation (token reference or error) and reports failed requests.
internal class ProvisioningConfirmation(
    private val tokenRefId: String?,
    private val owner: VisaVCEHPushProvisioningInterfaceImpl,
    private val eventType: PushProvisioningModels.EventType,
    private val encPayload: String?,
    private val error: String?
) {

    /**
     * This state is static, so every instance and every decodeChars call reads and writes the same
     * values; nothing in the shown code synchronizes access to it.
     */
    companion object {

        /**
         * Starts at 1 and is later reassigned from lastState modulo 128, which keeps it in 0..127
         * after its first update.
         */
        private var stateCounter = 1

        /**
         * Each reassignment takes a sum modulo 128, so it also stays in 0..127.
         */
        private var lastState = 0

        /**
         * Only read here, never reassigned: decodeChars builds a decoded copy in a local variable
         * and leaves this table as it is.
         */
        private var encodedChars: CharArray? = charArrayOf()

        // Failures of reflective calls are rethrown as their underlying cause.
        private inline fun <T> unwrapping(block: () -> T): T =
            try {
                // Method.invoke wraps anything the target throws in an InvocationTargetException,
                // so unwrapping it lets callers see the original exception.
                block()
            } catch (t: Throwable) {
                // A throwable with no cause is rethrown unchanged.
                throw t.cause ?: t
            }

        // Decodes a string from the shared character table; the result is stored in out[0].
        private fun decodeChars(
            flip: Boolean,
            params: IntArray,
            input: String?,
            out: Array<Any?>
        ) {
            // With the initial stateCounter of 1, step is 96, lastState becomes 96, and the even
            // step passes this check.
            var step = stateCounter + 95
            lastState = step % 128
            if (step % 2 != 0) {
                throw NullPointerException()
            }
            var chars: CharArray

            // These bytes pick, per position, which reflective transform is applied in the pass
            // below; a byte equal to 1 selects one method and any other value selects another.
            val bytes = input?.toByteArray(charset(""))
            val fromB = DecodeState2()
            // The params layout is [start index into the table, output length, amount subtracted
            // from each char, left-rotation amount].
            val startIndex = params[0]
            val length = params[1]
            val offset = params[2]
            val rotateAmount = params[3]
            // Every table character is mapped through a one-int reflective method into a fresh
            // array, and only that copy is used for the rest of this call.
            var table = encodedChars
            if (table != null) {
                step = stateCounter + 59
                lastState = step % 128
                val size = table.size
                val decoded = CharArray(size)
                var i = 0
                while (i < size) {
                    step = stateCounter + 99
                    lastState = step % 128
                    if (step % 2 != 0) {
                        val encoded = table[i]
                        val value = unwrapping {
                            // The method is looked up by its numeric key in MethodResolver's cache
                            // and loaded on a miss; its parameter type list is a single int.
                            val method = MethodResolver.cached(-1634038606) ?: run {
                                val sign = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                                MethodResolver.load(
                                    View.resolveSize(0, 0).toChar(),
                                    (if (sign > 0.0) 1 else if (sign == 0.0) 0 else -1) + 50,
                                    ViewConfiguration.getScrollDefaultDelay() shr 16,
                                    -952809390, false, "",
                                    arrayOf<Class<*>>(Int::class.javaPrimitiveType!!)
                                )
                            }
                            (method as Method).invoke(null, encoded.code) as Char
                        }
                        decoded[i] = value
                        i %= 0
                        continue
                    }
                    val encoded = table[i]
                    val value = unwrapping {
                        val method = MethodResolver.cached(-1634038606) ?: MethodResolver.load(
                            ExpandableListView.getPackedPositionGroup(0L).toChar(),
                            KeyEvent.getDeadChar(0, 0) + 50,
                            -1 - ImageFormat.getBitsPerPixel(0),
                            -952809390, false, "",
                            arrayOf<Class<*>>(Int::class.javaPrimitiveType!!)
                        )
                        (method as Method).invoke(null, encoded.code) as Char
                    }
                    decoded[i] = value
                    i++
                }
                // This carries lastState back into stateCounter, so the next call starts from a
                // different counter value.
                step = lastState + 119
                stateCounter = step % 128
                table = decoded
            }
            // The working buffer is the slice of length chars starting at startIndex in the
            // decoded table.
            chars = CharArray(length)
            System.arraycopy(table, startIndex, chars, 0, length)
            if (bytes != null) {
                val buf = CharArray(length)
                fromB.position = 0
                var prev = '\u0000'
                while (fromB.position < length) {
                    if (bytes[fromB.position].toInt() == 1) {
                        step = stateCounter + 5
                        lastState = step % 128
                        if (step % 2 != 0) {
                            val index = fromB.position
                            val current = chars[fromB.position]
                            val value = unwrapping {
                                // This path and the one below both take two ints, the current char
                                // code and prev, and are found under the same cache key.
                                val method = MethodResolver.cached(-1373708814) ?: MethodResolver.load(
                                    (ViewConfiguration.getKeyRepeatTimeout() shr 16).toChar(),
                                    50 - View.combineMeasuredStates(0, 0),
                                    ViewConfiguration.getLongPressTimeout() shr 16,
                                    -139388654, false, "",
                                    arrayOf<Class<*>>(Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!)
                                )
                                (method as Method).invoke(null, current.code, prev.code) as Char
                            }
                            buf[index] = value
                            throw NullPointerException()
                        }
                        val index = fromB.position
                        val current = chars[fromB.position]
                        val value = unwrapping {
                            val method = MethodResolver.cached(-1373708814) ?: run {
                                val timeout = ViewConfiguration.getGlobalActionKeyTimeout()
                                MethodResolver.load(
                                    TextUtils.getOffsetBefore("", 0).toChar(),
                                    50 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                                    (if (timeout < 0L) -1 else if (timeout == 0L) 0 else 1) - 1,
                                    -139388654, false, "",
                                    arrayOf<Class<*>>(Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!)
                                )
                            }
                            (method as Method).invoke(null, current.code, prev.code) as Char
                        }
                        buf[index] = value
                    } else {
                        val index = fromB.position
                        val current = chars[fromB.position]
                        val value = unwrapping {
                            // Positions whose byte is not 1 use a different two-int method, looked
                            // up under its own key.
                            val method = MethodResolver.cached(-2118661386) ?: MethodResolver.load(
                                (ViewConfiguration.getScrollBarFadeDuration() shr 16).toChar(),
                                TextUtils.indexOf("", '0', 0, 0) + 51,
                                TextUtils.indexOf("", "", 0, 0),
                                -669512170, false, "",
                                arrayOf<Class<*>>(Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!)
                            )
                            (method as Method).invoke(null, current.code, prev.code) as Char
                        }
                        buf[index] = value
                    }
                    // prev takes the value just written, so each output position depends on every
                    // earlier one.
                    prev = buf[fromB.position]
                    // The return value is discarded. The loop has no other increment, so it only
                    // advances if this call, given fromB twice, changes fromB.position.
                    unwrapping {
                        val method = MethodResolver.cached(1208039797) ?: MethodResolver.load(
                            (ViewConfiguration.getLongPressTimeout() shr 16).toChar(),
                            50 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
                            KeyEvent.getMaxKeyCode() shr 16,
                            296680853, false, "",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                        (method as Method).invoke(null, fromB, fromB)
                    }
                }
                chars = buf
            }
            // Rotates left by rotateAmount, which needs rotateAmount ≤ length: with "abcde" and 2,
            // buf[0..2) goes to the tail and buf[2..5) to the front, giving "cdeab".
            if (rotateAmount > 0) {
                val buf = CharArray(length)
                System.arraycopy(chars, 0, buf, 0, length)
                System.arraycopy(buf, 0, chars, length - rotateAmount, rotateAmount)
                System.arraycopy(buf, rotateAmount, chars, 0, length - rotateAmount)
            }
            // Reverses the buffer, so "abc" becomes "cba".
            if (flip) {
                val buf = CharArray(length)
                fromB.position = 0
                stateCounter = (lastState + 23) % 128
                while (fromB.position < length) {
                    buf[fromB.position] = chars[length - fromB.position - 1]
                    fromB.position = fromB.position + 1
                }
                chars = buf
            }
            // Subtracts the offset from each char code, so 'd' with offset 3 becomes 'a'.
            if (offset > 0) {
                lastState = (stateCounter + 79) % 128
                fromB.position = 0
                while (fromB.position < length) {
                    chars[fromB.position] = (chars[fromB.position].code - params[2]).toChar()
                    fromB.position = fromB.position + 1
                }
            }
            // The result is returned through out[0] rather than a return value, and callers read
            // and cast it from there.
            out[0] = String(chars)
        }
    }

    /**
     * Suspends while the single send completes; at most one request is made per call.
     */
    suspend fun confirmProvisioning() {
        if (tokenRefId != null) {
            // In this branch the request carries tokenRefId and encPayload and leaves the error
            // field unset.
            val result = owner.provisioningService.send(
                PushProvisioningModels.ConfirmationRequest(
                    tokenRefId = tokenRefId,
                    eventType = eventType.name,
                    clientDevId = owner.clientIdentity.clientDeviceId(),
                    encPayload = encPayload
                )
            )
            // The cast fails with ClassCastException if the success payload is not a
            // ConfirmationResponse.
            if (result is NetworkResult.Success) {
                val response = result.result as PushProvisioningModels.ConfirmationResponse
                VisaVCEHPushProvisioningInterfaceImpl.onSuccess(owner)
            }
            // A result that is neither Success nor Failure triggers neither callback.
            if (result is NetworkResult.Failure) {
                // A null error falls back to decoded text. The message and payload each run
                // decodeChars separately, so the shared counters advance twice.
                val message = error ?: run {
                    val out = arrayOfNulls<Any>(1)
                    decodeChars(false, intArrayOf(), "", out)
                    (out[0] as String).intern()
                }
                // The failure's error is turned into a numeric status code and passed on as a
                // string.
                val code = getStatusCode(result.error).toString()
                val payload = error ?: run {
                    val out = arrayOfNulls<Any>(1)
                    decodeChars(false, intArrayOf(), "", out)
                    (out[0] as String).intern()
                }
                // trackEvent receives these in the order owner, message, status code, payload.
                val args = arrayOf<Any?>(owner, message, code, payload)
                // The other integer arguments come from the process uid, twice, and from runtime
                // total memory and elapsed realtime, each narrowed to Int by toInt().
                val myUid = Process.myUid()
                val myUid1 = Process.myUid()
                VisaVCEHPushProvisioningInterfaceImpl.trackEvent(
                    -1456409378, myUid, 1456409382,
                    Runtime.getRuntime().totalMemory().toInt(), SystemClock.elapsedRealtime().toInt(), myUid1, args
                )
            }
        } else if (error != null) {
            // Reached only when tokenRefId is null: the request has no token reference, and the
            // non-null error is wrapped in a ProvisioningError.
            val result =
                owner.provisioningService.send(
                    PushProvisioningModels.ConfirmationRequest(
                        eventType = eventType.name,
                        clientDevId = owner.clientIdentity.clientDeviceId(),
                        encPayload = encPayload,
                        error = PushProvisioningModels.ProvisioningError(error)
                    )
                )
            if (result is NetworkResult.Success) {
                val response = result.result as PushProvisioningModels.ConfirmationResponse
                VisaVCEHPushProvisioningInterfaceImpl.onSuccess(owner)
            }
            // Here error is known to be non-null, so it serves as both message and payload with no
            // fallback decoding.
            if (result is NetworkResult.Failure) {
                val args = arrayOf<Any?>(owner, error, getStatusCode(result.error).toString(), error)
                val myUid = Process.myUid()
                val myUid1 = Process.myUid()
                VisaVCEHPushProvisioningInterfaceImpl.trackEvent(
                    -1456409378, myUid, 1456409382,
                    Runtime.getRuntime().totalMemory().toInt(), SystemClock.elapsedRealtime().toInt(), myUid1, args
                )
            }
        }
    }
}
