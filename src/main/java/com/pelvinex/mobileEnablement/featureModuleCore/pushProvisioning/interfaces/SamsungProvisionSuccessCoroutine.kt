/*
 * Turns a provisioning result into one failure report for the host listener. run checks the
 * result's error message against a decoded marker string and picks a cancelled-by-user error or an
 * unknown error. It logs the error through EventLogger with several decoded labels and the card
 * brand from WalletSessionState, then calls cardProvisioningFailure. Every string literal comes
 * from decodeValue, which passes a shift to decodeString. That routine maps a substitution table
 * through a reflectively resolved method and gets a key the same way. It then walks its input from
 * last element to first, looking each one up in the table and subtracting the key.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import android.graphics.Color
import android.graphics.ImageFormat
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.analytics.EventLogger
import com.pelvinex.mobileEnablement.pushProvisioning.cardCallbacks.ProvisionInfo
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.DecodeState
import com.pelvinex.mobileEnablement.pushProvisioning.errors.VPErrorFactory
import java.lang.reflect.Method
import kotlin.math.sign

/**
 * Coroutine body run once a Samsung provisioning result arrives.
 *
 * Reports the result to the host app as a failure: cancelled by the user when the
 * result's message contains a specific value, otherwise an unknown error.
 * Each report is also passed to the event logger.
 */
internal class SamsungProvisionSuccessCoroutine(
    /**
     * Provisioning result whose message decides the reported error type.
     */
    private val provisionInfo: ProvisionInfo,

    /**
     * Implementation that holds the host application listener.
     */
    private val impl: VisaVCEHPushProvisioningInterfaceImpl
) {

    /**
     * Logs the provisioning failure and notifies the host app listener.
     */
    fun run() {
        // A null or empty message skips the marker check and falls through to the unknown-error
        // report.
        val message = provisionInfo.errorMessage
        // contains matches the decoded marker anywhere in the message, not only as the whole text.
        if (!message.isNullOrEmpty() && message.contains(decodeValue(127 - View.combineMeasuredStates(0, 0)))) {
            val vpError = VPErrorFactory.createError(VPErrorType.CancelledByUser)
            // Read once so its sign picks the shift for the fourth logged argument: positive, zero
            // and negative friction give 127, 128 and 129.
            val scrollFriction = ViewConfiguration.getScrollFriction()
            // Three decoded labels alternate with the error's description and code, and the card
            // brand comes last, empty when no card information or brand is held.
            EventLogger.logEvent(
                    decodeValue(ImageFormat.getBitsPerPixel(0) + 128),
                    decodeValue(127 - (ViewConfiguration.getFadingEdgeLength() shr 16)),
                    vpError.type.description,
                    decodeValue(128 - (if (scrollFriction > 0.0F) 1 else if (scrollFriction == 0.0F) 0 else -1)),
                    vpError.type.code,
                    WalletSessionState.cardInformation?.cardBrand?.name ?: "")
            // The return stops the cancelled case from also reaching the unknown-error report, so
            // each run notifies the listener exactly once.
            impl.listener.cardProvisioningFailure(impl, vpError)
            return
        }
        // Reached for any message that is null, empty or lacks the marker.
        val vpError = VPErrorFactory.createError(VPErrorType.UnknownErrorOccured)
        EventLogger.logEvent(
                decodeValue(Color.argb(0, 0, 0, 0) + 127),
                decodeValue(TextUtils.getOffsetAfter("", 0) + 127),
                vpError.type.description,
                decodeValue(Process.getGidForName("") + 128),
                vpError.type.code,
                WalletSessionState.cardInformation?.cardBrand?.name ?: "")
        impl.listener.cardProvisioningFailure(impl, vpError)
    }

    companion object {

        /**
         * Decodes the string selected by the given shift.
         *
         * @param value shift passed to the decoder
         * @return the decoded, interned string
         */
        private fun decodeValue(value: Int): String {
            // One-slot array used as an out parameter, since decodeString writes its result to
            // index 0 instead of returning it.
            val dest = arrayOfNulls<Any?>(1)
            // Only the shift and className are supplied; with useSplitPath set, the split path
            // reads className's bytes as input.
            decodeString(null, value, null, "", dest)
            // The cast relies on decodeString filling dest[0] before it returns normally; intern
            // makes equal decoded strings share one instance.
            return (dest[0] as String).intern()
        }

        /**
         * Provides decoded string.
         *
         * @param source encoded characters used when neither byte nor char input is enabled
         * @param encodeShift offset applied to every table index
         * @param methodName encoded characters for the reverse path
         * @param className encoded bytes for the split path
         * @param dest receives the decoded string at index 0
         */
        @Suppress("SameParameterValue", "PLATFORM_CLASS_MAPPED_TO_KOTLIN", "CAST_NEVER_SUCCEEDS")
        private fun decodeString(
            source: IntArray?,
            encodeShift: Int,
            methodName: String?,
            className: String?,
            dest: Array<Any?>
        ) {
            // Both input arrays are built up front whichever path runs; a null argument leaves its
            // array null.
            val methodNameBytes: ByteArray? = (className as java.lang.String?)?.getBytes("")
            val methodNameChars: CharArray? = methodName?.toCharArray()
            // DecodeState holds index and length, so the reflective step method can advance the
            // loop through this shared object.
            val state = DecodeState()
            // Local copy, so the transformed table replaces it without changing the companion
            // field; a null table skips the transform.
            var extractTable: CharArray? = alphabet
            if (extractTable != null) {
                // Every table entry is transformed once through a reflectively resolved method
                val decoded = CharArray(extractTable.size)
                for (i in extractTable.indices) {
                    // Each entry's character code goes in as an Int and a Char comes back; the
                    // cache is checked by id before loadMethod is called.
                    val charValue: Char = try {
                        val method = MethodResolver.getCachedMethod(-1633859860)
                            ?: MethodResolver.loadMethod(
                                ((Process.getThreadPriority(0) + 20) shr 6).toChar(),
                                ImageFormat.getBitsPerPixel(0) + 51,
                                Color.green(0),
                                -952991220,
                                false,
                                "",
                                arrayOf<Class<*>>(Int::class.javaPrimitiveType!!)
                            )
                        (method as Method).invoke(null, extractTable[i].code) as Char
                    } catch (e: Throwable) {
                        // Unwraps the reflection wrapper, so callers see the exception thrown
                        // inside the resolved method itself.
                        throw e.cause ?: e
                    }
                    decoded[i] = charValue
                }
                // All later lookups use the transformed table.
                extractTable = decoded
            }
            // The key is derived once from keySeed and subtracted from every looked-up character
            // code in all three paths.
            val key: Int = try {
                val method = MethodResolver.getCachedMethod(-1633889651)
                    ?: MethodResolver.loadMethod(
                        (-1 - TextUtils.lastIndexOf("", '0', 0)).toChar(),
                        49 - TextUtils.lastIndexOf("", '0', 0),
                        View.combineMeasuredStates(0, 0),
                        -952953235,
                        false,
                        "",
                        arrayOf<Class<*>>(Int::class.javaPrimitiveType!!)
                    )
                (method as Method).invoke(null, keySeed) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // Flags are checked in a fixed order; both start true and the shown code never changes
            // them, so the split path is the one taken.
            if (useSplitPath) {
                state.length = methodNameBytes!!.size
                val decoded = CharArray(state.length)
                state.index = 0
                while (state.index < state.length) {
                    // Reads input backward: with length 3, index 0 takes element 2 and index 2
                    // takes element 0. Each byte is sign-extended before the shift is added, so
                    // bytes above 127 give negative offsets unless the shift offsets them.
                    decoded[state.index] =
                        (extractTable!![methodNameBytes[state.length - 1 - state.index] + encodeShift].code - key).toChar()
                    // The index is advanced by a reflectively resolved method
                    try {
                        // The loop has no increment of its own; it moves on only because the
                        // resolved method updates state.index, passed as both arguments.
                        val method = MethodResolver.getCachedMethod(-1815987333)
                            ?: MethodResolver.loadMethod(
                                (ViewConfiguration.getWindowTouchSlop() shr 8).toChar(),
                                View.resolveSize(0, 0) + 50,
                                1 - SystemClock.elapsedRealtimeNanos().sign,
                                -898760805,
                                false,
                                "",
                                arrayOf<Class<*>>(Any::class.java, Any::class.java)
                            )
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                dest[0] = String(decoded)
                return
            }
            // Same backward walk over methodName's characters, except the shift is subtracted from
            // each character code instead of added.
            if (useReversePath) {
                state.length = methodNameChars!!.size
                val decoded = CharArray(state.length)
                state.index = 0
                while (state.index < state.length) {
                    decoded[state.index] =
                        (extractTable!![methodNameChars[state.length - 1 - state.index].code - encodeShift].code - key).toChar()
                    try {
                        // Uses the same method id as the split path's step call; only the
                        // expressions producing the loadMethod arguments differ.
                        val method = MethodResolver.getCachedMethod(-1815987333)
                            ?: MethodResolver.loadMethod(
                                TextUtils.getCapsMode("", 0, 0).toChar(),
                                51 - SystemClock.elapsedRealtimeNanos().sign,
                                View.MeasureSpec.getSize(0),
                                -898760805,
                                false,
                                "",
                                arrayOf<Class<*>>(Any::class.java, Any::class.java)
                            )
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                dest[0] = String(decoded)
                return
            }
            // Int-array path, the only one that advances its index inline instead of through a
            // reflective call.
            state.length = source!!.size
            val decoded = CharArray(state.length)
            state.index = 0
            while (state.index < state.length) {
                decoded[state.index] =
                    (extractTable!![source[state.length - 1 - state.index] - encodeShift].code - key).toChar()
                state.index++
            }
            dest[0] = String(decoded)
        }

        /** Substitution table used during decoding. */
        private val alphabet: CharArray? = charArrayOf()

        /**
         * Passed to the reflective key method; the resulting key is recomputed on every decode and
         * never stored.
         */
        private const val keySeed: Int = 1660783945
        /**
         * Together with useSplitPath, decides which input decodeString reads.
         */
        private var useReversePath = true
        private var useSplitPath = true
    }
}
