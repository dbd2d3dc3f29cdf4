package com.pelvinex.mobileEnablement.pushProvisioningService.model

/** The backend's push-provisioning models. */
class PushProvisioningModels {
    enum class CardBrand { Visa }

    data class CardInformation(val cardBrand: CardBrand)

    class BillingAddress

    class WalletCard
}
