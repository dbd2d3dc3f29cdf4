/*
 * Rewrites push-provisioning callbacks for one wallet code before passing them to the wrapped
 * listener. When the current wallet code is VCEHPushProvision, any supported-wallets result,
 * success or failure, becomes a success with one synthesized wallet holding a single
 * ReadyToProvision web token. Any card-provisioning result becomes a WalletProvisioningError
 * failure. For other codes the supported-wallets callbacks log and forward an empty wallet list,
 * and the card callbacks only log. All strings except the debug texts come from decodeString, and
 * companion counters shared by every instance are updated on each callback.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.clickToPay

import android.graphics.Color
import android.os.Process
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningResponse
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
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.DecodeState3
import com.pelvinex.mobileEnablement.pushProvisioning.logging.DebugLogger
import com.pelvinex.mobileEnablement.pushProvisioning.util.WalletTokenMapper
import com.pelvinex.mobileFoundation.dataProvider.Logger
import java.lang.reflect.Method

/**
 * Hands its fixed wallet code to ProvisioningListenerBase, which supplies listener and
 * currentWalletCode(). Every callback below compares currentWalletCode() with VCEHPushProvision to
 * choose between rewriting the result and only logging.
 */
class ClickToPayWalletListener(listener: VisaPushProvisioningListener) :
    ProvisioningListenerBase(listener, VPSupportedWalletCode.VCEHPushProvision) {
    /**
     * Prepended to every DebugLogger message in this class; it is computed once per instance in
     * init.
     */
    private val logPrefix: String

    init {
        val rotation = 11 - TextUtils.getOffsetAfter("", 0)
        val scrollFriction = ViewConfiguration.getScrollFriction()
        // The sign term adds 1, 0 or -1 to 56 for positive, zero or negative friction, so the
        // decoded length follows the platform value.
        val length = (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1) + 56
        val offset = 243 - (ViewConfiguration.getScrollBarSize() shr 8)
        // intern() makes equal decoded prefixes share one canonical String instance.
        logPrefix = decodeString(true, rotation, "", length, offset).intern()
    }

    override fun supportedWalletSuccess(
        vppi: VisaPushProvisioningInterface,
        response: VPSupportedWalletResponse
    ) {
        // The scan only decides whether to write a debug line; the response sent afterwards does
        // not depend on what it finds.
        for (wallet in response.wallets) {
            // The mapping runs before the code check, so it is done for every wallet in the
            // response, including ones skipped on the next line.
            val vpSupportedWalletToken = WalletTokenMapper.toVPSdkWalletToken(wallet)
            if (wallet.code != currentWalletCode()) {
                continue
            }
            // The sum, reduced modulo 128, is stored in branchParity, and its parity picks the
            // branch below. For example, with branchSeed 1 the sum is 50, which is even, so the
            // else branch runs.
            val statusCounter = branchSeed + 49
            branchParity = statusCounter % 128
            // Both branches compare the token's provisionStatus name with a decoded string. They
            // differ only in the arguments and the reverse flag given to decodeString.
            if (statusCounter % 2 != 0) {
                val statusName = vpSupportedWalletToken.provisionStatus.name
                val rotation = TextUtils.indexOf("", 'c') * 39
                val length = 6 shl (ViewConfiguration.getKeyRepeatTimeout() + 54)
                val offset = KeyEvent.getDeadChar(0, 0) * 22846
                // A matching status name skips this wallet and keeps scanning, so no replacement
                // message is logged for it.
                if (statusName == decodeString(false, rotation, "", length, offset).intern()) {
                    continue
                }
            } else {
                val statusName = vpSupportedWalletToken.provisionStatus.name
                val rotation = 10 - TextUtils.indexOf("", '0')
                val length = 16 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)
                val offset = KeyEvent.getDeadChar(0, 0) + 247
                if (statusName == decodeString(true, rotation, "", length, offset).intern()) {
                    continue
                }
            }
            // Reached only for the first entry with the current wallet code whose status name did
            // not match.
            when (currentWalletCode()) {
                VPSupportedWalletCode.VCEHPushProvision -> {
                    val logCounter = branchParity + 101
                    branchSeed = logCounter % 128
                    // Records that the wallet's real status is being overridden by the synthesized
                    // ReadyToProvision entry that notifySupportedWallets sends.
                    DebugLogger.debug(
                        logPrefix + "getSupportedWallets: replaced success Click to Pay " +
                                vpSupportedWalletToken.provisionStatus.name +
                                "  with success  Click to Pay ReadyToProvision"
                    )
                    if (logCounter % 2 == 0) {
                        throw ArithmeticException("/ by zero")
                    }
                }

                else -> {
                    // For other wallet codes, only a decoded message is logged; the loop still
                    // breaks after it.
                    Logger
                        .log(
                            decodeString(
                                true,
                                TextUtils.indexOf("", '0', 0) + 14,
                                "",
                                51 - ExpandableListView.getPackedPositionGroup(0L),
                                235 - View.resolveSize(0, 0)
                            ).intern()
                        )
                }
            }
            // Stops after the first entry that is not skipped, so at most one message is logged
            // per response.
            break
        }
        // Runs whether or not any wallet matched, so the listener always receives the synthesized
        // response instead of the original one.
        notifySupportedWallets(vppi)
    }

    /**
     * The incoming error is never forwarded; the listener is told about supported wallets through
     * notifySupportedWallets instead.
     */
    override fun supportedWalletFailure(vppi: VisaPushProvisioningInterface, e: VPError) {
        when (currentWalletCode()) {
            VPSupportedWalletCode.VCEHPushProvision -> {
                val logCounter = branchParity + 47
                branchSeed = logCounter % 128
                DebugLogger.debug(
                    logPrefix + "getSupportedWallets: replaced error Click to Pay " + e.code + " " +
                            e.description + " with success Click to Pay ReadyToProvision"
                )
            }

            else -> {
                // complexToFraction of 0 feeds the same 1/0/-1 sign term, which adjusts the
                // rotation passed to decodeString.
                val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                Logger
                    .log(
                        decodeString(
                            true,
                            13 - (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1),
                            "",
                            51 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                            AndroidCharacter.getMirror('0').code + 187
                        ).intern()
                    )
            }
        }
        // Called for both wallet-code branches, so for other codes the listener still gets a
        // success with an empty wallet list.
        notifySupportedWallets(vppi)
        val exitCounter = branchSeed + 61
        branchParity = exitCounter % 128
        if (exitCounter % 2 != 0) {
            throw ArithmeticException("/ by zero")
        }
    }

    /**
     * Builds the supported-wallets result that replaces the real one and delivers it through
     * listener.supportedWalletSuccess.
     */
    private fun notifySupportedWallets(vppi: VisaPushProvisioningInterface) {
        // Stays empty unless the current wallet code is VCEHPushProvision.
        val vpSupportedWallets = mutableListOf<VPSupportedWallet>()
        when (currentWalletCode()) {
            VPSupportedWalletCode.VCEHPushProvision -> {
                val complexToFloat = TypedValue.complexToFloat(0)
                // One wallet with the current code, four decoded strings and an empty third
                // argument. Its single token is a Web device token with a null second argument and
                // both token and provision status set to ReadyToProvision.
                vpSupportedWallets.add(
                    VPSupportedWallet(
                        currentWalletCode(),
                        decodeString(
                            false,
                            (ViewConfiguration.getJumpTapTimeout() shr 16) + 3,
                            "",
                            12 - (Process.myPid() shr 22),
                            231 - Process.getGidForName("")
                        ).intern(),
                        "",
                        decodeString(
                            false,
                            TextUtils.getOffsetBefore("", 0) + 5,
                            "",
                            TextUtils.indexOf("", '0') + 9,
                            250 - View.combineMeasuredStates(0, 0)
                        ).intern(),
                        decodeString(
                            true,
                            TextUtils.indexOf("", '0') + 9,
                            "",
                            25 - (if (complexToFloat > 0.0f) 1 else if (complexToFloat == 0.0f) 0 else -1),
                            View.getDefaultSize(0, 0) + 242
                        ).intern(),
                        decodeString(
                            false,
                            TextUtils.indexOf("", "", 0) + 9,
                            "",
                            22 - TextUtils.getTrimmedLength(""),
                            View.MeasureSpec.getSize(0) + 244
                        ).intern(),
                        listOf(
                            VPToken(
                                VPDeviceType.Web,
                                null,
                                VPTokenStatus.ReadyToProvision,
                                VPProvisionStatus.ReadyToProvision,
                                decodeString(
                                    true,
                                    View.getDefaultSize(0, 0) + 4,
                                    "",
                                    Color.rgb(0, 0, 0) + 16777222,
                                    TextUtils.lastIndexOf("", '0') + 252
                                ).intern()
                            )
                        )
                    )
                )
            }

            else -> {
                // These platform values only shape the decodeString arguments for the log message.
                val scrollFriction = ViewConfiguration.getScrollFriction()
                val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
                Logger
                    .log(
                        decodeString(
                            true,
                            14 - (if (scrollFriction > 0.0f) 1 else if (scrollFriction == 0.0f) 0 else -1),
                            "",
                            51 - packedPositionForGroup.compareTo(0L),
                            ExpandableListView.getPackedPositionChild(0L) + 236
                        ).intern()
                    )
            }
        }
        // Wraps either the one synthesized wallet or an empty list.
        val vpSupportedWalletResponse = VPSupportedWalletResponse(vpSupportedWallets)
        listener.supportedWalletSuccess(vppi, vpSupportedWalletResponse)
        val exitCounter = branchParity + 15
        branchSeed = exitCounter % 128
        if (exitCounter % 2 == 0) {
            throw NullPointerException()
        }
    }

    /**
     * A successful provisioning is reported to the listener as a failure when the current code is
     * VCEHPushProvision.
     */
    override fun cardProvisioningSuccess(
        vppi: VisaPushProvisioningInterface,
        response: VPCardProvisioningResponse
    ) {
        val entryCounter = branchParity + 39
        branchSeed = entryCounter % 128
        when (currentWalletCode()) {
            VPSupportedWalletCode.VCEHPushProvision -> {
                val logCounter = branchSeed + 73
                branchParity = logCounter % 128
                DebugLogger.debug(
                    logPrefix + "startCardProvisioning: replaced success Click to Pay with error Click to Pay " +
                            VPErrorType.WalletProvisioningError.code + " " +
                            VPErrorType.WalletProvisioningError.description
                )
                // Sends the WalletProvisioningError failure; listener.cardProvisioningSuccess is
                // never called from here.
                reportCardProvisioningError(vppi)
            }

            else -> {
                // For other wallet codes, only a decoded message is logged and the listener
                // receives no callback.
                Logger
                    .log(
                        decodeString(
                            true,
                            ((Process.getThreadPriority(0) + 20) shr 6) + 13,
                            "",
                            (ViewConfiguration.getScrollBarSize() shr 8) + 51,
                            KeyEvent.getModifierMetaStateMask().toByte() + 236
                        ).intern()
                    )
                val exitCounter = branchSeed + 83
                branchParity = exitCounter % 128
                if (exitCounter % 2 != 0) {
                    throw NullPointerException()
                }
            }
        }
    }

    /**
     * Both paths for VCEHPushProvision send reportCardProvisioningError's error rather than e, so
     * the listener never sees the original code or description.
     */
    override fun cardProvisioningFailure(vppi: VisaPushProvisioningInterface, e: VPError) {
        val entryCounter = branchParity + 71
        branchSeed = entryCounter % 128
        when (currentWalletCode()) {
            VPSupportedWalletCode.VCEHPushProvision -> {
                val errorCounter = branchParity + 69
                branchSeed = errorCounter % 128
                // The parity of the counter chooses between the two paths, which call
                // reportCardProvisioningError the same way.
                if (errorCounter % 2 != 0) {
                    e.code
                    e.description
                    VPErrorType.WalletProvisioningError.code
                    VPErrorType.WalletProvisioningError.description
                    reportCardProvisioningError(vppi)
                    return
                }
                e.code
                e.description
                VPErrorType.WalletProvisioningError.code
                VPErrorType.WalletProvisioningError.description
                reportCardProvisioningError(vppi)
                throw NullPointerException()
            }

            else -> {
                // For other wallet codes, only a decoded message is logged and the listener is not
                // notified.
                Logger
                    .log(
                        decodeString(
                            true,
                            (ViewConfiguration.getKeyRepeatDelay() shr 16) + 13,
                            "",
                            51 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                            ViewConfiguration.getZoomControlsTimeout().compareTo(0L) + 234
                        ).intern()
                    )
            }
        }
    }

    /**
     * Shared by both card callbacks, so every rewritten card outcome reaches the listener with the
     * same WalletProvisioningError code and description.
     */
    private fun reportCardProvisioningError(vppi: VisaPushProvisioningInterface) {
        val type = VPErrorType.WalletProvisioningError
        // The type, its code and its description all come from WalletProvisioningError; the last
        // argument is empty.
        val vpError = VPError(type, type.code, VPErrorType.WalletProvisioningError.description, "")
        listener.cardProvisioningFailure(vppi, vpError)
        val exitCounter = branchSeed + 3
        branchParity = exitCounter % 128
        if (exitCounter % 2 != 0) {
            throw ArithmeticException("/ by zero")
        }
    }

    companion object {
        // Counters driving the opaque branch checks in this class.
        private var decodeParity = 0
        /**
         * The decode counters are updated on each decode loop pass and rotation. The branch
         * counters are updated by the callbacks. All four are companion fields shared by every
         * instance, with no synchronization.
         */
        private var decodeSeed = 1
        private var branchParity = 0
        private var branchSeed = 1

        /**
         * Passed as the second int argument to the reflected per-character transform; the shown
         * code only reads it.
         */
        private var decodeKey = 281607891

        /**
         * Decodes an obfuscated string: each char is shifted by [offset] and passed through a
         * reflectively resolved transform, then the result is rotated by [rotation] and
         * optionally reversed.
         */
        private fun decodeString(
            reverse: Boolean,
            rotation: Int,
            encoded: String?,
            length: Int,
            offset: Int
        ): String {
            // encoded is read by index up to length, so length must not exceed its char count.
            val encodedChars = encoded?.toCharArray()
            val state = DecodeState3()
            // A var, because the reverse step below replaces it with a new array.
            var decoded = CharArray(length)
            state.index = 0
            // No line here increments state.index, so the loop ends only because the second
            // reflected call changes the index.
            while (state.index < length) {
                val loopCounter = decodeParity + 43
                decodeSeed = loopCounter % 128
                state.current = encodedChars!![state.index]
                // Adds offset to the char code before the transform. For example, offset 240 and
                // char code 10 give 250, and toChar() keeps only the low 16 bits.
                decoded[state.index] = (offset + state.current.code).toChar()
                val position = state.index
                val shifted = decoded[position]
                val transformed: Char
                try {
                    // A null from the cache means the method is found through resolveMethod on
                    // this call. The class array declares two int parameters, matching the shifted
                    // code and decodeKey.
                    var method: Any? = MethodResolver.cachedMethod(-1833559168)
                    if (method == null) {
                        method = MethodResolver.resolveMethod(
                            (ViewConfiguration.getTouchSlop() shr 8).toChar(),
                            50 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                            ViewConfiguration.getMaximumDrawingCacheSize() shr 24,
                            -887496864,
                            false,
                            "",
                            arrayOf<Class<*>?>(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        )
                    }
                    // invoke with a null receiver requires a static method, and the result is cast
                    // to Char.
                    transformed = (method as Method).invoke(null, shifted.code, decodeKey) as Char
                } catch (t: Throwable) {
                    // Method.invoke wraps the target's exception in InvocationTargetException;
                    // rethrowing the cause surfaces the original exception to the caller.
                    throw t.cause ?: t
                }
                // Overwrites the shifted value with the transformed char at the same position.
                decoded[position] = transformed
                // Advances the state's index.
                try {
                    var method: Any? = MethodResolver.cachedMethod(-1392340611)
                    if (method == null) {
                        method = MethodResolver.resolveMethod(
                            View.MeasureSpec.getMode(0).toChar(),
                            (ViewConfiguration.getMaximumFlingVelocity() shr 16) + 50,
                            Process.getGidForName("") + 1,
                            -189966947,
                            false,
                            "",
                            arrayOf<Class<*>?>(Any::class.java, Any::class.java)
                        )
                    }
                    (method as Method).invoke(null, state, state)
                } catch (t: Throwable) {
                    throw t.cause ?: t
                }
            }
            // A rotation of zero or less leaves the order unchanged; rotation must not exceed
            // length, or the arraycopy calls throw.
            if (rotation > 0) {
                val rotateCounter = decodeSeed + 93
                decodeParity = rotateCounter % 128
                state.shift = rotation
                val copy = CharArray(length)
                System.arraycopy(decoded, 0, copy, 0, length)
                // The first shift chars move to the end and the rest move to the front, a left
                // rotation. For example, "abcde" with shift 2 becomes "cdeab".
                System.arraycopy(copy, 0, decoded, length - state.shift, state.shift)
                // Reads from the copy, not from decoded, so the first arraycopy's writes into
                // decoded cannot corrupt this source range.
                System.arraycopy(copy, state.shift, decoded, 0, length - state.shift)
                val rotatedCounter = decodeParity + 121
                decodeSeed = rotatedCounter % 128
            }
            // Reversing runs after rotation, so "abcde" with shift 2 and reverse true ends as
            // "baedc".
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    // Fills from the end of decoded, which relies again on the reflected call to
                    // advance state.index.
                    reversed[state.index] = decoded[length - state.index - 1]
                    // Advances the state's index.
                    try {
                        var method: Any? = MethodResolver.cachedMethod(-1392340611)
                        if (method == null) {
                            method = MethodResolver.resolveMethod(
                                TextUtils.indexOf("", "", 0).toChar(),
                                50 - (ViewConfiguration.getFadingEdgeLength() shr 16),
                                KeyEvent.keyCodeFromString(""),
                                -189966947,
                                false,
                                "",
                                arrayOf<Class<*>?>(Any::class.java, Any::class.java)
                            )
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (t: Throwable) {
                        throw t.cause ?: t
                    }
                }
                decoded = reversed
            }
            // The result always has exactly length chars.
            return String(decoded)
        }
    }
}
