/*
 * Fetches a pending token in the caller's context, then switches to the main dispatcher to build a
 * current-device VPToken and report it to one of the owner's listeners. HandleResultOkCoroutine
 * does the fetch and hands the token, the activatePendingToken flag and fpan to
 * HandleResultOkInner, which runs as the block passed to withContext. The flag picks the callback:
 * the verify-wallet listener gets only the device token, while the card-provisioning listener gets
 * a list that also holds fpan when present. The companion's decodeString writes into out[0] a
 * string built from charTable by chaining reflectively resolved methods, and it updates the shared
 * counters stateA and stateB as it goes.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import android.graphics.ImageFormat
import android.os.Process
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceDetail
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceType
import com.pelvinex.mobileEnablement.pushProvisioning.VPProvisionStatus
import com.pelvinex.mobileEnablement.pushProvisioning.VPToken
import com.pelvinex.mobileEnablement.pushProvisioning.VPTokenStatus
import com.pelvinex.mobileEnablement.pushProvisioning.VPVerifyWalletResponse
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.util.IndexHolder
import com.pelvinex.mobileFoundation.dataProvider.Logger

import java.lang.reflect.Method

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Carries the owner, the flag and the optional fpan unchanged, so that invoke can run later as one
 * suspending step.
 */
internal class HandleResultOkCoroutine(
    private val impl: VisaVCEHPushProvisioningInterfaceImpl,
    private val activatePendingToken: Boolean,
    private val fpan: VPToken?,
) {

    /**
     * Loads the pending token (if a source is available), logs its status and
     * continues the result handling on the main thread.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // When pendingTokenSource is null, token is null and HandleResultOkInner falls back to the
        // already-provisioned statuses.
        val token: VPToken? = impl.pendingTokenSource?.fetchToken()
        // Concatenating onto an empty string makes this log the text "null" when the token or its
        // status is null, instead of failing.
        Logger.log("" + token?.tokenStatus)
        // withContext suspends until the inner block returns, so invoke finishes only after the
        // listener callback has run on the main thread.
        withContext(Dispatchers.Main, HandleResultOkInner(token, activatePendingToken, impl, fpan))
    }
}

// The main-thread part of HandleResultOkCoroutine: reports the token to the listener.
internal class HandleResultOkInner(
    private val vpToken: VPToken?,
    private val activatePendingToken: Boolean,
    private val owner: VisaVCEHPushProvisioningInterfaceImpl,
    private val fpan: VPToken?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        // With no token, the status becomes AlreadyProvisioned, the provision status becomes
        // AlreadyProvisionedAndSetAsDefault, and the reason is null. A device detail with no
        // arguments is always attached.
        val deviceToken = VPToken(
            VPDeviceType.CurrentDevice,
            VPDeviceDetail(),
            vpToken?.tokenStatus
                ?: VPTokenStatus.AlreadyProvisioned,
            vpToken?.provisionStatus
                ?: VPProvisionStatus.AlreadyProvisionedAndSetAsDefault,
            vpToken?.reason
        )

        // On the activation path fpan is ignored, and only the verify-wallet listener hears about
        // the result.
        if (activatePendingToken) {
            val listener = owner.verifyWalletListener

            // If verifyWalletListener is null, the result is dropped without any callback.
            listener?.verifyWalletSuccess(owner, VPVerifyWalletResponse(deviceToken))
        } else {
            // The device token always comes first, and fpan is appended second when it is
            // non-null, so the list holds one or two tokens.
            val list = mutableListOf(deviceToken)

            fpan?.let {list.add(it) }

            // Unlike the verify-wallet path, this listener is called without a null check.
            owner.listener.cardProvisioningSuccess(owner,
                VPCardProvisioningResponse(list)
            )
        }
    }

    companion object {
        /**
         * These fields are shared by every call to decodeString. stateB is only read in the shown
         * code, so it stays 1.
         */
        private var stateA: Int = 0
        private var stateB: Int = 1

        /**
         * decodeString reads count entries starting at offset, so the table must hold at least
         * offset + count chars.
         */
        private  var charTable: CharArray = CharArray(0);
        private  var seed: Long = -2908576460507505770L

        // Builds a string from charTable, mixing each entry through reflectively resolved helpers.
        private fun decodeString(count: Int,offset: Int,key: Char,out: Array<Any?>): Unit {
            // Everything runs inside one try, so a failure at any reflective step aborts the
            // decode and out[0] is left unset.
            try {
            val modulo = (2 % 2)
            var holder: IndexHolder = IndexHolder()
            // Holds one mixed Long per output char. These are filled in the first loop and
            // narrowed to chars in the second.
            var values = LongArray(count)
            holder.index=0
            // Each pass converts one char with a first method, mixes the result with the index,
            // seed and key code through a second, and then advances holder.index through a third.
            // The loop relies on that third call to end.
            while (holder.index < count) {
                var encoded = charTable[offset + holder.index]
                var raw : Long
                    val args = arrayOf<Any?>(encoded.code,)
                    // Methods are looked up in a cache by an int key, and resolve runs only on a
                    // miss, so later passes reuse the cached Method.
                    var method: Any? = MethodResolver.getCached(-1634008815)
                    if (method == null) {
                        method = MethodResolver.resolve(
                            (MotionEvent.axisFromString("") + 1).toChar(),
                            (ExpandableListView.getPackedPositionType(0L) + 50),
                            (ViewConfiguration.getZoomControlsTimeout().compareTo(0L) - 1),
                            -952842767,
                            false,
                            "",
                            arrayOf<Class<*>>(
                                Int::class.javaPrimitiveType!!
                            )
                        )
                    }
                    // Invoked with a null receiver, so the resolved method must be static; the
                    // result is cast straight to Long.
                    raw = (method as Method).invoke(null, *args) as Long
                    val mixArgs = arrayOf<Any?>(raw, holder.index.toLong(), seed, key.code)
                    var mixMethod: Any? = MethodResolver.getCached (-1569773064)
                    if (mixMethod == null){
                        mixMethod = MethodResolver.resolve(
                            (ViewConfiguration.getTapTimeout() shr 16).toChar(),
                            (TextUtils.indexOf("", "", 0, 0) + 50),
                            (MotionEvent.axisFromString("")+1),
                            -71242472,
                            false,
                            "",
                            arrayOf<Class<*>>(
                                Long::class.javaPrimitiveType!!,
                                Long::class.javaPrimitiveType!!,
                                Long::class.javaPrimitiveType!!,
                                Int::class.javaPrimitiveType!!
                            )
                        )
                    }
                    values[holder.index] = (mixMethod as Method).invoke(null, *mixArgs) as Long
                    val stepArgs = arrayOf<Any?>(holder, holder)
                    var stepMethod: Any? = MethodResolver.getCached (119672954)
                    if(stepMethod==null){
                        stepMethod = MethodResolver.resolve(
                            TextUtils.indexOf("", "", 0).toChar(),
                            (TextUtils.indexOf("", "") +50),
                            (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
                            1586353306,
                            false,
                            "",
                            arrayOf<Class<*>>(
                                Any::class.java,
                                Any::class.java
                            )
                        )
                    }
                    (stepMethod as Method).invoke(null, *stepArgs)
                // With stateB at 1, stateA becomes (1 + 45) % 128 = 46.
                val stateB1 = (stateB + 45)
                stateA = (stateB1 % 128)
                var stateB2=(stateB1 % 2)
            }
            val chars: CharArray = CharArray(count)
            holder.index = 0
            while (holder.index < count) {
                // With stateB at 1, this gives (1 + 71) % 128 = 72, which is even, so the else
                // branch is the one taken.
                stateA=(stateB+71) % 128
                if (stateA%2!=0) {
                    chars[holder.index] = values[holder.index].toInt().toChar()
                    val stepArgs = arrayOf<Any?>(holder, holder)
                    var stepMethod: Any? = MethodResolver.getCached(119672954)
                    if (stepMethod == null) {
                        stepMethod = MethodResolver.resolve(
                            ((Process.getThreadPriority(0)+ 20) shr 6).toChar(),
                            (ExpandableListView.getPackedPositionType(0L)+50),
                            (TextUtils.lastIndexOf("", '0')+1),
                            1586353306,
                            false,
                            "",
                            arrayOf<Class<*>>(
                                Any::class.java,
                                Any::class.java
                            )
                        )
                    }
                    (stepMethod as Method).invoke(null, *stepArgs)
                    throw NullPointerException()
                }else{
                    // Converting Long to Int to Char keeps the low 16 bits. For example, 0x10041
                    // becomes 0x0041, which is 'A'.
                    chars[holder.index] = values[holder.index].toInt().toChar()
                    val stepArgs = arrayOf<Any?>(holder, holder)
                    var stepMethod: Any? = MethodResolver.getCached(119672954)
                    if (stepMethod == null) {
                        stepMethod = MethodResolver.resolve(
                            (ViewConfiguration.getGlobalActionKeyTimeout().compareTo(0L) - 1).toChar(),
                            (View.resolveSizeAndState(0, 0, 0)+50),
                            (ImageFormat.getBitsPerPixel(0)+1),
                            1586353306,
                            false,
                            "",
                            arrayOf<Class<*>>(
                                Any::class.java,
                                Any::class.java
                            )
                        )
                    }
                    (stepMethod as Method).invoke(null, *stepArgs)

                }
            }
            // The function returns Unit and passes its result through out[0], so callers must
            // supply an array with at least one slot.
            out[0] = String(chars)
            }catch (t: Throwable){
                // Method.invoke wraps failures in InvocationTargetException. Rethrowing the cause
                // surfaces the underlying exception, while a throwable with no cause is rethrown
                // as is.
                var th: Throwable? = t.cause
                if (th != null){
                    throw th
                }
                else {
                    throw t
                }

            }
        }

    }

}
