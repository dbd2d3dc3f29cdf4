/*
 * Reports a wallet verification that is not allowed. verifyTokenInGooglePayBody builds a
 * VerificationNotAllowed error, logs it with labels produced by decodeString, then passes the same
 * error to the verify-wallet listener if one exists. decodeString rewrites a prepared char array
 * from index 4 onward, using its first four characters as a repeating mask, and returns only the
 * part after them.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.codec.CharDecoder
import com.pelvinex.mobileEnablement.pushProvisioning.errors.VPErrorFactory
import com.pelvinex.mobileEnablement.pushProvisioning.analytics.EventLogger
import java.lang.reflect.Method

/**
 * Passed as the key to every decodeString call, so changing it changes all decoded labels.
 */
private var stringKey: Long = -57168073451740654L

// Decodes an encoded string; the per-character work is done by methods resolved through reflection.
private fun decodeString(encoded: String, offset: Int): String {
    val chars = encoded.toCharArray()
    val decoder = CharDecoder()
    val result = CharDecoder.prepare(stringKey xor 0x7123ea92009d022aL, chars, offset)
    decoder.index = 4
    // Nothing here increments decoder.index, so the loop advances only if the reflected call at
    // the end of each pass changes it.
    while (decoder.index < result.size) {
        decoder.dataIndex = decoder.index - 4
        val index = decoder.index
        // Each character is XORed with one of the first four characters, picked by index % 4; for
        // example, index 9 uses result[1].
        val mixed = (result[decoder.index].code xor result[decoder.index % 4].code).toLong()
        val position = decoder.dataIndex.toLong()
        val key = stringKey
        try {
            // Uses the cached Method when there is one and resolves it only on a miss.
            var decodeMethod = MethodResolver.cached(789149856)
            if (decodeMethod == null) {
                decodeMethod = MethodResolver.resolve(
                    (TextUtils.indexOf("", '0', 0) + 1).toChar(),
                    AndroidCharacter.getMirror('0').code + 2,
                    ViewConfiguration.getEdgeSlop() shr 16,
                    1990638656,
                    false,
                    "",
                    arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE)
                )
            }
            result[index] = (decodeMethod as Method).invoke(null, mixed, position, key) as Char
            var advanceMethod = MethodResolver.cached(-1633414010)
            if (advanceMethod == null) {
                val uptimeMillis = SystemClock.uptimeMillis()
                advanceMethod = MethodResolver.resolve(
                    (1 - (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1)).toChar(),
                    49 - TextUtils.indexOf("", '0', 0, 0),
                    ViewConfiguration.getScrollBarFadeDuration() shr 16,
                    -955527066,
                    false,
                    "",
                    arrayOf<Class<*>>(Any::class.java, Any::class.java)
                )
            }
            (advanceMethod as Method).invoke(null, decoder, decoder)
        } catch (e: Throwable) {
            // Reflective invoke wraps the target's exceptions, so rethrowing the cause surfaces
            // the original error.
            throw e.cause ?: e
        }
    }
    // Drops the four mask characters; a prepared array of size 4 yields an empty string.
    return String(result, 4, result.size - 4)
}

suspend fun verifyTokenInGooglePayBody(
    paymentImpl: VisaVCEHPushProvisioningInterfaceImpl
) {
    val error =
        VPErrorFactory.createError(
            VPErrorType.VerificationNotAllowed
        )

    EventLogger.logEvent(
        decodeString("", ViewConfiguration.getDoubleTapTimeout() shr 16).intern(),
        decodeString(
            "",
            ExpandableListView.getPackedPositionForChild(0, 0)
                .let { if (it < 0L) -1 else if (it == 0L) 0 else 1 } + 1
        ).intern(),
        error.type.description,
        decodeString("", ViewConfiguration.getScrollDefaultDelay() shr 16).intern(),
        error.type.code,
        WalletSessionState.cardInformation?.cardBrand?.name
            ?: ""
    )
    // With no listener registered, the failure is only logged.
    VisaVCEHPushProvisioningInterfaceImpl.getVerifyWalletListener(paymentImpl)
        ?.verifyWalletFailure(paymentImpl, error)
}
