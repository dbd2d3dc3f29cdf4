/*
 * Handles a canceled activity result as a suspend block: it awaits a token from the owner's
 * pending token source and takes one of three paths. A token needing identity verification goes to
 * the owner's verification handler. Otherwise, when activatePendingToken is set, the owner's
 * success callback runs. In every other case it reports an event, builds a CancelledByUser error,
 * logs it with the card brand, and passes that error to the owner's call-response handler. Owner
 * callbacks run on the main dispatcher, and all literal messages and log keys are produced at
 * runtime by decode.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import android.graphics.Color
import android.graphics.ImageFormat
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.VPToken
import com.pelvinex.mobileEnablement.pushProvisioning.VPTokenStatus
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.CharIndex
import com.pelvinex.mobileEnablement.pushProvisioning.errors.VPErrorFactory
import com.pelvinex.mobileEnablement.pushProvisioning.analytics.EventLogger
import com.pelvinex.mobileEnablement.pushProvisioningService.model.PushProvisioningModels
import java.lang.reflect.Method
import kotlin.math.sign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementing the suspend function type lets an instance be passed wherever a suspend
 * (CoroutineScope) -> Unit block is expected; fpan is never read here, only forwarded to the
 * owner's handlers.
 */
internal class HandleOnActivityResultForResultCanceledCoroutine(
    private val owner: VisaVCEHPushProvisioningInterfaceImpl,
    private val activatePendingToken: Boolean,
    private val eventType: PushProvisioningModels.EventType,
    private val fpan: VPToken?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The safe call gives null when pendingTokenSource is null; a null token fails the status
        // check below, so it falls through to the other branches.
        val vpToken = owner.pendingTokenSource?.awaitToken()

        // This check comes before activatePendingToken, so a token needing verification is routed
        // to verification even when activation was requested.
        if (vpToken?.tokenStatus == VPTokenStatus.GoogleTokenStateNeedsIdentityVerification) {
            withContext(Dispatchers.Main) {
                owner.handleIdentityVerificationRequired(activatePendingToken, vpToken, fpan)
            }
        } else if (activatePendingToken) {
            // vpToken can still be null on this path, and handleSuccessCallBack receives it
            // unchanged.
            withContext(Dispatchers.Main) {
                owner.handleSuccessCallBack(vpToken)
            }
        } else {
            // decode returns nothing, so a one-slot array serves as its output; the cast below
            // throws if the slot is not a String.
            val eventMessageOut = arrayOfNulls<Any>(1)
            decode("", (ViewConfiguration.getJumpTapTimeout() shr 16) + 62591, eventMessageOut)
            val eventMessage = (eventMessageOut[0] as String).intern()
            owner.reportEvent(
                eventType = eventType,
                eventMessage = eventMessage,
                encPayload = owner.supportedWalletRequest.encPayload
            )

            // The same error object feeds both the log call and handleCallResponse, so the logged
            // description and code match what the owner receives.
            val vpError = VPErrorFactory.createError(VPErrorType.CancelledByUser)

            val firstOut = arrayOfNulls<Any>(1)
            decode("", (ViewConfiguration.getEdgeSlop() shr 16) + 44939, firstOut)
            val first = (firstOut[0] as String).intern()
            val secondOut = arrayOfNulls<Any>(1)
            decode("", View.combineMeasuredStates(0, 0) + 57689, secondOut)
            val second = (secondOut[0] as String).intern()
            val description = vpError.type.description
            val thirdOut = arrayOfNulls<Any>(1)
            decode("", TextUtils.indexOf("", '0', 0, 0) + 34668, thirdOut)
            val third = (thirdOut[0] as String).intern()
            val code = vpError.type.code
            // Falls back to an empty brand when either cardInformation or cardBrand is null, so
            // logEvent always gets a non-null value.
            val cardBrand = WalletSessionState.cardInformation?.cardBrand?.name ?: ""
            EventLogger.logEvent(first, second, description, third, code, cardBrand)

            // Reporting and logging run on the caller's dispatcher; only this final callback
            // switches to Main.
            withContext(Dispatchers.Main) {
                owner.handleCallResponse(fpan, vpError)
            }
        }
    }

    companion object {
        /**
         * Never used alone: it is XORed with a second constant in decode, and each character value
         * is XORed with that combined mask.
         */
        private const val DECODE_MASK = -2468330876833807142L

        // Decodes an obfuscated string through reflectively resolved helpers; the result is stored in out[0].
        private fun decode(str: String, key: Int, out: Array<Any?>) {
            val toCharArray = str.toCharArray()
            // One CharIndex carries the seed and the current position; it is passed as both
            // arguments to every reflective call, which read and update it.
            val charIndex = CharIndex()
            charIndex.seed = key
            val length = toCharArray.size
            val values = LongArray(length)
            charIndex.position = 0
            while (charIndex.position < toCharArray.size) {
                val position = charIndex.position
                val ch = toCharArray[charIndex.position]
                val value = try {
                    // The cached Method is preferred, and resolve is only the fallback; the result
                    // is cast to Method, so anything else throws ClassCastException.
                    val method = (MethodResolver.getCached(830352448)
                        ?: MethodResolver.resolve(
                            ((Process.getThreadPriority(0) + 20) shr 6).toChar(),
                            TextUtils.lastIndexOf("", '0') + 51,
                            ExpandableListView.getPackedPositionGroup(0L),
                            1758587040,
                            false,
                            "",
                            arrayOf<Class<*>>(Int::class.javaPrimitiveType!!, Any::class.java, Any::class.java)
                        )) as Method
                    method.invoke(null, ch.code, charIndex, charIndex) as Long
                } catch (th: Throwable) {
                    // Reflection wraps exceptions from the target in InvocationTargetException, so
                    // rethrowing the cause surfaces the original error.
                    throw th.cause ?: th
                }
                // Stored at the position captured before the advance call below, so each slot
                // matches its source character.
                values[position] = value xor (DECODE_MASK xor 0x8833b2c011dc04ceUL.toLong())
                try {
                    val complexToFloat = TypedValue.complexToFloat(0)
                    val method = (MethodResolver.getCached(-545047167)
                        ?: MethodResolver.resolve(
                            Color.green(0).toChar(),
                            50 - (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1),
                            -16777216 - Color.rgb(0, 0, 0),
                            -2043872927,
                            false,
                            "",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )) as Method
                    // Nothing else changes charIndex.position inside this loop, so the loop only
                    // ends if this call moves it forward.
                    method.invoke(null, charIndex, charIndex)
                } catch (th: Throwable) {
                    throw th.cause ?: th
                }
            }
            val cArr = CharArray(length)
            // The position is reset because the first pass left it at the end of the array.
            charIndex.position = 0
            while (charIndex.position < toCharArray.size) {
                // toInt keeps the low 32 bits and toChar the low 16, so only the low 16 bits of
                // each masked value become the character.
                cArr[charIndex.position] = values[charIndex.position].toInt().toChar()
                try {
                    // This uses the same cache id and method id as the advance call in the first
                    // pass, so the same step function walks the second pass.
                    val method = (MethodResolver.getCached(-545047167)
                        ?: MethodResolver.resolve(
                            (-1 - ImageFormat.getBitsPerPixel(0)).toChar(),
                            SystemClock.elapsedRealtimeNanos().sign + 49,
                            ExpandableListView.getPackedPositionChild(0L) + 1,
                            -2043872927,
                            false,
                            "",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )) as Method
                    method.invoke(null, charIndex, charIndex)
                } catch (th: Throwable) {
                    throw th.cause ?: th
                }
            }
            // out[0] is written only after both passes finish, so if an earlier call throws, the
            // slot is left unset.
            out[0] = String(cArr)
        }
    }
}
