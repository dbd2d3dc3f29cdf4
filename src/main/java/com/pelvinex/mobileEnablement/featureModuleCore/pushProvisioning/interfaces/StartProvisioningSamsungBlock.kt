/*
 * Builds a provisioning-not-allowed error and decodes three string keys. It logs an analytics
 * event with those keys, the error's description and code, and the current card brand, then passes
 * the error to the implementation's listener as a provisioning failure. The counters and keys live
 * in the companion object, so every instance shares them, and whether invoke throws depends on how
 * earlier calls moved them. decode mixes two-char blocks over sixteen rounds through methods that
 * are resolved reflectively and cached, then writes each block back into an output array.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.analytics.EventLogger
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.DecodeCursor
import com.pelvinex.mobileEnablement.pushProvisioning.errors.VPErrorFactory
import java.lang.reflect.Method

/**
 * Suspended body of [VisaVCEHPushProvisioningInterfaceImpl.startProvisioningSamsung]:
 * logs a "provisioning not allowed" error and reports it to the listener.
 */
internal class StartProvisioningSamsungBlock(
    private val impl: VisaVCEHPushProvisioningInterfaceImpl
) {
    suspend operator fun invoke() {
        // The same error object supplies the description and code for logging and is then passed
        // to the listener, so the event and the callback describe one failure.
        val samsungApiError = VPErrorFactory.createError(VPErrorType.ProvisioningNotAllowed)

        // decode returns its result through a one-element array: it fills slot 0 with a String,
        // which is cast and interned here, and the same pattern repeats for the description and
        // code keys.
        val eventLabelOut = arrayOfNulls<Any>(1)
        decode("", Gravity.getAbsoluteGravity(0, 0) + 21, eventLabelOut)
        val eventLabel = (eventLabelOut[0] as String).intern()
        val descriptionKeyOut = arrayOfNulls<Any>(1)
        decode("", 10 - View.combineMeasuredStates(0, 0), descriptionKeyOut)
        val descriptionKey = (descriptionKeyOut[0] as String).intern()
        val description = samsungApiError.type.description
        val codeKeyOut = arrayOfNulls<Any>(1)
        decode("", 9 - (ViewConfiguration.getScrollDefaultDelay() shr 16), codeKeyOut)
        val codeKey = (codeKeyOut[0] as String).intern()
        val code = samsungApiError.type.code

        // Brand falls back to an empty string when the session has no card information or that
        // information has no brand, so logEvent always receives a non-null value.
        val information = WalletSessionState.cardInformation
        val brandName: String
        if (information != null) {
            val cardBrand = information.cardBrand
            if (cardBrand != null) {
                // On the first call flowState is 1, so branchTick is 106, flowSeed becomes 106 and
                // the even tick skips the throw; an odd tick would throw before brandName is
                // assigned.
                val branchTick = flowState + 105
                flowSeed = branchTick % 128
                if (branchTick % 2 != 0) {
                    cardBrand.name
                    throw NullPointerException()
                }
                brandName = cardBrand.name
            } else {
                brandName = ""
            }
        } else {
            brandName = ""
        }

        // Logging happens before the listener callback, so the event is recorded even if the
        // listener throws.
        EventLogger.logEvent(eventLabel, descriptionKey, description, codeKey, code, brandName)
        impl.listener.cardProvisioningFailure(impl, samsungApiError)

        // Continuing the first-call trace through the brand branch, flowSeed 106 gives 129,
        // flowState returns to 1 and the odd tick skips the throw; only an even tick throws here,
        // after the listener has already been called.
        val exitTick = flowSeed + 23
        flowState = exitTick % 128
        if (exitTick % 2 == 0) {
            throw NullPointerException()
        }
    }

    private companion object {
        // Opaque branch counters
        private var decodeSeed: Int = 0
        private var decodeState: Int = 1
        private var flowSeed: Int = 0
        private var flowState: Int = 1

        /**
         * The round keys are XORed with a long constant and narrowed to a char before being added
         * to the shifted value, while the mix keys go straight to the resolved method as its
         * fourth argument.
         */
        private var secondRoundKey: Char = '\u5589'
        private var firstRoundKey: Char = '\u7922'
        private var firstMixKey: Char = '\u87ac'
        private var secondMixKey: Char = '\u648f'

        /**
         * Decodes [encoded] two chars at a time through reflectively resolved mixing
         * functions and stores the first [length] chars as a String in out[0].
         */
        private fun decode(encoded: String?, length: Int, out: Array<Any?>) {
            // The entry counters advance first; decodeState changes further only when encoded is
            // non-null and once for each block in the loop.
            val entryTick = decodeState + 79
            var step = entryTick % 128
            decodeSeed = step
            var source: CharArray? = null
            if (encoded != null) {
                step += 97
                decodeState = step % 128
                source = encoded.toCharArray()
                decodeSeed = (decodeState + 51) % 128
            }
            val cursor = DecodeCursor()
            // source is asserted non-null here, so a null encoded throws a NullPointerException at
            // this point instead of producing output.
            val result = CharArray(source!!.size)
            cursor.position = 0
            val block = CharArray(2)
            // Each pass reads two chars, so the source length is expected to be even; an odd
            // length would read one index past the end.
            while (cursor.position < source.size) {
                decodeState = (decodeSeed + 107) % 128
                block[0] = source[cursor.position]
                block[1] = source[cursor.position + 1]
                var sum = 58224
                // Each round first updates the second char from the first, then updates the first
                // from the new second, and sum drops by a fixed step after every round.
                for (round in 0 until 16) {
                    val second = block[1]
                    val first = block[0]
                    val mixedFirst = (first.code + sum) xor
                        ((first.code shl 4) + (firstRoundKey.code.toLong() xor 0x291c7b603951e730L).toInt().toChar().code)
                    val updatedSecond = try {
                        // The method is looked up by id and resolved only on a cache miss; it
                        // takes four ints and its result is cast to Char.
                        var method = MethodResolver.getCached(-742424349)
                        if (method == null) {
                            val complexToFloat = TypedValue.complexToFloat(0)
                            method = MethodResolver.resolve(
                                (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1).toChar(),
                                (ViewConfiguration.getPressedStateDuration() shr 16) + 50,
                                TextUtils.indexOf("", '0', 0, 0) + 1, -1978645501, false, "",
                                arrayOf<Class<*>>(Int::class.java, Int::class.java, Int::class.java, Int::class.java)
                            )
                        }
                        (method as Method).invoke(null, second.code, mixedFirst, first.code ushr 5, firstMixKey.code) as Char
                    } catch (e: Throwable) {
                        // Reflection wraps exceptions thrown by the target method, so the
                        // underlying cause is rethrown when there is one.
                        throw e.cause ?: e
                    }
                    block[1] = updatedSecond
                    val currentFirst = block[0]
                    val mixedSecond = (updatedSecond.code + sum) xor
                        ((updatedSecond.code shl 4) + (secondRoundKey.code.toLong() xor 0x291c7b603951e730L).toInt().toChar().code)
                    val updatedFirst = try {
                        var method = MethodResolver.getCached(-742424349)
                        if (method == null) {
                            method = MethodResolver.resolve(
                                (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar(),
                                (ViewConfiguration.getKeyRepeatDelay() shr 16) + 50,
                                ViewConfiguration.getPressedStateDuration() shr 16, -1978645501, false, "",
                                arrayOf<Class<*>>(Int::class.java, Int::class.java, Int::class.java, Int::class.java)
                            )
                        }
                        (method as Method).invoke(null, currentFirst.code, mixedSecond, updatedSecond.code ushr 5, secondMixKey.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    block[0] = updatedFirst
                    sum -= 40503
                }
                // Only the block as it stands after all sixteen rounds is written, at the same
                // positions it was read from.
                result[cursor.position] = block[0]
                result[cursor.position + 1] = block[1]
                // Advances the cursor to the next block
                try {
                    var method = MethodResolver.getCached(1814259842)
                    if (method == null) {
                        val uptimeMillis = SystemClock.uptimeMillis()
                        method = MethodResolver.resolve(
                            (1 - (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1)).toChar(),
                            50 - ((Process.getThreadPriority(0) + 20) shr 6),
                            KeyEvent.keyCodeFromString(""), 898411618, false, "",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                    }
                    (method as Method).invoke(null, cursor, cursor)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // The output is cut to length, which must not exceed the size of the result array, or
            // the String constructor throws.
            out[0] = String(result, 0, length)
        }
    }
}
