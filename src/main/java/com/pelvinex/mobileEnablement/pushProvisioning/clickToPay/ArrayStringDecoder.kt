/*
 * Decodes one string per wallet code when an instance is built and hands it back from
 * getDecodedText. decodeChars runs a fixed pipeline. First it maps every char of charTable through
 * a method found by reflection. It then copies a window of `length` chars starting at `start`.
 * Where flag bytes are given, it remaps each char through one of two methods, passing in the
 * previous output char. Finally it rotates, optionally reverses and subtracts a shift. Methods
 * come from MethodResolver's cache and are resolved only on a miss. The companion counters are
 * shared by every instance and are updated on each call without any locking.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.clickToPay

import android.media.AudioTrack
import android.os.SystemClock
import android.text.AndroidCharacter
import android.util.TypedValue
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletCode
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningListener
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.DecodeState2
import java.lang.reflect.Method

/**
 * Declared open, so subclasses may override getDecodedText; the decoding itself happens once, in
 * init, before any subclass code runs.
 */
open class ArrayStringDecoder(
    listener: VisaPushProvisioningListener,
    code: VPSupportedWalletCode = VPSupportedWalletCode.GooglePayPushProvision
) : DecoderBase(listener, code) {

    /**
     * Set exactly once in init and never reassigned; getDecodedText returns this same value on
     * every call.
     */
    private val decodedText: String

    init {
        // Each wallet code decodes its own encoded text
        decodedText = when (code) {
            VPSupportedWalletCode.GooglePayPushProvision -> {
                val params = intArrayOf()
                val out = arrayOfNulls<Any>(1)
                // decodeChars only returns its result through out[0], which it writes as its last
                // step. Interning makes equal decoded strings share one instance.
                decodeChars(true, params,
                        "",
                        out)
                (out[0] as String).intern()
            }
            // This arm matches the one above except for its encoded text; both pass reverse =
            // true, so the pipeline's reversal stage runs.
            VPSupportedWalletCode.SamsungPayPushProvision -> {
                val params = intArrayOf()
                val out = arrayOfNulls<Any>(1)
                decodeChars(true, params,
                        "",
                        out)
                (out[0] as String).intern()
            }
            else -> {
                // Catches every code not matched above and is the only arm that passes reverse =
                // false, so its output is not reversed.
                val params = intArrayOf()
                val out = arrayOfNulls<Any>(1)
                decodeChars(false, params,
                        "",
                        out)
                (out[0] as String).intern()
            }
        }
    }

    /**
     * The counter arithmetic does not touch decodedText, so the result is always the cached
     * string. Example: callState 0 gives count 71, callSeed 71 and then callState 76.
     */
    override fun getDecodedText(): String {
        val count = callState + 71
        callSeed = count % 128
        val seed = callSeed
        val text = decodedText
        val next = seed + 5
        callState = next % 128
        return text
    }

    companion object {
        /**
         * Companion state is shared across all instances. The `% 128` updates keep these values in
         * 0..127 as long as the sums stay non-negative.
         */
        private var loopState = 0
        private var loopSeed = 1
        private var callSeed = 1
        private var callState = 0
        /**
         * Source alphabet for every decode; decodeChars maps a fresh copy each call and never
         * writes back to this array.
         */
        private var charTable: CharArray? = charArrayOf()

        // params holds start, length, shift and rotation; flags select the mapping per char
        private fun decodeChars(reverse: Boolean, params: IntArray, encoded: String?, out: Array<Any?>) {
            // One flag byte per output char selects which remapping method is applied to that
            // char; a null `encoded` skips the flag stage entirely.
            val flags = encoded?.toByteArray(charset(""))
            val state = DecodeState2()
            val start = params[0]
            val length = params[1]
            val shift = params[2]
            val rotation = params[3]
            var table = charTable
            if (table != null) {
                val tableLength = table.size
                // The mapped table goes into a new array, so repeated calls always start from the
                // unmapped charTable.
                val decodedTable = CharArray(tableLength)
                var i = 0
                while (i < tableLength) {
                    val step = loopSeed + 17
                    loopState = step % 128
                    // Both branches look up the same cached method with the char code as the only
                    // argument and store the result at index i. They differ only in the values
                    // passed to resolveMethod on a cache miss.
                    if (step % 2 != 0) {
                        val c = table[i]
                        val charValue: Char
                        try {
                            val args = arrayOf<Any?>(c.code)
                            // The cache is consulted first, so resolveMethod runs only when
                            // nothing is cached under this key.
                            var method = MethodResolver.getCachedMethod(-1634038606)
                            if (method == null) {
                                val elapsedRealtime = SystemClock.elapsedRealtime()
                                // The sign of elapsedRealtime is reduced to -1, 0 or 1 and then
                                // decremented. Since the boot clock is positive once the device is
                                // running, this normally yields char 0.
                                val first = ((if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1) - 1).toChar()
                                val second = 50 - View.resolveSizeAndState(0, 0, 0)
                                val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                                method = MethodResolver.resolveMethod(first, second,
                                        if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1,
                                        -952809390, false, "", arrayOf<Class<*>>(Int::class.javaPrimitiveType!!))
                            }
                            // A null receiver means the resolved method must be static. Its boxed
                            // Char result becomes the mapped table entry.
                            charValue = (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            // Reflection wraps exceptions thrown by the target method; rethrowing
                            // the cause gives callers the original exception instead of the
                            // wrapper.
                            throw e.cause ?: e
                        }
                        decodedTable[i] = charValue
                        continue
                    }
                    val c = table[i]
                    val charValue: Char
                    try {
                        val args = arrayOf<Any?>(c.code)
                        var method = MethodResolver.getCachedMethod(-1634038606)
                        if (method == null) {
                            val first = View.combineMeasuredStates(0, 0).toChar()
                            val second = (ViewConfiguration.getTouchSlop() shr 8) + 50
                            val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                            method = MethodResolver.resolveMethod(first, second,
                                    (if (currentThreadTimeMillis < -1L) -1 else if (currentThreadTimeMillis == -1L) 0 else 1)
                                            - 1, -952809390, false, "", arrayOf<Class<*>>(Int::class.javaPrimitiveType!!))
                        }
                        charValue = (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    decodedTable[i] = charValue
                    i++
                }
                table = decodedTable
            }
            var chars = CharArray(length)
            // Copies table[start until start + length]. The window must fit inside the table, or
            // System.arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(table, start, chars, 0, length)
            if (flags != null) {
                val result = CharArray(length)
                state.index = 0
                var previous = '\u0000'
                while (state.index < length) {
                    val step = loopSeed + 53
                    loopState = step % 128
                    // Both parity arms test the same condition: a flag byte of 1 selects the first
                    // two-argument method and any other byte selects the second.
                    if (if (step % 2 != 0) flags[state.index] == 1.toByte() else flags[state.index] == 1.toByte()) {
                        val index = state.index
                        val current = chars[state.index]
                        val charValue: Char
                        try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = previous.code
                            args[0] = current.code
                            var method = MethodResolver.getCachedMethod(-1373708814)
                            if (method == null) {
                                val maxVolume = AudioTrack.getMaxVolume()
                                method = MethodResolver.resolveMethod(((if (maxVolume > 0.0f) 1
                                        else if (maxVolume == 0.0f) 0 else -1) - 1).toChar(), View.getDefaultSize(0, 0) + 50,
                                        View.combineMeasuredStates(0, 0), -139388654, false, "",
                                        arrayOf<Class<*>>(Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!))
                            }
                            charValue = (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        result[index] = charValue
                    } else {
                        val index = state.index
                        val current = chars[state.index]
                        val charValue: Char
                        try {
                            val args = arrayOfNulls<Any>(2)
                            args[1] = previous.code
                            args[0] = current.code
                            var method = MethodResolver.getCachedMethod(-2118661386)
                            if (method == null) {
                                method = MethodResolver.resolveMethod((48
                                        - AndroidCharacter.getMirror('0').code).toChar(),
                                        50 - (ViewConfiguration.getWindowTouchSlop() shr 8),
                                        ViewConfiguration.getTapTimeout() shr 16, -669512170, false, "",
                                        arrayOf<Class<*>>(Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!))
                            }
                            charValue = (method as Method).invoke(null, *args) as Char
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        result[index] = charValue
                    }
                    // Chains the freshly produced char into the next iteration's second argument.
                    previous = result[state.index]
                    try {
                        val args = arrayOfNulls<Any>(2)
                        args[1] = state
                        args[0] = state
                        // The loop never increments state.index itself; it depends on this call,
                        // which receives the shared state object as both arguments, to advance it.
                        // Otherwise the loop would not end.
                        var method = MethodResolver.getCachedMethod(1208039797)
                        if (method == null) {
                            val first = (ViewConfiguration.getScrollBarSize() shr 8).toChar()
                            val maxVolume = AudioTrack.getMaxVolume()
                            val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
                            method = MethodResolver.resolveMethod(first,
                                    (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 49,
                                    if (packedPositionForGroup < 0L) -1 else if (packedPositionForGroup == 0L) 0 else 1,
                                    296680853, false, "", arrayOf<Class<*>>(Any::class.java, Any::class.java))
                        }
                        (method as Method).invoke(null, *args)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                chars = result
            }
            // Rotates left by `rotation`, which must not exceed length. Example with length 5 and
            // rotation 2: "abcde" has its first two chars "ab" moved to the end, giving "cdeab".
            if (rotation > 0) {
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                val split = length - rotation
                System.arraycopy(copy, 0, chars, split, rotation)
                System.arraycopy(copy, rotation, chars, 0, split)
            }
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    val step = loopSeed + 31
                    loopState = step % 128
                    val next: Int
                    if (step % 2 != 0) {
                        reversed[state.index] = chars[length shl state.index]
                        next = state.index / 0
                    } else {
                        // On the even-step branch each position i takes chars[length - i - 1]. For
                        // example, "cdeab" becomes "baedc".
                        reversed[state.index] = chars[length - state.index - 1]
                        next = state.index + 1
                    }
                    state.index = next
                }
                chars = reversed
            }
            if (shift > 0) {
                val step = loopSeed + 65
                loopState = step % 128
                state.index = 0
                while (state.index < length) {
                    // params[2] is the same value as shift. Each code drops by it; for example,
                    // 'd' (100) with shift 3 becomes 'a' (97). Codes below the shift wrap around
                    // through toChar.
                    chars[state.index] = (chars[state.index].code - params[2]).toChar()
                    state.index++
                    val nextStep = loopSeed + 27
                    loopState = nextStep % 128
                }
            }
            // The single output slot the caller reads back and interns.
            out[0] = String(chars)
        }
    }
}
