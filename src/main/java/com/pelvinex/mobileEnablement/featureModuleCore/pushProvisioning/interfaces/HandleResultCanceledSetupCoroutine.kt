/*
 * Reports push provisioning success from a one-shot coroutine body: depending on
 * activatePendingToken, it either hands one current-device token to the wallet verify listener or
 * hands a token list to the card provisioning listener. invoke(scope, continuation) makes a fresh
 * instance through create, which copies the four captured values, and runs invokeSuspend once with
 * a successful Unit result. invokeSuspend does the reporting only while label is 0; otherwise it
 * builds a message with decryptString and throws. The companion counters are shared by every
 * instance and are updated on each invoke and create call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import android.media.AudioTrack
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.widget.ExpandableListView

import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceDetail
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceType
import com.pelvinex.mobileEnablement.pushProvisioning.VPProvisionStatus
import com.pelvinex.mobileEnablement.pushProvisioning.VPToken
import com.pelvinex.mobileEnablement.pushProvisioning.VPTokenStatus
import com.pelvinex.mobileEnablement.pushProvisioning.VPVerifyWalletListener
import com.pelvinex.mobileEnablement.pushProvisioning.VPVerifyWalletResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningInterface
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.util.IndexHolder

import java.lang.reflect.Method

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the flag, the outer implementation and two optional tokens; arity 2 of SuspendLambda
 * matches the (scope, continuation) shape of invoke.
 */
internal class HandleResultCanceledSetupCoroutine internal constructor(
    private val activatePendingToken: Boolean,
    private val outer: VisaVCEHPushProvisioningInterfaceImpl,
    private val vpToken: VPToken?,
    private val fpan: VPToken?,
    continuation: Continuation<*>?
) : SuspendLambda(2, continuation as Continuation<Any?>?), (Any?, Any?) -> Any? {

    /**
     * invokeSuspend runs the listener reporting only while this is 0.
     */
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label == 0) {
            // Rethrows a failure passed in on resume before any listener is touched, so a failed
            // start never reports success.
            result.getOrThrow()
            if (activatePendingToken) {
                // Read through a static accessor on the outer class; when it returns null, nothing
                // is reported on this path.
                val listener: VPVerifyWalletListener? = VisaVCEHPushProvisioningInterfaceImpl.verifyWalletListenerOf(outer)
                if (listener != null) {
                    // Missing vpToken fields fall back to Unknown and
                    // AlreadyProvisionedAndSetAsDefault, and reason stays null when vpToken is
                    // null; the device detail is always a new empty VPDeviceDetail.
                    val token = VPToken(
                        VPDeviceType.CurrentDevice,
                        VPDeviceDetail(),
                        vpToken?.tokenStatus ?: VPTokenStatus.Unknown,
                        vpToken?.provisionStatus ?: VPProvisionStatus.AlreadyProvisionedAndSetAsDefault,
                        vpToken?.reason
                    )
                    listener.verifyWalletSuccess(outer as VisaPushProvisioningInterface, VPVerifyWalletResponse(token))
                }
            } else {
                // Defaults differ from the verify path: with vpToken null, both statuses become
                // AlreadyProvisioned.
                val tokens = mutableListOf(
                    VPToken(
                        VPDeviceType.CurrentDevice,
                        VPDeviceDetail(),
                        vpToken?.tokenStatus ?: VPTokenStatus.AlreadyProvisioned,
                        vpToken?.provisionStatus ?: VPProvisionStatus.AlreadyProvisioned,
                        vpToken?.reason
                    )
                )
                // fpan is appended unchanged as a second entry, so the list holds one or two
                // tokens.
                if (fpan != null) {
                    tokens.add(fpan)
                }
                // This path reports through outer.listener rather than through the verify
                // listener.
                outer.listener.cardProvisioningSuccess(
                    outer as VisaPushProvisioningInterface,
                    VPCardProvisioningResponse(tokens)
                )
            }
            // Returning Unit tells the coroutine machinery that the body finished without
            // suspending.
            return Unit
        }
        // Resumed in an unexpected state: decode the obfuscated error message and fail
        val maxVolume = AudioTrack.getMaxVolume()
        // 48 minus the sign of the maximum volume, so for example 47 when the volume is positive
        // and 48 when it is zero.
        val length = 48 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1)
        val complexToFloat = TypedValue.complexToFloat(0)
        // The start index into encryptedChars is the sign of complexToFloat(0), so it is -1, 0 or
        // 1.
        val offset = if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1
        val key = (TextUtils.lastIndexOf("", '0') + 1).toChar()
        val out = arrayOfNulls<Any>(1)
        // decryptString writes its result into out[0]; intern then returns the pooled instance of
        // that message.
        decryptString(length, offset, key, out)
        val message = (out[0] as String).intern()
        throw IllegalStateException(message)
    }

    /**
     * Entry point from the function type: casts its arguments to a scope and a continuation,
     * delegates to the typed overload, and updates callParity from callState before and after the
     * call.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val round = callState + 81
        callParity = round % 128
        val scope = p1 as CoroutineScope
        val continuation = p2 as Continuation<Unit>
        if (round % 2 == 0) {
            invoke(scope, continuation)
            throw NullPointerException()
        }
        val value = invoke(scope, continuation)
        callParity = (callState + 35) % 128
        return value
    }

    /**
     * Builds a fresh coroutine through create so it reuses this instance's captured values, then
     * starts it by calling invokeSuspend directly with success(Unit), which passes getOrThrow.
     */
    fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        val round = callState + 113
        callParity = round % 128
        val coroutine = create(scope, continuation) as HandleResultCanceledSetupCoroutine
        if (round % 2 == 0) {
            coroutine.invokeSuspend(Result.success(Unit))
            throw NullPointerException()
        }
        return coroutine.invokeSuspend(Result.success(Unit))
    }

    /**
     * The scope argument is ignored, and only completion becomes the new instance's continuation;
     * callParity 1, for example, sets callState to (1 + 51) % 128 = 52.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val coroutine = HandleResultCanceledSetupCoroutine(activatePendingToken, outer, vpToken, fpan, completion)
        callState = (callParity + 51) % 128
        return coroutine
    }

    /**
     * Each counter here is shared by all instances and stays within 0..127 because of the % 128 in
     * every update.
     */
    companion object {
        private var decryptParity = 0
        private var decryptState = 1
        private var callState = 0
        private var callParity = 1
        private var encryptedChars = charArrayOf()
        /**
         * Passed to the decoder as its third argument for every character.
         */
        private var decryptKey = 5608120956777579880L

        // Decodes a string from encryptedChars through reflectively resolved helpers
        private fun decryptString(length: Int, offset: Int, key: Char, out: Array<Any?>) {
            // Carries the loop position; in both loops only the reflectively resolved incrementer,
            // which receives the holder twice, advances index.
            val holder = IndexHolder()
            // One decoded long per output character, filled in the first pass and narrowed to
            // chars in the second.
            val values = LongArray(length)
            try {
                holder.index = 0
                while (holder.index < length) {
                    val position = holder.index
                    // offset + position must stay inside encryptedChars, or the access throws and
                    // the catch below rethrows it.
                    val encrypted = encryptedChars[offset + position]

                    // Each helper is first looked up by id; only when that returns null is it
                    // resolved from the computed arguments and the listed parameter types.
                    var charMapper = MethodResolver.lookup(-1634008815)
                    if (charMapper == null) {
                        val deadChar = KeyEvent.getDeadChar(0, 0).toChar()
                        val nameLength = 50 - KeyEvent.normalizeMetaState(0)
                        val minVolume = AudioTrack.getMinVolume()
                        charMapper = MethodResolver.resolve(
                            deadChar, nameLength,
                            if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1,
                            -952842767, false, "",
                            arrayOf<Class<*>>(Integer.TYPE)
                        )
                    }
                    // Static reflective call that takes the character code and returns a long.
                    val mapped = (charMapper as Method).invoke(null, encrypted.code) as Long

                    var decoder = MethodResolver.lookup(-1569773064)
                    if (decoder == null) {
                        val offsetChar = TextUtils.getOffsetBefore("", 0).toChar()
                        val nameLength = 50 - TextUtils.indexOf("", "", 0)
                        val uptimeMillis = SystemClock.uptimeMillis()
                        decoder = MethodResolver.resolve(
                            offsetChar, nameLength,
                            1 - (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1),
                            -71242472, false, "",
                            arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE, Integer.TYPE)
                        )
                    }
                    // Combines the mapped value with the position, the companion key and the key
                    // char into the stored long.
                    val decoded = (decoder as Method).invoke(null, mapped, position.toLong(), decryptKey, key.code) as Long
                    values[position] = decoded

                    var incrementer = MethodResolver.lookup(119672954)
                    if (incrementer == null) {
                        val specChar = View.MeasureSpec.makeMeasureSpec(0, 0).toChar()
                        val nameLength = 50 - ExpandableListView.getPackedPositionType(0L)
                        val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                        incrementer = MethodResolver.resolve(
                            specChar, nameLength,
                            if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1,
                            1586353306, false, "",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                    }
                    (incrementer as Method).invoke(null, holder, holder)
                }

                // The second pass restarts the shared holder at 0 and narrows each long to its low
                // 16 bits as a char.
                val chars = CharArray(length)
                holder.index = 0
                // Updates the shared counters, for example decryptState 1 gives (1 + 75) % 128 =
                // 76.
                decryptParity = (decryptState + 75) % 128
                while (holder.index < length) {
                    decryptState = (decryptParity + 87) % 128
                    chars[holder.index] = values[holder.index].toInt().toChar()

                    var incrementer = MethodResolver.lookup(119672954)
                    if (incrementer == null) {
                        incrementer = MethodResolver.resolve(
                            AndroidCharacter.getMirror('0') - 48,
                            View.combineMeasuredStates(0, 0) + 50,
                            -1 - KeyEvent.getModifierMetaStateMask().toByte(),
                            1586353306, false, "",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                    }
                    (incrementer as Method).invoke(null, holder, holder)
                }
                out[0] = String(chars)
            } catch (e: Throwable) {
                // Reflection wraps an exception thrown inside an invoked method in
                // InvocationTargetException, so rethrowing its cause surfaces the original error;
                // a throwable without a cause is rethrown as it is.
                throw e.cause ?: e
            }
        }
    }
}
