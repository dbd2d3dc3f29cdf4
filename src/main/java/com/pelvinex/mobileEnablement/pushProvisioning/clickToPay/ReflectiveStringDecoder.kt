/*
 * Decodes one string per wallet code when an instance is built and returns it from getDecodedText.
 * For each char, decodeChars adds an offset and maps the sum, together with decodeKey, through a
 * method found by reflection. A second reflective call advances the shared index. It then rotates
 * the result left and optionally reverses it. Each init arm derives rotation, length and offset by
 * adding small platform-call results to constants. Methods come from MethodResolver's cache and
 * are resolved only on a miss. The companion counters are shared by every instance without
 * locking.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.clickToPay

import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletCode
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningListener
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.DecodeState3
import java.lang.reflect.Method

class ReflectiveStringDecoder(
    listener: VisaPushProvisioningListener,
    code: VPSupportedWalletCode = VPSupportedWalletCode.GooglePayPushProvision
) : DecoderBase(listener, code) {

    /**
     * Assigned once in init; getDecodedText returns this value.
     */
    private val decodedText: String

    init {
        // Each wallet code decodes its own encoded text
        decodedText = when (code) {
            VPSupportedWalletCode.GooglePayPushProvision -> {
                val elapsedRealtime = SystemClock.elapsedRealtime()
                // A positive boot clock gives sign 1, so rotation is 30. complexToFloat(0) is 0,
                // so length is 45 and at most 45 encoded chars are read.
                val rotation = (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1) + 29
                val complexToFloat = TypedValue.complexToFloat(0)
                val length = 45 - (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1)
                val offset = 242 - TextUtils.indexOf("", "")
                val out = arrayOfNulls<Any>(1)
                decodeChars(true, rotation,
                        "",
                        length, offset, out)
                (out[0] as String).intern()
            }
            VPSupportedWalletCode.SamsungPayPushProvision -> {
                // getMaxVolume returns 1.0, so rotation is 43. resolveSize(0, 0) and Color.red(0)
                // are both 0, giving length 46 and offset 243.
                val maxVolume = AudioTrack.getMaxVolume()
                val rotation = (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 42
                val length = 46 - View.resolveSize(0, 0)
                val offset = 243 - Color.red(0)
                val out = arrayOfNulls<Any>(1)
                decodeChars(true, rotation,
                        "",
                        length, offset, out)
                (out[0] as String).intern()
            }
            VPSupportedWalletCode.VCEHPushProvision -> {
                // indexOf on an empty string finds nothing and returns -1, so rotation is 19. A
                // positive nanosecond clock gives length 42, and the zero-length point gives
                // offset 242.
                val rotation = TextUtils.indexOf("", '0') + 20
                val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                val length = 43 - (if (elapsedRealtimeNanos < 0L) -1 else if (elapsedRealtimeNanos == 0L) 0 else 1)
                val pointLength = PointF.length(0.0f, 0.0f)
                val offset = (if (pointLength > 0.0f) 1 else if (pointLength == 0.0f) 0 else -1) + 242
                val out = arrayOfNulls<Any>(1)
                decodeChars(true, rotation,
                        "",
                        length, offset, out)
                (out[0] as String).intern()
            }
            else -> {
                // The jump-tap timeout shifted right by 16 is 0, so rotation is 22. A packed child
                // position has its top bit set and is therefore negative, giving length 49 and
                // offset 217. This arm alone passes reverse = false.
                val rotation = (ViewConfiguration.getJumpTapTimeout() shr 16) + 22
                val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
                val length = (if (packedPositionForChild < 0L) -1 else if (packedPositionForChild == 0L) 0 else 1) + 50
                val packedPositionForChild1 = ExpandableListView.getPackedPositionForChild(0, 0)
                val offset = (if (packedPositionForChild1 < 0L) -1 else if (packedPositionForChild1 == 0L) 0 else 1) + 218
                val out = arrayOfNulls<Any>(1)
                decodeChars(false, rotation,
                        "",
                        length, offset, out)
                (out[0] as String).intern()
            }
        }
    }

    /**
     * The cached text is what gets returned; callState is only updated from callSeed and does not
     * affect the value.
     */
    override fun getDecodedText(): String {
        val count = callSeed + 1
        callState = count % 128
        val parity = count % 2
        val text = decodedText
        if (parity != 0) {
            val crash = 21 / 0
        }
        return text
    }

    companion object {
        private var loopState = 0
        private var loopSeed = 1
        /**
         * Passed unchanged as the second argument of the per-char mapping method for every char of
         * every decode.
         */
        private val decodeKey = 281607891
        private var callSeed = 1
        private var callState = 0

        // Shifts each char by offset, maps it through a reflectively resolved method,
        // then rotates and optionally reverses the result
        private fun decodeChars(reverse: Boolean, rotation: Int, encoded: String?, length: Int, offset: Int, out: Array<Any?>) {
            val encodedChars = encoded?.toCharArray()
            val state = DecodeState3()
            var decoded = CharArray(length)
            state.index = 0
            while (state.index < length) {
                // `encoded` must be non-null and hold at least `length` chars. A null string
                // throws NullPointerException, and a shorter one throws an index exception.
                state.currentChar = encodedChars!![state.index]
                // The offset is added to the raw code and truncated to 16 bits by toChar. The
                // result is then mapped by the method below.
                decoded[state.index] = (offset + state.currentChar.code).toChar()
                val index = state.index
                val shifted = decoded[index]
                val key = decodeKey
                val charValue: Char
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = key
                    args[0] = shifted.code
                    // The cache is checked first, so resolveMethod only runs on a miss; the
                    // invoked method must be static because the receiver is null.
                    var method = MethodResolver.getCachedMethod(-1833559168)
                    if (method == null) {
                        method = MethodResolver.resolveMethod(TextUtils.getCapsMode("", 0, 0).toChar(),
                                50 - (Process.myPid() shr 22), TextUtils.getTrimmedLength(""), -887496864,
                                false, "", arrayOf<Class<*>>(Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!))
                    }
                    charValue = (method as Method).invoke(null, *args) as Char
                } catch (e: Throwable) {
                    // Unwraps the reflection wrapper so callers see the exception thrown by the
                    // target method itself.
                    throw e.cause ?: e
                }
                decoded[index] = charValue
                try {
                    val args = arrayOfNulls<Any>(2)
                    args[1] = state
                    args[0] = state
                    // The loop never increments state.index directly; this call, which receives
                    // the shared state as both arguments, is what advances it.
                    var method = MethodResolver.getCachedMethod(-1392340611)
                    if (method == null) {
                        method = MethodResolver.resolveMethod((ViewConfiguration.getTapTimeout() shr 16).toChar(),
                                50 - ExpandableListView.getPackedPositionType(0L),
                                ViewConfiguration.getScrollBarSize() shr 8, -189966947, false, "",
                                arrayOf<Class<*>>(Any::class.java, Any::class.java))
                    }
                    (method as Method).invoke(null, *args)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val step = loopSeed + 125
                loopState = step % 128
            }
            // Left rotation stored in state before use. Example with length 5 and rotation 2:
            // "abcde" becomes "cdeab". Rotation must not exceed length.
            if (rotation > 0) {
                state.rotation = rotation
                val copy = CharArray(length)
                System.arraycopy(decoded, 0, copy, 0, length)
                System.arraycopy(copy, 0, decoded, length - state.rotation, state.rotation)
                System.arraycopy(copy, state.rotation, decoded, 0, length - state.rotation)
            }
            if (reverse) {
                val step = loopState + 125
                loopSeed = step % 128
                val reversed: CharArray
                if (step % 2 == 0) {
                    reversed = CharArray(length)
                    state.index = 1
                } else {
                    reversed = CharArray(length)
                    state.index = 0
                }
                // Fills reversed[i] from decoded[length - i - 1], for example "cdeab" to "baedc".
                // The index again advances only through the call below, which uses the same cache
                // key as the per-char loop.
                while (state.index < length) {
                    reversed[state.index] = decoded[length - state.index - 1]
                    try {
                        val args = arrayOfNulls<Any>(2)
                        args[1] = state
                        args[0] = state
                        var method = MethodResolver.getCachedMethod(-1392340611)
                        if (method == null) {
                            method = MethodResolver.resolveMethod((ViewConfiguration.getWindowTouchSlop() shr 8).toChar(),
                                    (ViewConfiguration.getDoubleTapTimeout() shr 16) + 50, Color.red(0),
                                    -189966947, false, "", arrayOf<Class<*>>(Any::class.java, Any::class.java))
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    val nextStep = loopSeed + 113
                    loopState = nextStep % 128
                }
                decoded = reversed
            }
            // The caller reads this slot back and interns it.
            out[0] = String(decoded)
        }
    }
}
