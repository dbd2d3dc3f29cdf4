package com.pelvinex.mobileEnablement.pushProvisioning.util

import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceDetail
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceType
import com.pelvinex.mobileEnablement.pushProvisioning.VPProvisionStatus
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWallet
import com.pelvinex.mobileEnablement.pushProvisioning.VPToken
import com.pelvinex.mobileEnablement.pushProvisioning.VPTokenStatus

/**
 * tokenFor takes the wallet's first token. An empty token list yields a current-device token with
 * status Unknown and provision status NotAvailable.
 */
object WalletTokenMapper {
    /** The wallet's token for the card; a wallet that lists none is not available. */
    fun tokenFor(wallet: VPSupportedWallet): VPToken =
        wallet.tokens.firstOrNull() ?: VPToken(VPDeviceType.CurrentDevice, VPDeviceDetail(), VPTokenStatus.Unknown, VPProvisionStatus.NotAvailable)

    /**
     * Another name for tokenFor.
     */
    fun toVPSdkWalletToken(wallet: VPSupportedWallet) = tokenFor(wallet)
}
