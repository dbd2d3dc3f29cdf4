/*
 * Wraps a VisaPushProvisioningListener through ProvisioningListenerBase and rewrites
 * push-provisioning results before passing them to delegate(). A supported-wallet success with no
 * matching not-ready entry, or a supported-wallet failure, becomes a one-wallet success with a
 * ReadyToProvision token. A card-provisioning result, success or failure, becomes a success with
 * an AlreadyProvisioned token. The log prefix and scenario name are computed once at construction
 * and reused in DebugLogger messages. Their text, and most wallet fields, come from the
 * companion's decodeBlocks and decodeShifted, which walk a cursor forward through methods obtained
 * from MethodResolver.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.clickToPay

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceDetail
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceType
import com.pelvinex.mobileEnablement.pushProvisioning.VPError
import com.pelvinex.mobileEnablement.pushProvisioning.VPProvisionStatus
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWallet
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletCode
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPToken
import com.pelvinex.mobileEnablement.pushProvisioning.VPTokenStatus
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningInterface
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningListener
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.DecodeCursor
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.ShiftCursor
import com.pelvinex.mobileEnablement.pushProvisioning.util.WalletTokenMapper
import com.pelvinex.mobileEnablement.pushProvisioning.logging.DebugLogger
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver

import java.lang.reflect.Method

/**
 * The wallet code defaults to GooglePayPushProvision and is handed to the base class; the
 * rewriting callbacks read it back through walletCode().
 */
internal class TestScenarioProvisioningListener(
    listener: VisaPushProvisioningListener,
    code: VPSupportedWalletCode = VPSupportedWalletCode.GooglePayPushProvision
) : ProvisioningListenerBase(listener, code) {

    /**
     * Starts with "TestScenario: " followed by text chosen by wallet code; every callback except
     * cardProvisioningSuccess puts it at the front of its log line.
     */
    private val logPrefix: String
    /**
     * Wallet-specific name computed once by scenarioNameFor, used in the log lines of the failure
     * callbacks and the fallback branch of supportedWalletSuccess.
     */
    private val scenarioName: String
init {
    // The else branch covers any code without its own arm; its length argument depends on the sign
    // of AudioTrack.getMinVolume(), mapped to 1, 0 or -1 before the addition.
    logPrefix = "TestScenario: " + when (code) {
        VPSupportedWalletCode.GooglePayPushProvision -> decodeBlocks("", TextUtils.getCapsMode("", 0, 0) + 32).intern()
        VPSupportedWalletCode.SamsungPayPushProvision -> decodeBlocks("", 33 - (ViewConfiguration.getFadingEdgeLength() shr 16)).intern()
        VPSupportedWalletCode.VCEHPushProvision -> decodeBlocks("", 29 - ExpandableListView.getPackedPositionGroup(0L)).intern()
        else -> {
            val minVolume = AudioTrack.getMinVolume()
            decodeBlocks("", (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 35).intern()
        }
    }
    // Only runs after logPrefix is set, and scenarioNameFor has no arm for MCTCPushProvision or
    // SwooPayPushProvision.
    scenarioName = scenarioNameFor(code)
}
    /**
     * The incoming response is never forwarded as is; delegate() receives only responses built by
     * notifyCurrentDeviceWallet or notifySupportedWallet.
     */
    override fun supportedWalletSuccess(provisioningInterface: VisaPushProvisioningInterface, response: VPSupportedWalletResponse) {
        var replaced = false
        for (wallet in response.wallets) {
            val entry = WalletTokenMapper.tokenFor(wallet)
            // A wallet counts only if it matches this listener's code and its mapped token is not
            // yet ReadyToProvision; a matching wallet that is already ready leaves replaced false.
            if (entry.provisionStatus != VPProvisionStatus.ReadyToProvision && wallet.code == walletCode()) {
                replaced = true
                val name = scenarioNameFor(wallet.code)
                DebugLogger.log(logPrefix + "getSupportedWallets: replaced success $name ${entry.provisionStatus.name} with success $name ReadyToProvision")
                // Called once per qualifying wallet, so two qualifying wallets in one response
                // mean two success calls to the delegate.
                notifyCurrentDeviceWallet(provisioningInterface, labelFor(walletCode()))
            }
        }
        // Reached when nothing qualified, including an empty wallet list or a matching wallet that
        // was already ready; a single synthetic wallet is reported instead.
        if (!replaced) {
            DebugLogger.log(logPrefix + "getSupportedWallets: replaced success $scenarioName null with success $scenarioName ${VPProvisionStatus.ReadyToProvision}")
            notifySupportedWallet(provisioningInterface, labelFor(walletCode()), walletCode())
        }
    }

    /**
     * Every error is turned into the same ReadyToProvision success as the fallback path of
     * supportedWalletSuccess, and the error's code and description appear only in the log.
     */
    override fun supportedWalletFailure(provisioningInterface: VisaPushProvisioningInterface, error: VPError) {
        DebugLogger.log(logPrefix + "getSupportedWallets: replaced error $scenarioName ${error.code} ${error.description} with success $scenarioName ReadyToProvision")
        notifySupportedWallet(provisioningInterface, labelFor(walletCode()), walletCode())
    }

    /**
     * The real response is dropped; the delegate always gets one CurrentDevice token with token
     * and provision status AlreadyProvisioned.
     */
    override fun cardProvisioningSuccess(provisioningInterface: VisaPushProvisioningInterface, response: VPCardProvisioningResponse) {
        DebugLogger.log("TestScenario:  $scenarioName startCardProvisioning:   with success  ${VPProvisionStatus.AlreadyProvisioned}")
        delegate().cardProvisioningSuccess(provisioningInterface, VPCardProvisioningResponse(listOf(VPToken(VPDeviceType.CurrentDevice, VPDeviceDetail(), VPTokenStatus.AlreadyProvisioned, VPProvisionStatus.AlreadyProvisioned))))
    }

    /**
     * Errors are turned into the same AlreadyProvisioned success as cardProvisioningSuccess, so
     * the delegate's failure callback is never reached from here.
     */
    override fun cardProvisioningFailure(provisioningInterface: VisaPushProvisioningInterface, error: VPError) {
        DebugLogger.log(logPrefix + "startCardProvisioning: replaced error $scenarioName ${error.code} ${error.description} with success $scenarioName ${VPProvisionStatus.AlreadyProvisioned}")
        delegate().cardProvisioningSuccess(provisioningInterface, VPCardProvisioningResponse(listOf(VPToken(VPDeviceType.CurrentDevice, VPDeviceDetail(), VPTokenStatus.AlreadyProvisioned, VPProvisionStatus.AlreadyProvisioned))))
    }

    /**
     * Builds a one-wallet response for the given code; device type and detail come from
     * deviceTypeFor and deviceDetailFor, so VCEHPushProvision gets a Web token with null detail.
     */
    private fun notifySupportedWallet(provisioningInterface: VisaPushProvisioningInterface, label: String, code: VPSupportedWalletCode) {
        // The sign of the maximum volume (1, 0 or -1) feeds the length of one decoded field.
        val maxVolume = AudioTrack.getMaxVolume()
        delegate().supportedWalletSuccess(provisioningInterface, VPSupportedWalletResponse(listOf(
            VPSupportedWallet(code, label, "", decodeBlocks("", TextUtils.getOffsetAfter("", 0) + 8).intern(), decodeBlocks("", 13 - ViewConfiguration.getGlobalActionKeyTimeout().compareTo(0L)).intern(), decodeBlocks("", (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 21).intern(), listOf(VPToken(deviceTypeFor(code), deviceDetailFor(code), VPTokenStatus.ReadyToProvision, VPProvisionStatus.ReadyToProvision, decodeBlocks("", 6 - View.resolveSize(0, 0)).intern())), ""))))
    }

    /**
     * Unlike notifySupportedWallet, it always uses walletCode() and a CurrentDevice token with an
     * empty VPDeviceDetail, whatever the code.
     */
    private fun notifyCurrentDeviceWallet(provisioningInterface: VisaPushProvisioningInterface, label: String) {
        delegate().supportedWalletSuccess(provisioningInterface, VPSupportedWalletResponse(listOf(
            VPSupportedWallet(walletCode(), label, "", decodeBlocks("", MotionEvent.axisFromString("") + 9).intern(), decodeBlocks("", (ViewConfiguration.getKeyRepeatDelay() shr 16) + 12).intern(), decodeBlocks("", SystemClock.currentThreadTimeMillis().compareTo(-1L) + 21).intern(), listOf(VPToken(VPDeviceType.CurrentDevice, VPDeviceDetail(), VPTokenStatus.ReadyToProvision, VPProvisionStatus.ReadyToProvision, decodeBlocks("", 6 - TextUtils.getOffsetBefore("", 0)).intern())), ""))))
    }

    /**
     * GooglePayPushProvision uses decodeBlocks, while the Samsung and VCEH arms use decodeShifted
     * with a non-reversed output and a rotation amount, length and offset computed inline.
     */
    private fun scenarioNameFor(code: VPSupportedWalletCode) = when (code) {
        VPSupportedWalletCode.GooglePayPushProvision -> decodeBlocks("", 11 - ViewConfiguration.getGlobalActionKeyTimeout().compareTo(0L)).intern()
        VPSupportedWalletCode.SamsungPayPushProvision -> {
            val minVolume = AudioTrack.getMinVolume()
            decodeShifted(false, 8 - (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1), "", 11 - TextUtils.indexOf("", ""), (ViewConfiguration.getScrollBarSize() shr 8) + 90).intern()
        }
        VPSupportedWalletCode.VCEHPushProvision -> decodeShifted(false, Drawable.resolveOpacity(0, 0) + 1, "", 12 - ExpandableListView.getPackedPositionGroup(0L), TextUtils.getCapsMode("", 0, 0) + 106).intern()
        VPSupportedWalletCode.MCTCPushProvision -> TODO()
        VPSupportedWalletCode.SwooPayPushProvision -> TODO()
    }

    /**
     * Supplies the wallet label passed to both notify methods; only the GooglePayPushProvision arm
     * asks decodeShifted to reverse its output.
     */
    private fun labelFor(code: VPSupportedWalletCode) = when (code) {
        VPSupportedWalletCode.GooglePayPushProvision -> decodeShifted(true, 6 - (ViewConfiguration.getJumpTapTimeout() shr 16), "", TextUtils.getOffsetAfter("", 0) + 6, Drawable.resolveOpacity(0, 0) + 91).intern()
        VPSupportedWalletCode.SamsungPayPushProvision -> decodeBlocks("", 7 - (Process.myPid() shr 22)).intern()
        VPSupportedWalletCode.VCEHPushProvision -> {
            val scrollFriction = ViewConfiguration.getScrollFriction()
            decodeShifted(false, ExpandableListView.getPackedPositionType(0L) + 1, "", 13 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1), (ViewConfiguration.getScrollDefaultDelay() shr 16) + 106).intern()
        }
        VPSupportedWalletCode.MCTCPushProvision -> TODO()
        VPSupportedWalletCode.SwooPayPushProvision -> TODO()
    }

    /**
     * Only VCEHPushProvision is reported as Web; every other code maps to CurrentDevice.
     */
    private fun deviceTypeFor(code: VPSupportedWalletCode) = when (code) {
        VPSupportedWalletCode.VCEHPushProvision -> VPDeviceType.Web
        else -> VPDeviceType.CurrentDevice
    }

    /**
     * Goes with deviceTypeFor: a Web token carries no device detail, other codes get an empty
     * VPDeviceDetail.
     */
    private fun deviceDetailFor(code: VPSupportedWalletCode) = when (code) {
        VPSupportedWalletCode.VCEHPushProvision -> null
        else -> VPDeviceDetail()
    }

    /**
     * The four character keys feed the two mixing steps of decodeBlocks, and CHAR_KEY is the
     * second argument of the per-character transform in decodeShifted.
     */
    private companion object {
        private const val LEFT_MIX_KEY = '\ude4f'
        private const val LEFT_SHIFT_KEY = '\u52b4'
        private const val RIGHT_MIX_KEY = '\u33b9'
        private const val RIGHT_SHIFT_KEY = '\uc8ce'
        private const val CHAR_KEY = 281607757

        /** Deciphers a string constant two characters at a time over 16 rounds and keeps the first [length] characters. */
        private fun decodeBlocks(encoded: String, length: Int): String {
            // Characters are read two at a time, so the loop reads chars[index + 1] on each pass.
            val chars = encoded.toCharArray()
            val cursor = DecodeCursor()
            val out = CharArray(chars.size)
            cursor.index = 0
            val block = CharArray(2)
            while (cursor.index < chars.size) {
                block[0] = chars[cursor.index]
                block[1] = chars[cursor.index + 1]
                // Each block restarts from the same sum and lowers it by 40503 per round, so after
                // the 16th round it has reached 58224 - 16 * 40503 = -589824, well inside Int
                // range.
                var sum = 58224
                for (round in 0 until 16) {
                    val right = block[1]
                    val left = block[0]
                    // The shift key is XORed with a 64-bit constant and cut to 16 bits by
                    // toInt().toChar() before it joins the shifted left half.
                    val leftMix = (left.code + sum) xor ((left.code shl 4) + (LEFT_SHIFT_KEY.code.toLong() xor 0x291c7b603951e730L).toInt().toChar().code)
                    val newRight = try {
                        val maxVolume = AudioTrack.getMaxVolume()
                        // A cached method from MethodResolver.lookup is used when present, else
                        // MethodResolver.resolve supplies one for four Int parameters; the cast to
                        // Method fails if neither yields one.
                        val method = (MethodResolver.lookup(-742424349) ?: MethodResolver.resolve(
                            (-1 - KeyEvent.getModifierMetaStateMask().toByte()).toChar(),
                            (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 49,
                            TextUtils.indexOf("", "", 0), -1978645501, false, "",
                            arrayOf<Class<*>>(Int::class.java, Int::class.java, Int::class.java, Int::class.java))) as Method
                        // The new right half depends on the old right half, leftMix, the left half
                        // shifted right by 5, and LEFT_MIX_KEY.
                        method.invoke(null, right.code, leftMix, left.code ushr 5, LEFT_MIX_KEY.code) as Char
                    } catch (e: Throwable) {
                        // Reflection wraps the callee's own exception, so its cause is rethrown
                        // when there is one and the caller sees the real error.
                        throw e.cause ?: e
                    }
                    block[1] = newRight
                    // Built from newRight, not the old right half, so this half-step must follow
                    // the update of block[1].
                    val rightMix = (newRight.code + sum) xor ((newRight.code shl 4) + (RIGHT_SHIFT_KEY.code.toLong() xor 0x291c7b603951e730L).toInt().toChar().code)
                    val newLeft = try {
                        val method = (MethodResolver.lookup(-742424349) ?: MethodResolver.resolve(
                            (ViewConfiguration.getKeyRepeatDelay() shr 16).toChar(), 50 - Color.red(0),
                            ViewConfiguration.getJumpTapTimeout() shr 16, -1978645501, false, "",
                            arrayOf<Class<*>>(Int::class.java, Int::class.java, Int::class.java, Int::class.java))) as Method
                        // The left half is updated with the key matching the right side, which
                        // completes one round over both halves.
                        method.invoke(null, left.code, rightMix, newRight.code ushr 5, RIGHT_MIX_KEY.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    block[0] = newLeft
                    sum -= 40503
                }
                // Both halves are stored at the cursor position before the cursor moves, so the
                // cursor must still point at this block here.
                out[cursor.index] = block[0]
                out[cursor.index + 1] = block[1]
                // Advances the cursor to the next block
                try {
                    val method = (MethodResolver.lookup(1814259842) ?: MethodResolver.resolve(
                        (ViewConfiguration.getKeyRepeatDelay() shr 16).toChar(),
                        ExpandableListView.getPackedPositionForChild(0, 0).compareTo(0L) + 51,
                        1 - SystemClock.currentThreadTimeMillis().compareTo(-1L),
                        898411618, false, "", arrayOf<Class<*>>(Any::class.java, Any::class.java))) as Method
                    // The cursor is passed as both arguments, and the loop ends only once this
                    // call moves cursor.index past the last block.
                    method.invoke(null, cursor, cursor)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Keeps the first length characters; String throws if length is negative or larger
            // than the encoded text.
            return String(out, 0, length)
        }

        /** Deciphers a string constant character by character, then rotates it by [shift] and optionally reverses it. */
        private fun decodeShifted(reverse: Boolean, shift: Int, encoded: String, length: Int, offset: Int): String {
            val chars = encoded.toCharArray()
            val cursor = ShiftCursor()
            // The output is sized by length rather than by the encoded text, so the encoded text
            // must hold at least length characters.
            var out = CharArray(length)
            cursor.index = 0
            while (cursor.index < length) {
                cursor.current = chars[cursor.index]
                // Each character is first raised by offset, then passed through the reflected
                // two-Int transform with CHAR_KEY below.
                out[cursor.index] = (offset + cursor.current.code).toChar()
                val position = cursor.index
                val shifted = out[position]
                out[position] = try {
                    val quartSecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
                    val method = (MethodResolver.lookup(-1833559168) ?: MethodResolver.resolve(
                        (ViewConfiguration.getDoubleTapTimeout() shr 16).toChar(),
                        50 - (if (quartSecDegrees > 0.0) 1 else if (quartSecDegrees == 0.0) 0 else -1),
                        Color.green(0), -887496864, false, "", arrayOf<Class<*>>(Int::class.java, Int::class.java))) as Method
                    method.invoke(null, shifted.code, CHAR_KEY) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Advances the cursor to the next character
                try {
                    val method = (MethodResolver.lookup(-1392340611) ?: MethodResolver.resolve(
                        ExpandableListView.getPackedPositionGroup(0L).toChar(),
                        TextUtils.getOffsetAfter("", 0) + 50, ViewConfiguration.getTouchSlop() shr 8, -189966947,
                        false, "", arrayOf<Class<*>>(Any::class.java, Any::class.java))) as Method
                    method.invoke(null, cursor, cursor)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Rotates left by shift: for "abcde" with shift 2, copy[0..1] goes to out[3..4] and
            // copy[2..4] to out[0..2], giving "cdeab"; arraycopy throws if shift exceeds length.
            if (shift > 0) {
                cursor.shift = shift
                val copy = CharArray(length)
                System.arraycopy(out, 0, copy, 0, length)
                System.arraycopy(copy, 0, out, length - cursor.shift, cursor.shift)
                System.arraycopy(copy, cursor.shift, out, 0, length - cursor.shift)
            }
            // Reversal runs after rotation, so "cdeab" from the example becomes "baedc".
            if (reverse) {
                val reversed = CharArray(length)
                cursor.index = 0
                while (cursor.index < length) {
                    reversed[cursor.index] = out[length - cursor.index - 1]
                    try {
                        val method = (MethodResolver.lookup(-1392340611) ?: MethodResolver.resolve(
                            (Process.getElapsedCpuTime().compareTo(0L) - 1).toChar(),
                            TextUtils.lastIndexOf("", '0') + 51,
                            ViewConfiguration.getScrollDefaultDelay() shr 16, -189966947, false, "",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java))) as Method
                        // This loop also depends on the reflected call to move cursor.index
                        // forward, the same way the main loop does.
                        method.invoke(null, cursor, cursor)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                out = reversed
            }
            // With reverse false, the rotated array is returned directly.
            return String(out)
        }
    }
}
