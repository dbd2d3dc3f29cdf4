/*
 * Stands in for a wallet push-provisioning listener: it takes the callbacks for supported-wallet
 * and card-provisioning results and forwards replies that it builds itself to the listener held by
 * ProvisioningListenerBase. Both supported-wallet callbacks answer with one synthesized wallet
 * entry for the configured wallet code, whose token is marked ReadyToProvision. Both
 * card-provisioning callbacks log a line, hold the calling thread for about twelve seconds, then
 * report WalletProvisioningInconclusive. Every label, tag and header string comes from one of two
 * companion decoders, decodeShifted and decodeXor, which share the companion keys and resolve
 * their per-character steps through MethodResolver.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.clickToPay

import android.graphics.Color
import android.graphics.PointF
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceDetail
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceType
import com.pelvinex.mobileEnablement.pushProvisioning.VPError
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.VPProvisionStatus
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWallet
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletCode
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPToken
import com.pelvinex.mobileEnablement.pushProvisioning.VPTokenStatus
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningInterface
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningListener
import com.pelvinex.mobileEnablement.pushProvisioning.codec.CharDecoder
import com.pelvinex.mobileEnablement.pushProvisioning.b.ShiftDecodeState
import com.pelvinex.mobileEnablement.pushProvisioning.logging.DebugLogger
import com.pelvinex.mobileEnablement.pushProvisioning.util.WalletTokenMapper
import com.pelvinex.mobileEnablement.pushProvisioningService.model.PushProvisioningModels
import com.pelvinex.mobileFoundation.dataProvider.Headers
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult
import java.lang.reflect.Method
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.collections.listOf

class ProvisioningFlow (
    listener: VisaPushProvisioningListener,
    walletCode: VPSupportedWalletCode
) : ProvisioningListenerBase(listener, walletCode) {
    /**
     * Log prefix picked once per instance from the wallet code given to the constructor; it heads
     * every DebugLogger line written by this class.
     */
    private val tag: String = when (walletCode) {
        VPSupportedWalletCode.GooglePayPushProvision -> decodeShifted(
            false,
            29 - (ViewConfiguration.getJumpTapTimeout() shr 16),
            "",
            View.combineMeasuredStates(0, 0) + 45,
            291 - PointF.length(0.0f, 0.0f).compareTo(0.0f)
        ).intern()
        VPSupportedWalletCode.SamsungPayPushProvision -> decodeXor(
            "",
            49 - AndroidCharacter.getMirror('0').code
        ).intern()
        VPSupportedWalletCode.VCEHPushProvision -> decodeShifted(
            true,
            (ViewConfiguration.getEdgeSlop() shr 16) + 10,
            "",
            42 - PointF.length(0.0f, 0.0f).compareTo(0.0f),
            SystemClock.uptimeMillis().compareTo(0L) + 290
        ).intern()
        else -> decodeXor(
            "",
            1 - ExpandableListView.getPackedPositionForGroup(0).compareTo(0L)
        ).intern()
    }

    override fun supportedWalletSuccess(
        provisioning: VisaPushProvisioningInterface,
        response: VPSupportedWalletResponse
    ) {
        // Scans the reported wallets only for the first one whose code matches this flow's wallet,
        // logging its provisioning status when it is anything other than ReadyToProvision; the
        // mapped token is built before the code check, so it is computed for each wallet visited
        // up to the match.
        for (wallet in response.wallets) {
            val token = WalletTokenMapper.tokenFor(wallet)
            if (wallet.code != walletCode()) {
                continue
            }
            val tagWithSpace = walletTag(walletCode())
            if (token.provisionStatus != VPProvisionStatus.ReadyToProvision) {
                DebugLogger.log("$tag$tagWithSpace ${token.provisionStatus.name}$tagWithSpace")
            }
            break
        }

        // Whatever the response held, and even when no wallet matched, the listener receives the
        // single synthesized entry for this flow's wallet code.
        sendSupportedWallets(provisioning, walletDeviceType(walletCode()))
    }

    override fun supportedWalletFailure(
        provisioning: VisaPushProvisioningInterface,
        error: VPError
    ) {
        // These three expressions are evaluated and their values dropped; the error never reaches
        // the listener.
        walletTag(walletCode())
        error.code
        error.description

        // A failed lookup gets the same reply as a successful one: the listener sees
        // supportedWalletSuccess with the synthesized wallet.
        sendSupportedWallets(provisioning, walletDeviceType(walletCode()))
    }

    override fun cardProvisioningSuccess(
        provisioning: VisaPushProvisioningInterface,
        response: VPCardProvisioningResponse
    ) {
        val tagWithSpace = walletTag(walletCode())
        // Logs a fixed UnknownErrorOccured code and description instead of anything from the
        // response, then takes the same path as a failure.
        DebugLogger.log("$tag$tagWithSpace$tagWithSpace ${VPErrorType.UnknownErrorOccured.code} ${VPErrorType.UnknownErrorOccured.description}")
        sendCardFailure(provisioning)
    }

    override fun cardProvisioningFailure(
        provisioning: VisaPushProvisioningInterface,
        error: VPError
    ) {
        val tagWithSpace = walletTag(walletCode())
        // The incoming error is not logged; the line carries the same fixed UnknownErrorOccured
        // code and description as the success path.
        DebugLogger.log("$tag$tagWithSpace$tagWithSpace ${VPErrorType.UnknownErrorOccured.code} ${VPErrorType.UnknownErrorOccured.description}")
        sendCardFailure(provisioning)
    }

    /**
     * Maps a wallet code to the device type placed on the synthesized token: VCEHPushProvision
     * gets Web, every other code gets CurrentDevice.
     */
    private fun walletDeviceType(code: VPSupportedWalletCode): VPDeviceType {
        return when (code) {
            VPSupportedWalletCode.GooglePayPushProvision -> VPDeviceType.CurrentDevice
            VPSupportedWalletCode.SamsungPayPushProvision -> VPDeviceType.CurrentDevice
            VPSupportedWalletCode.VCEHPushProvision -> VPDeviceType.Web
            else -> VPDeviceType.CurrentDevice
        }
    }

    /**
     * Builds the one-entry wallet list sent to the listener; with the device types produced by
     * walletDeviceType, only the Web case leaves the device detail null.
     */
    private fun sendSupportedWallets(provisioning: VisaPushProvisioningInterface, deviceType: VPDeviceType) {
        var deviceDetailPotential: VPDeviceDetail? = null
        val isDeviceType = (deviceType == VPDeviceType.PairedDevice || deviceType == VPDeviceType.CurrentDevice)
        if (isDeviceType) {
            deviceDetailPotential = VPDeviceDetail()
        }

        val supportedList = mutableListOf<VPSupportedWallet>()

        // The list always has exactly one wallet, and that wallet has exactly one token, with both
        // token and provision status set to ReadyToProvision.
        supportedList.add(
            VPSupportedWallet(
                walletCode(),
                walletLabel(walletCode()),
                "",
                decodeXor("", KeyEvent.getDeadChar(0, 0) + 1).intern(),
                decodeXor("", SystemClock.elapsedRealtimeNanos().compareTo(0L)).intern(),
                decodeXor("", (ViewConfiguration.getScrollBarSize() shr 8) + 1).intern(),
                listOf(VPToken(deviceType, deviceDetailPotential, VPTokenStatus.ReadyToProvision, VPProvisionStatus.ReadyToProvision)),
                ""
            )
        )

        listener().supportedWalletSuccess(provisioning, VPSupportedWalletResponse(supportedList))
    }

    /**
     * Reports WalletProvisioningInconclusive to the listener, filling the error's code and
     * description from that same enum entry.
     */
    private fun sendWalletFailure(provisioning: VisaPushProvisioningInterface) {
        listener().cardProvisioningFailure(
            provisioning,
            VPError(
                VPErrorType.WalletProvisioningInconclusive,
                VPErrorType.WalletProvisioningInconclusive.code,
                VPErrorType.WalletProvisioningInconclusive.description,
                ""
            )
        )
    }

    private fun sendCardFailure(provisioning: VisaPushProvisioningInterface) {
        // Two decoded strings form a single header pair for the response built below.
        val headers = Headers.of(
            decodeShifted(
                true,
                57 - AndroidCharacter.getMirror('0').code,
                "",
                KeyEvent.normalizeMetaState(0) + 9,
                272 - KeyEvent.getDeadChar(0, 0)
            ).intern(),
            decodeShifted(
                false,
                ((Process.getThreadPriority(0) + 20) shr 6) + 1,
                "",
                TextUtils.indexOf("", "", 0) + 11,
                MotionEvent.axisFromString("") + 272
            ).intern()
        )
        // Response body with two decoded fields, wrapped below in a 200 result that is never
        // passed on.
        val nativePayload = PushProvisioningModels.ResponseBody(
            decodeXor("", SystemClock.currentThreadTimeMillis().compareTo(-1L)).intern(),
            decodeShifted(
                false,
                View.MeasureSpec.makeMeasureSpec(0, 0) + 1,
                "",
                6 - TextUtils.lastIndexOf("", '0'),
                266 - SystemClock.elapsedRealtime().compareTo(0L)
            ).intern()
        )
        // The Success value is only the result of each blocking block and is then discarded; the
        // listener receives the failure sent after the loop.
        val success = NetworkResult.Success(200, headers, nativePayload)
        // Blocks for one second on each of twelve rounds before reporting the result.
        for (round in 1 until 13) {
            // runBlocking holds whichever thread made the callback for the whole wait, so the
            // reply arrives about twelve seconds after the call.
            runBlocking {
                delay(1000L)
                success
            }
        }
        sendWalletFailure(provisioning)
    }

    /**
     * Per-wallet tag placed around the token status and error text in log lines; the when covers
     * all five wallet codes without an else branch, so a new enum entry will not compile until it
     * gets a branch here.
     */
    private fun walletTag(walletCode: VPSupportedWalletCode): String {
        return when (walletCode) {
            VPSupportedWalletCode.GooglePayPushProvision -> decodeShifted(
                true,
                7 - (KeyEvent.getMaxKeyCode() shr 16),
                "",
                10 - View.resolveSizeAndState(0, 0, 0),
                KeyEvent.normalizeMetaState(0) + 263
            ).intern()
            VPSupportedWalletCode.SamsungPayPushProvision ->
                decodeXor("", (ViewConfiguration.getFadingEdgeLength() shr 16) + 1).intern()
            VPSupportedWalletCode.VCEHPushProvision,
            VPSupportedWalletCode.MCTCPushProvision,
            VPSupportedWalletCode.SwooPayPushProvision ->
                decodeXor("", TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f) + 1).intern()
        }
    }

    /**
     * Display label for the synthesized wallet entry, chosen per code like walletTag, with VCEH,
     * MCTC and SwooPay sharing one decoded value.
     */
    private fun walletLabel(walletCode: VPSupportedWalletCode): String {
        return when (walletCode) {
            VPSupportedWalletCode.GooglePayPushProvision -> decodeShifted(
                true,
                (ViewConfiguration.getJumpTapTimeout() shr 16) + 3,
                "",
                SystemClock.elapsedRealtimeNanos().compareTo(0L) + 5,
                (ViewConfiguration.getTapTimeout() shr 16) + 266
            ).intern()
            VPSupportedWalletCode.SamsungPayPushProvision ->
                decodeXor("", -TextUtils.indexOf("", '0')).intern()
            VPSupportedWalletCode.VCEHPushProvision,
            VPSupportedWalletCode.MCTCPushProvision,
            VPSupportedWalletCode.SwooPayPushProvision ->
                decodeXor("", 1 - TextUtils.indexOf("", "", 0, 0)).intern()
        }
    }

    internal companion object {
        /**
         * Mutable keys shared by every decode call in the process: decodeXor reads xorKey, and
         * decodeShifted passes seedKey to its per-character mapping.
         */
        private var xorKey: Long = -6835668978675097641L
        private var seedKey: Int = 281607836

        // Decodes a string by shifting each character, then rotating and optionally reversing the result.
        private fun decodeShifted(reverse: Boolean, rotation: Int, encoded: String, length: Int, offset: Int): String {
            // Each pass reads source at state.index, so encoded must have at least length
            // characters.
            val source = encoded.toCharArray()
            val state = ShiftDecodeState()
            var result = CharArray(length)
            state.index = 0
            while (state.index < length) {
                state.current = source[state.index]
                // First step for each character: add offset to its code, then pass that value and
                // seedKey to the resolved method, whose Char replaces it.
                result[state.index] = (offset + state.current.code).toChar()
                val index = state.index
                val mapped = try {
                    // Reuses a cached Method for this id when one exists and resolves it
                    // otherwise; the call is static, so null is passed as the receiver.
                    val method = MethodResolver.cached(-1833559168)
                        ?: MethodResolver.resolve(
                            (ViewConfiguration.getLongPressTimeout() shr 16).toChar(),
                            (ViewConfiguration.getEdgeSlop() shr 16) + 50,
                            KeyEvent.getMaxKeyCode() shr 16,
                            -887496864, false, "",
                            arrayOf<Class<*>>(Int::class.java, Int::class.java)
                        )
                    (method as Method).invoke(null, result[index].code, seedKey) as Char
                } catch (e: Throwable) {
                    // Method.invoke wraps failures in InvocationTargetException, so the cause is
                    // rethrown so that callers see the original exception.
                    throw e.cause ?: e
                }
                result[index] = mapped
                try {
                    // Nothing else in the loop changes state.index, so ending the loop depends on
                    // this call advancing it.
                    val method = MethodResolver.cached(-1392340611)
                        ?: MethodResolver.resolve(
                            Color.green(0).toChar(),
                            (ViewConfiguration.getTouchSlop() shr 8) + 50,
                            -1 - MotionEvent.axisFromString(""),
                            -189966947, false, "",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Rotates left by rotation: for length 5 and rotation 2, "abcde" becomes "cdeab". A
            // rotation larger than length makes arraycopy throw.
            if (rotation > 0) {
                state.rotation = rotation
                val copy = CharArray(length)
                System.arraycopy(result, 0, copy, 0, length)
                System.arraycopy(copy, 0, result, length - state.rotation, state.rotation)
                System.arraycopy(copy, state.rotation, result, 0, length - state.rotation)
            }
            // Writes the characters in reverse order, so "cdeab" becomes "baedc"; as in the main
            // loop, the resolved call is what moves state.index forward.
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    reversed[state.index] = result[length - state.index - 1]
                    try {
                        val method = MethodResolver.cached(-1392340611)
                            ?: MethodResolver.resolve(
                                KeyEvent.normalizeMetaState(0).toChar(),
                                Process.getElapsedCpuTime().compareTo(0L) + 49,
                                ViewConfiguration.getMinimumFlingVelocity() shr 16,
                                -189966947, false, "",
                                arrayOf<Class<*>>(Any::class.java, Any::class.java)
                            )
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                result = reversed
            }
            return String(result)
        }

        // Decodes a string whose characters past the first four are mixed with the key.
        private fun decodeXor(encoded: String, seed: Int): String {
            // CharDecoder.prepare turns the encoded text, the seed and the derived key into a
            // working array whose first four characters act as a repeating mask and are left out
            // of the result.
            val source = encoded.toCharArray()
            val decoder = CharDecoder()
            val chars = CharDecoder.prepare(xorKey xor 0x7123ea92009d022aL, source, seed)
            // Starts at index 4; offset is the zero-based position of the output character, so
            // index 6 has offset 2 and is masked with chars[2].
            decoder.index = 4
            while (decoder.index < chars.size) {
                decoder.offset = decoder.index - 4
                val index = decoder.index
                // Each character is XORed with the mask character at index mod 4, then the
                // resolved method combines that value, its position and xorKey into the final
                // Char.
                val mixed = (chars[decoder.index].code xor chars[decoder.index % 4].code).toLong()
                val position = decoder.offset.toLong()
                val key = xorKey
                chars[index] = try {
                    val method = MethodResolver.cached(789149856)
                        ?: MethodResolver.resolve(
                            View.MeasureSpec.getMode(0).toChar(),
                            50 - (ViewConfiguration.getScrollBarFadeDuration() shr 16),
                            ExpandableListView.getPackedPositionGroup(0L),
                            1990638656, false, "",
                            arrayOf<Class<*>>(Long::class.java, Long::class.java, Long::class.java)
                        )
                    (method as Method).invoke(null, mixed, position, key) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                try {
                    // The loop ends only because this call moves decoder.index forward; without it
                    // the same character would be processed over and over.
                    val method = MethodResolver.cached(-1633414010)
                        ?: MethodResolver.resolve(
                            (Process.myPid() shr 22).toChar(),
                            50 - ExpandableListView.getPackedPositionGroup(0L),
                            ViewConfiguration.getKeyRepeatDelay() shr 16,
                            -955527066, false, "",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java)
                        )
                    (method as Method).invoke(null, decoder, decoder)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Returns everything after the four mask characters; an array shorter than four makes
            // the String constructor throw.
            return String(chars, 4, chars.size - 4)
        }
    }
}
