/*
 * Reports a failed provisioning request. The coroutine body builds an API error from the failure
 * carried in the network result. It logs an analytics event with the error's description, status
 * code, error code and the current card brand, then notifies the implementation's listener of the
 * failure. invoke casts the generic arguments, create builds a fresh instance carrying the same
 * result and implementation, and invokeSuspend runs the body once while label is 0. The event
 * name, the message and the error text for any other resume state come from a private decoder
 * whose counters and keys sit in a companion object shared by every instance.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import android.graphics.Color
import android.graphics.ImageFormat
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningInterface
import com.pelvinex.mobileEnablement.pushProvisioning.analytics.EventLogger
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.DecodeCursor
import com.pelvinex.mobileEnablement.pushProvisioning.errors.VPErrorFactory
import com.pelvinex.mobileEnablement.pushProvisioningService.model.PushProvisioningModels
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult
import com.pelvinex.mobileFoundation.dataProvider.getStatusCode
import java.lang.reflect.Method
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the network result and the implementation that the body reads; the arity 2 given to
 * SuspendLambda matches the two-argument invoke taking a scope and a continuation.
 */
internal class StartProvisioningSamsungCoroutine(
    private val result: NetworkResult<PushProvisioningModels.NeedProvision>,
    private val impl: VisaVCEHPushProvisioningInterfaceImpl,
    continuation: Continuation<in StartProvisioningSamsungCoroutine>?
) : SuspendLambda(2, continuation as Continuation<Any?>?), Function2<Any?, Any?, Any?> {
    /**
     * Resume state: the body runs only while this is 0, and any other value ends in the
     * IllegalStateException at the bottom of invokeSuspend.
     */
    private var label = 0

    public final override fun invokeSuspend(outcome: Result<Any?>): Any? {
        val baseline = 2 % 2
        if (label == 0) {
            // Rethrows if the coroutine was resumed with an exception, before any logging or
            // callback happens.
            outcome.getOrThrow()
            // The cast requires that this coroutine is started only for a failed result; a success
            // result throws ClassCastException here.
            val error = VPErrorFactory.createError(VPErrorType.ApiError, (result as NetworkResult.Failure).error)
            // getPackedPositionType(0L) returns the group type, 0, so the event string is cut to
            // 21 characters.
            val eventLength = ExpandableListView.getPackedPositionType(0L) + 21
            val eventOut = arrayOfNulls<Any>(1)
            decode("", eventLength, eventOut)
            val eventName = (eventOut[0] as String).intern()
            // The trimmed length of an empty string is 0, so the message is cut to 27 characters.
            val messageLength = TextUtils.getTrimmedLength("") + 27
            val messageOut = arrayOfNulls<Any>(1)
            decode("", messageLength, messageOut)
            val message = (messageOut[0] as String).intern()
            val description = error.type.description
            val statusCode = getStatusCode((result as NetworkResult.Failure).error).toString()
            val code = error.type.code
            // The card brand falls back to an empty string when either the card information or its
            // brand is null, so the logger always receives a non-null value.
            val information = WalletSessionState.cardInformation()
            val cardBrandName: String
            if (information != null) {
                // Advances the shared branch counter by 37 modulo 128; with branchSeed 1 it
                // becomes 38.
                val informationStep = branchSeed + 37
                branchState = informationStep % 128
                val informationParity = informationStep % 2
                val cardBrand = information.cardBrand
                if (cardBrand != null) {
                    val brandStep = branchSeed + 39
                    branchState = brandStep % 128
                    val brandParity = brandStep % 2
                    cardBrandName = cardBrand.name
                } else {
                    cardBrandName = ""
                }
            } else {
                cardBrandName = ""
            }
            // Logging happens before the listener call, so the event is recorded even if the
            // listener throws.
            EventLogger.logEvent(eventName, message, description, statusCode, code, cardBrandName)
            // Reports through the listener held on impl and passes impl itself as the provisioning
            // interface.
            impl.listener.cardProvisioningFailure(impl as VisaPushProvisioningInterface, error)
            // The body never suspends, so it returns Unit directly instead of a suspension marker.
            return Unit
        }
        // Color.rgb(0, 0, 0) is opaque black, -16777216, so the length is -16777169 + 16777216 =
        // 47.
        val errorLength = -16777169 - Color.rgb(0, 0, 0)
        val errorOut = arrayOfNulls<Any>(1)
        decode("", errorLength, errorOut)
        val errorMessage = (errorOut[0] as String).intern()
        // Reached only when invokeSuspend is entered with a label other than 0.
        throw IllegalStateException(errorMessage)
    }

    /**
     * Entry point used when the lambda is called as a Function2: it casts the two arguments and
     * delegates to the typed invoke. With branchSeed 1, step is 124 and parity 0, so the
     * delegate's result is returned.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val baseline = 2 % 2
        val step = branchSeed + 123
        branchState = step % 128
        val parity = step % 2
        val scope = p1 as CoroutineScope
        val continuation = p2 as Continuation<in Unit>
        if (parity != 0) {
            invoke(scope, continuation)
            throw NullPointerException()
        }
        return invoke(scope, continuation)
    }

    /**
     * Builds a fresh instance bound to the given completion and runs its body at once with a
     * successful Unit, returning whatever the body returns.
     */
    fun invoke(scope: CoroutineScope, continuation: Continuation<in Unit>): Any? {
        val baseline = 2 % 2
        val entryStep = branchSeed + 101
        branchState = entryStep % 128
        val entryParity = entryStep % 2
        val outcome = (create(scope, continuation) as StartProvisioningSamsungCoroutine).invokeSuspend(Result.success(Unit))
        val exitStep = branchSeed + 35
        branchState = exitStep % 128
        val exitParity = exitStep % 2
        return outcome
    }

    /**
     * Copies result and impl into a new instance so each start has its own label; the value
     * argument, the scope, is not kept.
     */
    public final override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val baseline = 2 % 2
        val continuation: Continuation<Unit> = StartProvisioningSamsungCoroutine(
            result,
            impl,
            completion as Continuation<in StartProvisioningSamsungCoroutine>
        )
        // step is branchState + 107; with branchState 38 it is 145, which is odd, so the new
        // instance is returned.
        val step = branchState + 107
        branchSeed = step % 128
        if (step % 2 == 0) {
            throw NullPointerException()
        }
        return continuation
    }

    /**
     * Everything here is shared by every instance of the class and is read and written without
     * locking.
     */
    private companion object {
        // Counters mixed into the control flow of the decoder
        private var decodeState = 0
        private var decodeSeed = 1

        // Key material of the string decoder
        private var secondMaskKey = '\u20f0'
        private var firstMaskKey = '\uf184'
        private var firstRoundKey = '\ufb78'
        private var secondRoundKey = '\ua3f6'

        // Counters mixed into the control flow of the coroutine
        private var branchState = 0
        private var branchSeed = 1

        /**
         * Decodes an encoded string constant two characters at a time over 16 rounds,
         * using primitives that are resolved through reflection.
         */
        private fun decode(encoded: String, length: Int, out: Array<Any?>) {
            val baseline = 2 % 2
            // Each block reads the characters at position and position + 1, so the input is
            // expected to have an even length.
            val chars = encoded.toCharArray()
            // The cursor is advanced only by the reflected call after each block, not by the loop
            // itself.
            val cursor = DecodeCursor()
            val decoded = CharArray(chars.size)
            cursor.position = 0
            val block = CharArray(2)
            val entryStep = decodeState + 19
            decodeSeed = entryStep % 128
            val entryParity = entryStep % 2
            while (cursor.position < chars.size) {
                val loopStep = decodeSeed + 5
                decodeState = loopStep % 128
                val loopParity = loopStep % 2
                block[0] = chars[cursor.position]
                block[1] = chars[cursor.position + 1]
                val blockStep = decodeSeed + 55
                decodeState = blockStep % 128
                val blockParity = blockStep % 2
                // sum starts at 58224 and drops by 40503 after each round, so the second round
                // uses 17721 and later values wrap below zero.
                var sum = 58224
                var round = 0
                while (round < 16) {
                    val roundStep = decodeState + 117
                    decodeSeed = roundStep % 128
                    val roundParity = roundStep % 2
                    val high = block[1]
                    val low = block[0]
                    // Infix xor binds looser than +, so this is (low + sum) xor ((low shl 4) +
                    // key), the key being the low char of firstMaskKey xored with the constant.
                    val lowMix = low.code + sum xor
                        (low.code shl 4) + (firstMaskKey.code.toLong() xor 0x291c7b603951e730L).toInt().toChar().code
                    val lowShift = low.code ushr 5
                    val firstKey = firstRoundKey
                    val mixedHigh = try {
                        val args = arrayOf<Any?>(high.code, lowMix, lowShift, firstKey.code)
                        // Takes a Method from the resolver's cache by id and resolves it only on a
                        // miss; the same id serves both halves of a round.
                        var method: Any? = MethodResolver.cachedMethod(-742424349)
                        if (method == null) {
                            val edge = (ViewConfiguration.getEdgeSlop() shr 16).toChar()
                            val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                            method = MethodResolver.resolveMethod(
                                edge,
                                (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1) + 49,
                                TextUtils.indexOf("", '0', 0, 0) + 1, -1978645501, false, "",
                                arrayOf<Class<*>>(Int::class.java, Int::class.java, Int::class.java, Int::class.java)
                            )
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        // Method.invoke wraps failures in InvocationTargetException, so the cause
                        // is rethrown to surface the reflected method's own exception.
                        throw e.cause ?: e
                    }
                    // The high half is replaced first, and its new value feeds the mix for the low
                    // half in the same round.
                    block[1] = mixedHigh
                    val currentLow = block[0]
                    val highMix = mixedHigh.code + sum xor
                        (mixedHigh.code shl 4) + (secondMaskKey.code.toLong() xor 0x291c7b603951e730L).toInt().toChar().code
                    val highShift = mixedHigh.code ushr 5
                    val secondKey = secondRoundKey
                    val mixedLow = try {
                        val args = arrayOf<Any?>(currentLow.code, highMix, highShift, secondKey.code)
                        var method: Any? = MethodResolver.cachedMethod(-742424349)
                        if (method == null) {
                            method = MethodResolver.resolveMethod(
                                (-1 - ImageFormat.getBitsPerPixel(0)).toChar(),
                                50 - (ViewConfiguration.getScrollDefaultDelay() shr 16),
                                ViewConfiguration.getScrollBarFadeDuration() shr 16, -1978645501, false, "",
                                arrayOf<Class<*>>(Int::class.java, Int::class.java, Int::class.java, Int::class.java)
                            )
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    block[0] = mixedLow
                    sum -= 40503
                    round++
                }
                // Writes the block back at the positions it was read from, before the cursor moves
                // on.
                decoded[cursor.position] = block[0]
                decoded[cursor.position + 1] = block[1]
                try {
                    val args = arrayOf<Any?>(cursor, cursor)
                    // Uses a separate id from the round function and passes the cursor as both
                    // arguments.
                    var method: Any? = MethodResolver.cachedMethod(1814259842)
                    if (method == null) {
                        val gid = (Process.getGidForName("") + 1).toChar()
                        val argbBase = Color.argb(0, 0, 0, 0) + 50
                        val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                        method = MethodResolver.resolveMethod(
                            gid, argbBase,
                            1 - (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1),
                            898411618, false, "", arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Keeps only the first length characters of the decoded buffer.
            out[0] = String(decoded, 0, length)
        }
    }
}
