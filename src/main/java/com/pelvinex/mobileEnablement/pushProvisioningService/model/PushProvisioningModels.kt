package com.pelvinex.mobileEnablement.pushProvisioningService.model

import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWallet
import com.pelvinex.mobileEnablement.pushProvisioning.cardCallbacks.ProvisionInfo

/** The backend's push-provisioning models. */
class PushProvisioningModels {
    enum class CardBrand { Visa }

    /** The card the encrypted payload names, the reference of its token in the device's wallet, and the payload. */
    data class CardInformation(val cardBrand: CardBrand, val tokenRefId: String?, val encPayload: String? = null)

    /** A wallet provider's session for the card: where its app or page takes it. */
    data class ChannelSession(val channel: String, val sessionId: String?, val walletProviderDeeplinkUrl: String?)

    /** What a wallet push needs beyond the card: the wallet's own settings, from the request's params. */
    data class ProvisioningConfig(val provisionInfo: ProvisionInfo, val clientDeviceId: String)

    class BillingAddress

    class WalletCard

    enum class EventType { WALLET_CANCELLED }

    data class SupportedWalletsRequest(val encPayload: String, val params: Map<String, String>?, val clientDevId: String)

    data class SupportedWalletsResponse(
        val wallets: List<VPSupportedWallet>,
        val cardInformation: CardInformation,
        val channelSessions: List<ChannelSession>?,
        val requestId: String?,
    )

    enum class ProvisioningEventType { SDK_PUSH_SAMSUNG_FAIL, SDK_PUSH_SAMSUNG_COMPLETE }

    data class EncryptPayloadRequest(val encPayload: String?, val deviceId: String, val walletUserId: String, val extraData: String)

    /** The payload encrypted for the wallet (base64), and the card's type and brand as the wallet names them. */
    data class EncryptPayloadResponse(val token: String, val cardType: String, val cardBrand: String)

    /** The backend's answer on whether a card still needs provisioning in a wallet. */
    data class NeedProvision(val needProvision: Boolean)

    data class ResponseBody(val status: String, val message: String)

    data class ProvisioningError(val message: String)

    data class ConfirmationRequest(
        val tokenRefId: String? = null,
        val eventType: String,
        val clientDevId: String,
        val encPayload: String?,
        val error: ProvisioningError? = null,
        val requestId: String? = null,
    )

    data class ConfirmationResponse(val status: String)
}
