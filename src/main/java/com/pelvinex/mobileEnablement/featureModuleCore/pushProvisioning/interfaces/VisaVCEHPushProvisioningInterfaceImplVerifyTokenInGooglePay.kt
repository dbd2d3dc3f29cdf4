/*
 * Reports that token verification is not permitted. verifyToken builds a VerificationNotAllowed
 * error and logs an analytics event whose name, action and code label come from the private string
 * decoder invoke. It then passes the error to the verify-wallet listener held by the wrapped impl.
 * The decoder turns a shared char array into a string through these steps: a reflective call per
 * character, an optional mixing pass keyed by a pattern's bytes, a rotation, an optional reversal
 * and a subtraction shift. Both paths update static counters in the companion object, so every
 * instance shares them.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import android.graphics.Color
import android.media.AudioTrack
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration

import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.VPError
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningInterface
import com.pelvinex.mobileEnablement.pushProvisioning.analytics.EventLogger
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.DecodeState2
import com.pelvinex.mobileEnablement.pushProvisioning.errors.VPErrorFactory

import java.lang.reflect.Method

/**
 * Reports a "verification not allowed" error for a token in Google Pay.
 */
internal class VisaVCEHPushProvisioningInterfaceImplVerifyTokenInGooglePay(private val impl: VisaVCEHPushProvisioningInterfaceImpl) {
    /**
     * Everything here is static, so all instances of the class read and write the same counters
     * and source array.
     */
    companion object {
        // Branch counters of the string decoder
        private var decodeCounter = 0
        private var decodeSeed = 1

        // Branch counters of the verification flow
        private var flowSeed = 1
        private var flowCounter = 0

        /**
         * Source characters for the decoder; each call maps them into a new local array and leaves
         * this field unchanged.
         */
        private var encodedChars: CharArray? = charArrayOf()

        /**
         * Decodes an obfuscated string from [encodedChars] and stores it in out[0].
         */
        private fun invoke(reverse: Boolean, params: IntArray, pattern: String?, out: Array<Any?>) {
            decodeCounter = (decodeSeed + 35) % 128
            // A null pattern leaves bytes null, which skips the mixing pass below.
            val bytes = (pattern as java.lang.String?)?.getBytes("")
            val state = DecodeState2()
            // Layout of params: [0] is the start offset in the mapped source, [1] the number of
            // characters produced, [2] the amount subtracted from each character, [3] the
            // left-rotation count.
            val offset = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var source = encodedChars
            if (source != null) {
                decodeSeed = (decodeCounter + 75) % 128
                val decoded = CharArray(source.size)
                for (position in source.indices) {
                    val value = try {
                        // Each character is passed through a static method looked up in the
                        // MethodResolver cache by key; on a cache miss it is resolved and then
                        // invoked with the character's code.
                        var method = MethodResolver.getCached(-1634038606)
                        if (method == null) {
                            val elapsed = SystemClock.elapsedRealtimeNanos()
                            method = MethodResolver.resolve(
                                ((if (elapsed < 0L) -1 else if (elapsed == 0L) 0 else 1) - 1).toChar(),
                                49 - KeyEvent.getModifierMetaStateMask().toByte(),
                                TypedValue.complexToFloat(0).let { if (it > 0.0f) 1 else if (it == 0.0f) 0 else -1 },
                                -952809390, false, "", arrayOf<Class<*>>(Int::class.java)
                            )
                        }
                        (method as Method).invoke(null, source[position].code) as Char
                    } catch (e: Throwable) {
                        // Method.invoke wraps a target's failure in an InvocationTargetException,
                        // so rethrowing the cause surfaces the target's own exception; other
                        // failures are rethrown as they are.
                        throw e.cause ?: e
                    }
                    decoded[position] = value
                }
                source = decoded
            }
            var chars = CharArray(length)
            // Only the window from offset to offset plus length is kept; characters outside it are
            // dropped.
            System.arraycopy(source, offset, chars, 0, length)
            if (bytes != null) {
                val mixed = CharArray(length)
                state.index = 0
                var previous = '\u0000'
                // Each output character depends on the current input character and the previous
                // output character, so the pass chains from left to right; a pattern byte of 1
                // selects one method, and any other value selects the second.
                while (state.index < length) {
                    val position = state.index
                    val current = chars[state.index]
                    if (bytes[state.index].toInt() == 1) {
                        mixed[position] = try {
                            var method = MethodResolver.getCached(-1373708814)
                            if (method == null) {
                                val maxVolume = AudioTrack.getMaxVolume()
                                method = MethodResolver.resolve(
                                    ((if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) - 1).toChar(),
                                    50 - (ViewConfiguration.getKeyRepeatDelay() shr 16),
                                    TextUtils.indexOf("", "", 0),
                                    -139388654, false, "", arrayOf<Class<*>>(Int::class.java, Int::class.java)
                                )
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    } else {
                        mixed[position] = try {
                            var method = MethodResolver.getCached(-2118661386)
                            if (method == null) {
                                val maxVolume = AudioTrack.getMaxVolume()
                                method = MethodResolver.resolve(
                                    (1 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)).toChar(),
                                    Color.blue(0) + 50,
                                    TextUtils.getTrimmedLength(""),
                                    -669512170, false, "", arrayOf<Class<*>>(Int::class.java, Int::class.java)
                                )
                            }
                            (method as Method).invoke(null, current.code, previous.code) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                    }
                    // The chain uses the already-mixed character, not the original input, as the
                    // next step's previous value.
                    previous = mixed[state.index]
                    // Advances the decoder state
                    try {
                        var method = MethodResolver.getCached(1208039797)
                        if (method == null) {
                            method = MethodResolver.resolve(
                                TextUtils.getOffsetAfter("", 0).toChar(),
                                Color.blue(0) + 50,
                                View.getDefaultSize(0, 0),
                                296680853, false, "", arrayOf<Class<*>>(Any::class.java, Any::class.java)
                            )
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                chars = mixed
            }
            // Rotates left by rotation places; for example, "abcde" with length 5 and rotation 2
            // gives split 3, so "ab" moves to positions 3 and 4 and "cde" to positions 0 to 2,
            // giving "cdeab".
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }
            // Reversal runs after the rotation, so the two steps do not commute; "cdeab" becomes
            // "baedc".
            if (reverse) {
                decodeCounter = (decodeSeed + 7) % 128
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    reversed[state.index] = chars[length - state.index - 1]
                    state.index++
                }
                chars = reversed
            }
            if (shift > 0) {
                state.index = 0
                while (state.index < length) {
                    // Char minus Int yields a Char, so each character's code is lowered by
                    // params[2].
                    chars[state.index] = chars[state.index] - params[2]
                    state.index++
                    decodeSeed = (decodeCounter + 105) % 128
                }
            }
            // The result is returned through the first slot of the caller's array rather than as a
            // return value.
            out[0] = String(chars)
        }
    }

    /**
     * Logs the verification-not-allowed error and reports it to the verify wallet listener.
     */
    fun verifyToken(): Unit? {
        // The error carries its own type, whose description and code are logged below and which is
        // passed unchanged to the listener.
        val error: VPError = VPErrorFactory.createError(VPErrorType.VerificationNotAllowed)
        val eventNameOut = arrayOfNulls<Any>(1)
        // Each of the three decoder calls fills a fresh one-slot array; the value is read back
        // from slot 0 and interned.
        invoke(true, intArrayOf(), "", eventNameOut)
        val eventName = (eventNameOut[0] as String).intern()
        val eventActionOut = arrayOfNulls<Any>(1)
        invoke(true, intArrayOf(), "", eventActionOut)
        val eventAction = (eventActionOut[0] as String).intern()
        val description = error.type.description
        val codeLabelOut = arrayOfNulls<Any>(1)
        invoke(true, intArrayOf(), "", codeLabelOut)
        val codeLabel = (codeLabelOut[0] as String).intern()
        val code = error.type.code
        // The card brand comes from the shared session state; with no card information or no brand
        // it becomes an empty string, so the logger never receives null.
        val information = WalletSessionState.cardInformation
        var cardBrand: String? = null
        if (information != null) {
            flowSeed = (flowCounter + 9) % 128
            cardBrand = information.cardBrand?.name
        }
        if (cardBrand == null) {
            flowCounter = (flowSeed + 63) % 128
            cardBrand = ""
        }
        EventLogger.logEvent(eventName, eventAction, description, codeLabel, code, cardBrand)
        // The listener is read from the wrapped impl through a static accessor and may be absent.
        val verifyWalletListener = VisaVCEHPushProvisioningInterfaceImpl.getVerifyWalletListener(impl)
        if (verifyWalletListener != null) {
            val step = flowCounter + 61
            flowSeed = step % 128
            verifyWalletListener.verifyWalletFailure(impl as VisaPushProvisioningInterface, error)
            if (step % 2 == 0) {
                throw ArithmeticException("/ by zero")
            }
            // A present listener yields Unit, and an absent one yields null, so the caller can
            // tell whether the failure was delivered.
            return Unit
        }
        val step = flowCounter + 93
        flowSeed = step % 128
        if (step % 2 == 0) {
            throw NullPointerException()
        }
        return null
    }
}
