/*
 * Reports a supported-wallets fetch as failed and decodes the strings used in the log entry. run()
 * calls the optional listener's onStart, builds one EmptyEncryptedPayload error, logs a failure
 * event whose three label strings are decoded at runtime, then passes that error to the
 * interface's listener. decodeString turns each pair of ints into four chars through a
 * sixteen-round Feistel-style pass. Its key transform, round mixing and per-block step are Method
 * objects fetched through MethodResolver and invoked reflectively. The companion's stateIndex and
 * stateBase are shared by every call and instance.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import android.media.AudioTrack
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.analytics.EventLogger
import com.pelvinex.mobileEnablement.pushProvisioning.crypto.CipherBlock
import com.pelvinex.mobileEnablement.pushProvisioning.errors.VPErrorFactory
import com.pelvinex.mobileEnablement.pushProvisioning.listeners.WalletFetchListener
import java.lang.reflect.Method

/**
 * Reports the supported wallets fetch as failed with an empty encrypted payload error.
 *
 * @param fetchWalletListener Optional listener notified before the failure is reported.
 * @param impl The interface whose listener receives the failure.
 */
internal class FetchSupportedWalletsTask(
    private val fetchWalletListener: WalletFetchListener?,
    private val impl: VisaVCEHPushProvisioningInterfaceImpl
) {

    /**
     * Logs and reports the supported wallets failure.
     */
    fun run() {
        // run has no branch, so the listener always sees onStart and then a failure, never a
        // success.
        fetchWalletListener?.onStart()
        // This one error object supplies the description and code in the log entry and is also the
        // value sent to supportedWalletFailure, so the two always match.
        val vpError = VPErrorFactory.createError(VPErrorType.EmptyEncryptedPayload)
        // The sign of maxVolume becomes -1, 0 or 1 and is added to 8 to give the length of the
        // third label. Its input has 6 ints, giving 12 decoded chars, so a positive volume keeps
        // the first 9.
        val maxVolume = AudioTrack.getMaxVolume()
        // Log the Failure event.
        EventLogger.logEvent(
            decodeString(intArrayOf(-1477137449, -962846650, 663549045, 2121689040, 1861895093, -2043039311, 923505123, -111130290, -937325367, 1136984802), 18 - android.os.Process.getGidForName("")).intern(),
            decodeString(intArrayOf(833153527, 1095618025, -872986864, 2097364577, 790630449, -188107189, 369361617, -1315953724, -1478937258, -1842871646, -364713330, 1447616726), 21 - (ViewConfiguration.getFadingEdgeLength() shr 16)).intern(),
            vpError.type.description,
            decodeString(intArrayOf(-2019207864, -1280703054, -687432685, -1991052519, -364713330, 1447616726), (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 8).intern(),
            vpError.type.code,
            WalletSessionState.cardInformation?.cardBrand?.name ?: ""
        )
        // Notify the listener of the failure.
        impl.listener.supportedWalletFailure(impl, vpError)
    }

    /**
     * Shared by all instances; decodeString reads and rewrites these fields with no
     * synchronization.
     */
    companion object
    {
        private var stateIndex = 0
        private var stateBase = 1

        // Key for decoding the embedded strings (placeholder values).
        private val cipherKey: IntArray? = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

        /**
         * Decodes an embedded string from its encrypted block form and keeps its first [count] characters.
         */
        private fun decodeString(input: IntArray, count: Int): String {
            // The block object carries the read position and the left and right 32-bit halves. It
            // is also the state argument handed to the reflected helpers.
            val mCipherBlock = CipherBlock()
            val tempArray = CharArray(4)
            // Each input int yields two chars. The input length must be even because each block
            // reads index and index+1, and count must not exceed input.size * 2.
            val output = CharArray(input.size * 2)
            var password = cipherKey
            // Each key word is passed through a single-int reflected method. After this block,
            // only password's length is read, where it sizes key.
            if (password != null) {
                stateIndex = (stateBase + 21) % 128
                val currKey = IntArray(password.size)
                for (i in 0 until password.size) {
                    currKey[i] = try {
                        // A cached Method is looked up by id first. Only when that returns null is
                        // it resolved, with arguments computed from runtime values.
                        val method = MethodResolver.lookup(-1633770487) ?: run {
                            val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
                            val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                            val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                            MethodResolver.resolve(
                                (elapsedCpuTime.compareTo(0L) - 1).toChar(),
                                currentThreadTimeMillis.compareTo(-1L) + 49,
                                1 - globalActionKeyTimeout.compareTo(0L),
                                -953065239,
                                false,
                                "k",
                                arrayOf<Class<*>>(Integer.TYPE)
                            )
                        }
                        (method as Method).invoke(null, password[i]) as Int
                    } catch (e: Throwable) {
                        // Unwraps the invocation wrapper so callers receive the helper's own
                        // exception, or the original one if it has no cause.
                        throw e.cause ?: e
                    }
                }
                password = currKey
            }
            // Throws NullPointerException if cipherKey is null, because password then stays null.
            val key = IntArray(password!!.size)
            var mKey = cipherKey
            // Applies the same single-int transform to cipherKey again. This result is the one
            // copied into key.
            if (mKey != null) {
                stateIndex = (stateBase + 111) % 128
                val currKey = IntArray(mKey.size)
                for (i in 0 until mKey.size) {
                    currKey[i] = try {
                        val method = MethodResolver.lookup(-1633770487) ?: MethodResolver.resolve(
                            View.MeasureSpec.makeMeasureSpec(0, 0).toChar(),
                            TextUtils.getCapsMode("", 0, 0) + 50,
                            KeyEvent.getModifierMetaStateMask().toByte() + 1,
                            -953065239,
                            false,
                            "k",
                            arrayOf<Class<*>>(Integer.TYPE)
                        )
                        (method as Method).invoke(null, mKey[i]) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }

                stateIndex = (stateBase + 83) % 128

                mKey = currKey
            }
            // Both arrays come from cipherKey, so their lengths match. The rounds later read
            // key[0] through key[17], so at least 18 words are needed.
            java.lang.System.arraycopy(mKey!!, 0, key, 0, password.size)
            // No line here advances index, so the loop ends only if a helper that receives
            // mCipherBlock moves it forward.
            mCipherBlock.index = 0

            while (mCipherBlock.index < input.size) {
                stateBase = (stateIndex + 123) % 128
                // Splits the two ints into 16-bit chars and rejoins them into halves. For example,
                // 0x00410042 becomes chars 0x0041 and 0x0042, and 0x0041 shl 16 + 0x0042 gives
                // back 0x00410042.
                tempArray[0] = (input[mCipherBlock.index] shr 16).toChar()
                tempArray[1] = input[mCipherBlock.index].toChar()
                tempArray[2] = (input[mCipherBlock.index + 1] shr 16).toChar()
                tempArray[3] = input[mCipherBlock.index + 1].toChar()
                mCipherBlock.left = (tempArray[0].code).shl(16) + tempArray[1].code
                mCipherBlock.right = (tempArray[2].code).shl(16) + tempArray[3].code
                // The key is passed through expandKey before and after each block, so every block
                // sees a key that the previous one has already changed.
                CipherBlock.expandKey(key)

                stateIndex = (stateBase + 1) % 128
                // Each round XORs left with key[i] and transforms it. It then mixes the
                // transformed value through the reflected "m" helper and moves the halves: right
                // becomes left, and the mix becomes the new right.
                for (i in 0..15) {
                    mCipherBlock.left = mCipherBlock.left xor key[i]
                    val transformed = CipherBlock.transform(mCipherBlock.left)
                    val mixed = try {
                        val method = MethodResolver.lookup(-1092990153) ?: run {
                            val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
                            val convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                            val currentThreadTimeMillis = SystemClock.currentThreadTimeMillis()
                            MethodResolver.resolve(
                                packedPositionForGroup.compareTo(0L).toChar(),
                                50 - (if (convertQuartSecToDecDegrees > 0.0) 1 else if (convertQuartSecToDecDegrees == 0.0) 0 else -1),
                                1 - currentThreadTimeMillis.compareTo(-1L),
                                -411725865,
                                false,
                                "m",
                                arrayOf<Class<*>>(Any::class.java, Integer.TYPE, Any::class.java, Any::class.java)
                            )
                        }
                        (method as Method).invoke(null, mCipherBlock, transformed, mCipherBlock, mCipherBlock) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    mCipherBlock.left = mCipherBlock.right
                    mCipherBlock.right = mixed
                    stateIndex = (stateBase + 115) % 128
                }
                // Swapping back undoes the exchange from the last round. Key words 16 and 17 are
                // then XORed into the right and left halves.
                val swapped = mCipherBlock.left
                mCipherBlock.left = mCipherBlock.right
                mCipherBlock.right = swapped
                mCipherBlock.right = mCipherBlock.right xor key[16]
                mCipherBlock.left = mCipherBlock.left xor key[17]
                val leftValue = mCipherBlock.left
                val rightValue = mCipherBlock.right
                // ushr splits each half without sign extension, so negative halves still give the
                // correct top char.
                tempArray[0] = (leftValue ushr 16).toChar()
                tempArray[1] = leftValue.toChar()
                tempArray[2] = (rightValue ushr 16).toChar()
                tempArray[3] = rightValue.toChar()
                CipherBlock.expandKey(key)
                // Writes four chars at index * 2. If index advances by 2 per block, the blocks
                // fill output contiguously: 0..3, then 4..7, and so on.
                output[mCipherBlock.index*2] = tempArray[0]
                output[mCipherBlock.index*2+1] = tempArray[1]
                output[mCipherBlock.index*2+2] = tempArray[2]
                output[mCipherBlock.index*2+3] = tempArray[3]
                try {
                    // Runs the per-block "n" helper on the block state after its output is stored.
                    val method = MethodResolver.lookup(-968693889) ?: run {
                        val zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout()
                        MethodResolver.resolve(
                            (1 - zoomControlsTimeout.compareTo(0L)).toChar(),
                            50 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                            ViewConfiguration.getWindowTouchSlop() shr 8,
                            -1611848801,
                            false,
                            "n",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                    }
                    (method as Method).invoke(null, mCipherBlock, mCipherBlock)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Keeps only the first count chars. For the first label, 10 ints give 20 chars, and
            // count is 18 minus a process gid lookup.
            return String(output, 0, count)
        }
    }
}
