/*
 * Handles a push provisioning initialization failure: it converts a VICError into a VP error,
 * picks a reason text for the error's type, logs one analytics event and then reports the failure
 * to the implementation's listener. Each text comes from decodeString, which builds its result one
 * character at a time through two methods looked up by MethodResolver and invoked by reflection.
 * The companion's counters are shared, mutable state that both invoke and decodeString read and
 * change on every call.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import android.graphics.Color
import android.media.AudioTrack
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.pelvinex.mobileEnablement.inAppCore.VICError
import com.pelvinex.mobileEnablement.inAppCore.VICErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.CharIndex
import com.pelvinex.mobileEnablement.pushProvisioning.analytics.EventLogger
import com.pelvinex.mobileEnablement.pushProvisioning.errors.VPErrorFactory
import com.pelvinex.mobileFoundation.dataProvider.getStatusCode

import java.lang.reflect.Method

/**
 * Represents the sequence of actions to be executed in the event of a PP Initialization Failure
 */
internal class InitializationFailureAction(private val impl: VisaVCEHPushProvisioningInterfaceImpl, private val error: VICError) {

    /**
     * Runs its steps in a fixed order: the context swap, the error conversion, picking the reason,
     * logging, and lastly the listener callback, so the event is always logged before the listener
     * hears of the failure.
     */
    fun invoke() {
        // With guardCounterC at its start value 0 this gives 87, so guardCounterD becomes 87 and
        // the odd sum lets the call go on; an even sum throws before any other step runs.
        val createGuard = guardCounterC + 87
        guardCounterD = createGuard % 128
        if (createGuard % 2 == 0) {
            throw NullPointerException()
        }

        with(impl) {
            // Replaces the stored context with its application context before any error handling
            // or callback uses it.
            VisaVCEHPushProvisioningInterfaceImpl.updateContext(impl, VisaVCEHPushProvisioningInterfaceImpl.getContext(impl).applicationContext)

            // The converted error supplies the description and code sent to the logger and is the
            // object handed to the listener.
            val vpError = VPErrorFactory.instance.fromError(error = error)

            // Each listed error type maps to its own decoded key; every other type falls to the
            // else branch, and the first and last branches also move a shared counter.
            val reason =
                when (error.errorType) {
                    VICErrorType.DeviceRegistrationFailed -> {
                        val text = decodeString(60101 - (KeyEvent.getMaxKeyCode() shr 16), "").intern()
                        // With guardCounterD at 87 this sets guardCounterC to (87 + 13) % 128 =
                        // 100.
                        guardCounterC = (guardCounterD + 13) % 128
                        text
                    }
                    VICErrorType.DeviceAuthenticationFailed -> decodeString(60288 - TextUtils.indexOf("", '0', 0, 0), "").intern()
                    VICErrorType.DeviceAuthorizationFailed -> {
                        val uptimeMillis = SystemClock.uptimeMillis()
                        // The offset is the sign of the uptime, -1, 0 or 1, so the key depends on
                        // which of those three cases holds.
                        decodeString(53090 - (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1), "").intern()
                    }
                    VICErrorType.HookDetection -> decodeString(ExpandableListView.getPackedPositionType(0L) + 46171, "").intern()
                    VICErrorType.DeviceRootDetection -> decodeString(47016 - MotionEvent.axisFromString(""), "").intern()
                    VICErrorType.PlayIntegrityCheckFailed -> decodeString(58963 - View.getDefaultSize(0, 0), "").intern()
                    else -> {
                        // Any error type not listed above gets this reason, and guardCounterD is
                        // then set from guardCounterC.
                        val text = decodeString(53089 - ExpandableListView.getPackedPositionType(0L), "").intern()
                        guardCounterD = (guardCounterC + 105) % 128
                        text
                    }
                }

            // The component name is decoded the same way as the reason texts and labels the logged
            // event.
            val componentName = decodeString(40879 - (ViewConfiguration.getLongPressTimeout() shr 16), "").intern()
            val networkError = error.networkError
            // Only a network error gives a status code; without one the value stays null.
            val statusCode: Int? = if (networkError != null) {
                val guard = guardCounterC + 25
                guardCounterD = guard % 128
                val code = networkError.getStatusCode()
                if (guard % 2 == 0) 62 / 0
                code
            } else {
                null
            }

            // statusCode is nullable, so when there is no network error the response code is
            // logged as the text "null".
            EventLogger.logger.log(componentName = componentName, context = reason, description = vpError.type.description, responseCode = statusCode.toString(), errorCode = vpError.type.code)
            // this@with is the implementation object itself, so the listener gets the interface
            // that failed along with the converted error.
            listener.initializationFailure(vppInterface = this@with, error = vpError)
        }
    }
    companion object {
                /**
                 * These counters start at fixed values and are only ever reduced modulo 128; they
                 * are shared by all instances and calls, and nothing here synchronizes them.
                 */
                private var guardCounterC: Int = 0
                private var guardCounterD: Int = 1
                private var guardCounterB: Int = 1
                private var guardCounterA: Int = 0
                private val xorKey: Long = 5949259747975036150L

                /**
                 * Builds the result in two passes over the input characters: the first passes each
                 * character code and the shared CharIndex to a resolved method and keeps the
                 * masked Long it returns, the second narrows each stored Long to a Char.
                 */
                private fun decodeString(key: Int, encoded: String): String {
                    val tmp1 = 2 % 2
                    val tmp0 = guardCounterA + 105
                    guardCounterB = tmp0 % 128
                    // With guardCounterA at 0 the sum is 105, which is odd, so decoding goes on;
                    // an even sum throws before any work.
                    if (tmp0 % 2 == 0) {
                        throw NullPointerException()
                    }
                    val iarr = encoded.toCharArray()
                    // CharIndex carries the key and the loop position, and the same object is
                    // handed to each reflective call as both of its object arguments.
                    val charIndex = CharIndex()
                    charIndex.key = key
                    val length: Int = iarr.size
                    val jArr = LongArray(length)
                    charIndex.index = 0
                    val tmp2 = guardCounterA + 89
                    guardCounterB = tmp2 % 128
                    // Nothing in this loop increments charIndex.index itself, so the loop ends
                    // only if the second reflective call moves it forward.
                    while (charIndex.index < iarr.size) {
                        val position = charIndex.index
                        val current = iarr[charIndex.index]
                        val result: Long
                        try {
                            // When lookup yields null, a Method is obtained from resolve with
                            // arguments computed from platform values and fixed numbers; either
                            // way it is invoked statically, with a null receiver.
                            var decodeMethod = MethodResolver.lookup(830352448)
                            if (decodeMethod == null) {
                                val fadingEdge = (ViewConfiguration.getFadingEdgeLength() shr 16).toChar()
                                val size = (KeyEvent.getMaxKeyCode() shr 16) + 50
                                val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                                decodeMethod = MethodResolver.resolve(
                                    fadingEdge,
                                    size,
                                    (if (zoomControlsTimeout < 0L) -1 else if (zoomControlsTimeout == 0L) 0 else 1) - 1,
                                    1758587040, false, "",
                                    arrayOf<Class<*>>(Int::class.javaPrimitiveType!!, Any::class.java, Any::class.java)
                                )
                            }
                            // The arguments are the character code as an Int and CharIndex twice;
                            // the result is cast to Long, so a method that returned another type
                            // would throw ClassCastException here.
                            result = (decodeMethod as Method).invoke(
                                null, *arrayOfNulls<Any>(3).apply {
                                    this[2] = charIndex
                                    this[1] = charIndex
                                    this[0] = current.code
                                }) as Long
                        } catch (th: Throwable) {
                            // Reflection wraps a failure inside the called method, so the cause is
                            // rethrown when there is one and the caller sees the original
                            // exception.
                            if (th.cause != null) {
                                throw th.cause!!
                            }
                            throw th
                        }
                        // The stored value is the method's result masked by xorKey combined with a
                        // second fixed constant.
                        jArr[position] = result xor (xorKey xor -0x77cc4d3fee23fb32L)
                        try {
                            var nextMethod = MethodResolver.lookup(-545047167)
                            if (nextMethod == null) {
                                val scrollFriction = ViewConfiguration.getScrollFriction()
                                nextMethod = MethodResolver.resolve(
                                    ((if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) - 1).toChar(),
                                    (ViewConfiguration.getKeyRepeatDelay() shr 16) + 50,
                                    Color.blue(0),
                                    -2043872927, false, "",
                                    Array<Class<*>>(2) { Any::class.java }
                                )
                            }
                            (nextMethod as Method).invoke(
                                null, *arrayOfNulls<Any>(2).apply {
                                    this[1] = charIndex
                                    this[0] = charIndex
                                })
                        } catch (th: Throwable) {
                            if (th.cause != null) {
                                throw th.cause!!
                            }
                            throw th
                        }
                    }

                    // The second pass restarts from index 0 and depends on the same stepping call
                    // to advance.
                    val cArr = CharArray(length)
                    charIndex.index = 0
                    val tmp4 = guardCounterA + 107
                    guardCounterB = tmp4 % 128
                    while (charIndex.index < iarr.size) {
                        // Only the low 16 bits survive the narrowing; for example 0x10041 becomes
                        // Int 65601 and then Char 65, 'A'.
                        cArr[charIndex.index] = jArr[charIndex.index].toInt().toChar()
                        try {
                            var nextMethod = MethodResolver.lookup(-545047167)
                            if (nextMethod == null) {
                                val longPress = (ViewConfiguration.getLongPressTimeout() shr 16).toChar()
                                val size = TextUtils.indexOf("", '0', 0, 0) + 51
                                val minVolume = AudioTrack.getMinVolume()
                                nextMethod = MethodResolver.resolve(
                                    longPress,
                                    size,
                                    if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1,
                                    -2043872927, false, "",
                                    Array<Class<*>>(2) { Any::class.java }
                                )
                            }
                            (nextMethod as Method).invoke(
                                null, *arrayOfNulls<Any>(2).apply {
                                    this[1] = charIndex
                                    this[0] = charIndex
                                })
                        } catch (th: Throwable) {
                            if (th.cause != null) {
                                throw th.cause!!
                            }
                            throw th
                        }
                    }
                    val decoded = String(cArr)
                    // Updates guardCounterA from guardCounterB, so the next call starts from a
                    // different counter value.
                    val tmp6 = guardCounterB + 115
                    guardCounterA = tmp6 % 128
                    return decoded
                }
}
}
