/*
 * Reports that wallet verification is not allowed, either from a coroutine body that sends a
 * VerificationNotAllowed error to a listener or from verifyPendingTokenBody, which routes by
 * wallet code. verifyPendingTokenBody logs the code and registers the listener on the
 * implementation. It then passes the Google Pay code to verifyTokenInGooglePay and answers every
 * other code with the same failure on the main dispatcher. The coroutine class follows a fixed
 * shape: invoke casts its arguments, create copies listener and impl into a fresh instance, and
 * invokeSuspend runs once while label is 0. Its companion decodes the error text for other resume
 * states from a cipher alphabet and keeps counters shared by all instances.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import android.media.AudioTrack
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletCode
import com.pelvinex.mobileEnablement.pushProvisioning.VPVerifyWalletListener
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningInterface
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.CharDecodeState
import com.pelvinex.mobileEnablement.pushProvisioning.errors.VPErrorFactory
import com.pelvinex.mobileFoundation.dataProvider.Logger
import java.lang.reflect.Method
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the listener to notify and the implementation reported as the source; the arity 2 matches
 * the invoke taking a scope and a continuation.
 */
internal class VerifyPendingTokenCoroutine(
    private val listener: VPVerifyWalletListener,
    private val impl: VisaVCEHPushProvisioningInterfaceImpl,
    continuation: Continuation<in VerifyPendingTokenCoroutine>?
) : SuspendLambda(2, continuation as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    /**
     * Resume state: the body runs only while this is 0, and other values reach the
     * IllegalStateException below.
     */
    private var label = 0

    public final override fun invokeSuspend(outcome: Result<Any?>): Any? {
        val baseline = 2 % 2
        val entryStep = branchState + 123
        branchSeed = entryStep % 128
        val entryParity = entryStep % 2
        if (label == 0) {
            // Rethrows if resumed with an exception, so the listener is not called in that case.
            outcome.getOrThrow()
            // The error carries only its type, with no underlying cause.
            val error = VPErrorFactory.createError(VPErrorType.VerificationNotAllowed)
            // Notifies the listener given to the constructor, passing impl as the provisioning
            // interface.
            listener.verifyWalletFailure(impl as VisaPushProvisioningInterface, error)
            val unit = Unit
            // With branchState 0, exitStep is 85, which is odd, so Unit is returned.
            val exitStep = branchState + 85
            branchSeed = exitStep % 128
            if (exitStep % 2 == 0) {
                throw NullPointerException()
            }
            return unit
        }
        val params = intArrayOf()
        val out = arrayOfNulls<Any>(1)
        // true selects the reverse step of the decoder.
        decode(true, params, "", out)
        val message = (out[0] as String).intern()
        throw IllegalStateException(message)
    }

    /**
     * Entry point for calls as a Function2: it casts the arguments and delegates to the typed
     * invoke. With branchSeed 1, step is 114 and parity 0, so the delegate runs once.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val baseline = 2 % 2
        val step = branchSeed + 113
        branchState = step % 128
        val parity = step % 2
        val scope = p1 as CoroutineScope
        val continuation = p2 as Continuation<in Unit>
        if (parity != 0) {
            invoke(scope, continuation)
            throw NullPointerException()
        }
        val outcome = invoke(scope, continuation)
        // With branchState 114 after the step above, exitStep is 129, which is odd, so the outcome
        // is returned.
        val exitStep = branchState + 15
        branchSeed = exitStep % 128
        if (exitStep % 2 == 0) {
            val trap = 7 / 0
        }
        return outcome
    }

    /**
     * Builds a fresh instance for this continuation and runs its body immediately with a
     * successful Unit.
     */
    fun invoke(scope: CoroutineScope, continuation: Continuation<in Unit>): Any? {
        val baseline = 2 % 2
        val entryStep = branchState + 71
        branchSeed = entryStep % 128
        val entryParity = entryStep % 2
        val outcome = (create(scope, continuation) as VerifyPendingTokenCoroutine).invokeSuspend(Result.success(Unit))
        val exitStep = branchSeed + 109
        branchState = exitStep % 128
        val exitParity = exitStep % 2
        return outcome
    }

    /**
     * Copies listener and impl into a new instance; the scope passed as value is not kept.
     */
    public final override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val baseline = 2 % 2
        val continuation: Continuation<Unit> = VerifyPendingTokenCoroutine(
            listener,
            impl,
            completion as Continuation<in VerifyPendingTokenCoroutine>
        )
        val step = branchSeed + 87
        branchState = step % 128
        val parity = step % 2
        return continuation
    }

    private companion object {
        // Counters mixed into the control flow of the decoder
        private var decodeState = 0
        private var decodeSeed = 1

        // Counters mixed into the control flow of the coroutine
        private var branchState = 0
        private var branchSeed = 1

        /**
         * Source characters for every decoded string; each decode maps the whole alphabet through
         * a reflected method before slicing it.
         */
        private var cipherAlphabet: CharArray? = charArrayOf()

        /**
         * Decodes an encoded string constant from a slice of the cipher alphabet,
         * using primitives that are resolved through reflection.
         */
        private fun decode(reverse: Boolean, params: IntArray, encoded: String?, out: Array<Any?>) {
            val baseline = 2 % 2
            val entryStep = decodeSeed + 103
            decodeState = entryStep % 128
            val entryParity = entryStep % 2
            // ISO-8859-1 turns each char into one byte, so bytes lines up index for index with the
            // encoded string; a null encoded string skips the per-character step below.
            val bytes = encoded?.toByteArray(Charsets.ISO_8859_1)
            val state = CharDecodeState()
            // params holds offset, length, shift and rotation in that order; offset and length
            // pick the slice copied from the alphabet.
            val offset = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var alphabet = cipherAlphabet
            if (alphabet != null) {
                val size = alphabet.size
                val mapped = CharArray(size)
                // Maps each alphabet char into a new array, so cipherAlphabet itself is never
                // changed.
                for (index in 0 until size) {
                    val source = alphabet[index]
                    val value = try {
                        val args = arrayOf<Any?>(source.code)
                        var method: Any? = MethodResolver.cachedMethod(-1634038606)
                        if (method == null) {
                            method = MethodResolver.resolveMethod(
                                (ViewConfiguration.getDoubleTapTimeout() shr 16).toChar(),
                                (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 50,
                                TextUtils.getCapsMode("", 0, 0), -952809390, false, "",
                                arrayOf<Class<*>>(Int::class.java)
                            )
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    mapped[index] = value
                }
                alphabet = mapped
            }
            var chars = CharArray(length)
            System.arraycopy(alphabet, offset, chars, 0, length)
            if (bytes != null) {
                val transformed = CharArray(length)
                state.index = 0
                var previous = '\u0000'
                while (state.index < length) {
                    // A byte equal to 1 picks one reflected two-argument method and any other byte
                    // picks another; both get the current char and the char produced just before
                    // it.
                    if (bytes[state.index].toInt() == 1) {
                        val target = state.index
                        val current = chars[state.index]
                        val value = try {
                            val args = arrayOf<Any?>(current.code, previous.code)
                            var method: Any? = MethodResolver.cachedMethod(-1373708814)
                            if (method == null) {
                                method = MethodResolver.resolveMethod(
                                    (ViewConfiguration.getScrollDefaultDelay() shr 16).toChar(),
                                    (ViewConfiguration.getKeyRepeatDelay() shr 16) + 50,
                                    ExpandableListView.getPackedPositionType(0L), -139388654, false, "",
                                    arrayOf<Class<*>>(Int::class.java, Int::class.java)
                                )
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        transformed[target] = value
                    } else {
                        val target = state.index
                        val current = chars[state.index]
                        val value = try {
                            val args = arrayOf<Any?>(current.code, previous.code)
                            var method: Any? = MethodResolver.cachedMethod(-2118661386)
                            if (method == null) {
                                method = MethodResolver.resolveMethod(
                                    (ViewConfiguration.getFadingEdgeLength() shr 16).toChar(),
                                    49 - TextUtils.indexOf("", '0'),
                                    ViewConfiguration.getWindowTouchSlop() shr 8, -669512170, false, "",
                                    arrayOf<Class<*>>(Int::class.java, Int::class.java)
                                )
                            }
                            (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        transformed[target] = value
                    }
                    previous = transformed[state.index]
                    // The index is advanced only by this reflected call, with state passed as both
                    // arguments.
                    try {
                        val args = arrayOf<Any?>(state, state)
                        var method: Any? = MethodResolver.cachedMethod(1208039797)
                        if (method == null) {
                            val maxVolume = AudioTrack.getMaxVolume()
                            method = MethodResolver.resolveMethod(
                                ((if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) - 1).toChar(),
                                View.MeasureSpec.makeMeasureSpec(0, 0) + 50,
                                View.combineMeasuredStates(0, 0), 296680853, false, "",
                                arrayOf<Class<*>>(Any::class.java, Any::class.java)
                            )
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    val loopStep = decodeState + 95
                    decodeSeed = loopStep % 128
                    val loopParity = loopStep % 2
                }
                chars = transformed
            }
            // Rotates left by rotation: with length 5 and rotation 2, tail is 3 and abcde becomes
            // cdeab.
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val tail = length - rotation
                System.arraycopy(copy, 0, chars, tail, rotation)
                System.arraycopy(copy, rotation, chars, 0, tail)
            }
            if (reverse) {
                val reverseStep = decodeSeed + 53
                decodeState = reverseStep % 128
                val reversed: CharArray
                if (reverseStep % 2 != 0) {
                    reversed = CharArray(length)
                    state.index = 1
                } else {
                    reversed = CharArray(length)
                    state.index = 0
                }
                while (state.index < length) {
                    val step = decodeState + 11
                    decodeSeed = step % 128
                    val next: Int
                    if (step % 2 == 0) {
                        reversed[state.index] = chars[length shr state.index]
                        next = state.index % 0
                    } else {
                        // Mirrors the array so index i takes length - 1 - i; abc becomes cba.
                        reversed[state.index] = chars[length - state.index - 1]
                        next = state.index + 1
                    }
                    state.index = next
                }
                chars = reversed
            }
            // Subtracts shift from every char code; shift 3 turns 'd' into 'a'.
            if (shift > 0) {
                state.index = 0
                while (state.index < length) {
                    chars[state.index] = (chars[state.index].code - params[2]).toChar()
                    state.index++
                }
            }
            out[0] = String(chars)
        }
    }
}

/**
 * Registration and the Google Pay branch run in the caller's context; only the failure callback
 * switches to Dispatchers.Main.
 */
suspend fun verifyPendingTokenBody(
    walletCode: VPSupportedWalletCode,
    paymentImpl: VisaVCEHPushProvisioningInterfaceImpl,
    walletVerificationListener: VPVerifyWalletListener
) {

    Logger.log("verifyPendingToken : $walletCode")
    // Registration happens for every wallet code, including codes that are rejected right away.
    VisaVCEHPushProvisioningInterfaceImpl.setVerifyWalletListener(paymentImpl,walletVerificationListener)
    when (walletCode) {
        // Only this code goes on to verification, and the call receives the code that was matched.
        VPSupportedWalletCode.GooglePayPushProvision -> {
            VisaVCEHPushProvisioningInterfaceImpl.verifyTokenInGooglePay(paymentImpl,walletCode)

        }
        else -> {
            // Runs the listener callback on the main dispatcher and suspends until it returns.
            withContext(Dispatchers.Main) {
                walletVerificationListener.verifyWalletFailure(
                    paymentImpl,
                    VPErrorFactory.createError(VPErrorType.VerificationNotAllowed)
                )
            }

        }
    }
}
