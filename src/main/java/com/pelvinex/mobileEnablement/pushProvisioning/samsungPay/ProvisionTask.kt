package com.pelvinex.mobileEnablement.pushProvisioning.samsungPay

import android.content.Context
import com.pelvinex.mobileEnablement.pushProvisioning.cardCallbacks.ProvisionInfo
import com.pelvinex.mobileEnablement.pushProvisioning.cardCallbacks.SamsungPayManager
import com.pelvinex.mobileEnablement.pushProvisioning.session.ClientIdentity
import com.pelvinex.mobileEnablement.pushProvisioningService.model.PushProvisioningModels
import com.samsung.android.sdk.samsungpay.v2.SamsungPay

/** Pushes the card to Samsung Pay on this device. */
class ProvisionTask(
    context: Context,
    private val information: PushProvisioningModels.CardInformation,
    provisionInfo: ProvisionInfo,
    private val clientIdentity: ClientIdentity,
) {
    class WalletInfo(val walletUserId: String?, val deviceId: String?, val errorCode: Int?)
    class PushResult(val referenceId: String?, val errorMessage: String?)

    private val manager = SamsungPayManager(context, provisionInfo)

    /** The wallet's user and device, once Samsung Pay is ready; else the status or error code. */
    suspend fun fetchWalletInfo(): WalletInfo {
        val status = manager.status()
        if (status.code != SamsungPay.SPAY_READY) return WalletInfo(null, null, status.code)
        val info = manager.walletInfo()
        return WalletInfo(info.walletInfo?.getString(SamsungPay.WALLET_USER_ID), info.walletInfo?.getString(SamsungPay.DEVICE_ID), info.code)
    }

    /** Adds the card, unless the wallet already holds it: the reference is the wallet's card id. */
    suspend fun pushCard(payload: String, cardType: String, cardBrand: String): PushResult {
        manager.allCards().cards?.firstOrNull { it.cardId == information.tokenRefId }?.let { return PushResult(it.cardId, null) }
        val added = manager.addCard(payload, cardType, cardBrand)
        return PushResult(added.card?.cardId, added.message)
    }
}
