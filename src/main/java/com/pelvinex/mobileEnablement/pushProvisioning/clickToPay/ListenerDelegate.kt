/*
 * Wraps a push-provisioning listener so that both initialization outcomes reach the wrapped
 * listener as an EmptyAppId failure. Each override logs what it replaced and then hands off to
 * failWithEmptyAppId. A companion object builds the log prefix once, when the class is
 * initialized. It does this by running each entry of a fixed char array through two reflectively
 * invoked static methods, then turning the results into a string.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.clickToPay

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Process
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.VPError
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.VPInitResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningInterface
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningListener
import com.pelvinex.mobileEnablement.pushProvisioning.logging.DebugLogger
import com.pelvinex.mobileEnablement.pushProvisioning.util.IndexHolder
import java.lang.reflect.Method

class ListenerDelegate(listener: VisaPushProvisioningListener) : ProvisioningListenerWrapper(listener) {

    /**
     * Any incoming error is dropped after logging, so callers never see the original code or
     * description.
     */
    override fun initializationFailure(sdk: VisaPushProvisioningInterface, error: VPError) {
        DebugLogger.debug("${logPrefix}initialization: replaced error Google Pay/Samsung Pay ${error.code} ${error.description} with error Google Pay/Samsung Pay ${VPErrorType.EmptyAppId.code} ${VPErrorType.EmptyAppId.description}")
        failWithEmptyAppId(sdk)
    }

    /**
     * A successful initialization is also reported as a failure, and initResponse is never
     * forwarded.
     */
    override fun initializationSuccess(sdk: VisaPushProvisioningInterface, initResponse: VPInitResponse) {
        DebugLogger.debug("${logPrefix}initialization: replaced success Google Pay/Samsung Pay  with error Google Pay/Samsung Pay ${VPErrorType.EmptyAppId.code} ${VPErrorType.EmptyAppId.description}")
        failWithEmptyAppId(sdk)
    }

    /**
     * This is the only place either override calls the wrapped listener, so both paths produce the
     * same VPError built from the EmptyAppId type, code and description.
     */
    private fun failWithEmptyAppId(sdk: VisaPushProvisioningInterface) {
        wrappedListener().initializationFailure(sdk, VPError(VPErrorType.EmptyAppId, VPErrorType.EmptyAppId.code, VPErrorType.EmptyAppId.description, ""))
    }

    companion object {
        /**
         * There are 24 entries. decode reads encodedChars[offset + position], so offset + length
         * must not exceed 24 or indexing throws.
         */
        private val encodedChars = charArrayOf(
            '\u98af', '\ucc94', '\u309c', '\u6491', '\uc880', '\u3caa', '\u60a2', '\ud4d3', '\u38ca',
            '\u6cd3', '\ud0f6', '\u04fa', '\u68b9', '\udc59', '2', '\u7400', '\ud82b', '\u0c25', '\u7036', '\ua404',
            '\u0843', '\u7c59', '\ua06e', '\u1479'
        )
        private const val DECODE_KEY = 6335067015991971057L

        /**
         * This is evaluated once, during companion initialization. The arguments come to length 24
         * (24 minus the trimmed length of an empty string) and offset 0, so the whole array is
         * decoded. intern() returns the pooled instance.
         */
        private val logPrefix: String = decode(
            24 - TextUtils.getTrimmedLength(""),
            TextUtils.indexOf("", ""),
            Color.red(0).toChar()
        ).intern()

        // Decodes `length` chars of encodedChars starting at `offset`, using reflectively resolved helpers.
        private fun decode(length: Int, offset: Int, key: Char): String {
            // holder.index acts as the loop counter in both loops, because the reflective call at
            // the end of each pass is what changes it.
            val holder = IndexHolder()
            // Each slot keeps the full Long result of the second pass; it is narrowed to a char
            // only in the second loop.
            val values = LongArray(length)
            holder.index = 0
            while (holder.index < length) {
                // Captured before the counter-changing call, so the store into values and the
                // position argument refer to the same slot.
                val position = holder.index
                val encoded = encodedChars[offset + position]
                val firstPass: Long = try {
                    // A cached Method is used when present; otherwise one is resolved from
                    // runtime-derived arguments. Here complexToFloat(0) is 0.0f, so floatSign is
                    // 0.
                    var method = MethodResolver.getCached(-1634008815)
                    if (method == null) {
                        val complexToFloat = TypedValue.complexToFloat(0)
                        val floatSign = if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        val timeSign = if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1
                        method = MethodResolver.resolve(
                            floatSign.toChar(),
                            TextUtils.indexOf("", "", 0) + 50,
                            1 - timeSign,
                            -952842767,
                            false,
                            "c",
                            arrayOf<Class<*>>(Integer.TYPE)
                        )
                    }
                    (method as Method).invoke(null, encoded.code) as Long
                } catch (e: Throwable) {
                    // Reflection wraps a thrown exception in InvocationTargetException; rethrowing
                    // the cause propagates the invoked method's own exception.
                    throw e.cause ?: e
                }
                // Combines the first-pass value with the char's position, DECODE_KEY and the key
                // char's code.
                val secondPass: Long = try {
                    var method = MethodResolver.getCached(-1569773064)
                    if (method == null) {
                        method = MethodResolver.resolve(
                            (-1 - TextUtils.lastIndexOf("", '0')).toChar(),
                            50 - (Process.myPid() shr 22),
                            ViewConfiguration.getPressedStateDuration() shr 16,
                            -71242472,
                            false,
                            "f",
                            arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE, Integer.TYPE)
                        )
                    }
                    (method as Method).invoke(null, firstPass, position.toLong(), DECODE_KEY, key.code) as Long
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                values[position] = secondPass
                try {
                    // Receives holder as both arguments. Nothing else in this loop changes
                    // holder.index, so termination depends on this call advancing it.
                    var method = MethodResolver.getCached(119672954)
                    if (method == null) {
                        method = MethodResolver.resolve(
                            (ViewConfiguration.getWindowTouchSlop() shr 8).toChar(),
                            50 - (ViewConfiguration.getScrollBarFadeDuration() shr 16),
                            Color.red(0),
                            1586353306,
                            false,
                            "i",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                    }
                    (method as Method).invoke(null, holder, holder)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // toInt().toChar() keeps only the low 16 bits of each stored Long.
            val chars = CharArray(length)
            // The counter is reset because the first loop leaves it at length.
            holder.index = 0
            while (holder.index < length) {
                chars[holder.index] = values[holder.index].toInt().toChar()
                try {
                    // This uses the same cache id as the first loop, so the Method is normally
                    // already resolved here.
                    var method = MethodResolver.getCached(119672954)
                    if (method == null) {
                        // A packed child position sets the sign bit, so packedSign is -1 and the
                        // second argument comes to 50.
                        val packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0)
                        val packedSign = if (packedPositionForChild < 0L) -1 else if (packedPositionForChild == 0L) 0 else 1
                        method = MethodResolver.resolve(
                            (TextUtils.lastIndexOf("", '0', 0) + 1).toChar(),
                            packedSign + 51,
                            Drawable.resolveOpacity(0, 0),
                            1586353306,
                            false,
                            "i",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                    }
                    (method as Method).invoke(null, holder, holder)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // The string has exactly length chars, one per decoded position.
            return String(chars)
        }
    }
}
