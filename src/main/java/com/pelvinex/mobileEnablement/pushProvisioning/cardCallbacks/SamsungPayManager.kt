/*
 * Turns Samsung Pay's callback-based calls into suspend functions: each one suspends until its
 * listener resumes the continuation with a SamsungPayResult. Both SDK objects are built from the
 * service id in ProvisionInfo. Failures routed through handleFailure resume normally with an error
 * code and message, so callers inspect code instead of catching exceptions.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.cardCallbacks

import android.content.Context
import android.os.Bundle
import com.samsung.android.sdk.samsungpay.v2.SamsungPay
import com.samsung.android.sdk.samsungpay.v2.StatusListener
import com.samsung.android.sdk.samsungpay.v2.card.CardManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** Samsung Pay's calls, each answered through its callback as a [SamsungPayResult]. */
class SamsungPayManager(context: Context, provisionInfo: ProvisionInfo) {
    private val samsungPay = SamsungPay(context, provisionInfo.serviceId)
    private val cardManager = CardManager(context, provisionInfo.serviceId)

    /**
     * suspendCoroutine allows only one resume, and a callback resuming twice throws
     * IllegalStateException.
     */
    suspend fun status(): SamsungPayResult = suspendCoroutine { samsungPay.getSamsungPayStatus(StatusCallback(it, this)) }

    /** The wallet's user and device ids, in the result's wallet info. */
    suspend fun walletInfo(): SamsungPayResult = suspendCoroutine { continuation ->
        samsungPay.getWalletInfo(listOf(SamsungPay.WALLET_USER_ID, SamsungPay.DEVICE_ID), object : StatusListener {
            // Success leaves code and message null, and the requested ids arrive in the walletInfo
            // bundle.
            override fun onSuccess(status: Int, bundle: Bundle?) = continuation.resume(SamsungPayResult(null, null, null, bundle, null, null))
            override fun onFail(errorCode: Int, bundle: Bundle?) = handleFailure(errorCode, bundle, continuation, "getWalletInfo")
        })
    }

    suspend fun allCards(): SamsungPayResult = suspendCoroutine { cardManager.getAllCards(null, GetAllCardsCallback(it, this)) }

    suspend fun addCard(payload: String, cardType: String, cardBrand: String): SamsungPayResult =
        suspendCoroutine { cardManager.addCard(payload, cardType, cardBrand, AddCardCallback(it)) }

    /**
     * The message names the call first. For example, code -7 from getWalletInfo gives
     * "getWalletInfo User canceled", and the failure bundle goes into walletInfo.
     */
    fun handleFailure(errorCode: Int, bundle: Bundle?, continuation: Continuation<SamsungPayResult>, call: String) =
        continuation.resume(SamsungPayResult(errorCode, "$call ${ErrorCodeMapper.getInstance().getMessage(errorCode)}", null, bundle, null, null))
}
