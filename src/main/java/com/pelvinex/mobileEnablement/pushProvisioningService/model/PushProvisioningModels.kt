package com.pelvinex.mobileEnablement.pushProvisioningService.model

import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWallet

/** The backend's push-provisioning models. */
class PushProvisioningModels {
    enum class CardBrand { Visa }

    /** The card the encrypted payload names, and the reference of its token in the device's wallet. */
    data class CardInformation(val cardBrand: CardBrand, val tokenRefId: String?)

    class BillingAddress

    class WalletCard

    enum class EventType { WALLET_CANCELLED }

    data class SupportedWalletsRequest(val encPayload: String, val params: Map<String, String>?, val clientDevId: String)

    data class SupportedWalletsResponse(val wallets: List<VPSupportedWallet>, val cardInformation: CardInformation)

    data class ProvisioningError(val message: String)

    data class ConfirmationRequest(
        val tokenRefId: String? = null,
        val eventType: String,
        val clientDevId: String,
        val encPayload: String?,
        val error: ProvisioningError? = null,
    )

    data class ConfirmationResponse(val status: String)
}
