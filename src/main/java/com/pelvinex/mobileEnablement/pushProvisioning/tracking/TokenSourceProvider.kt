package com.pelvinex.mobileEnablement.pushProvisioning.tracking

import com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces.WalletSessionState
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppCoreInterfaceFactory
import com.pelvinex.mobileEnablement.pushProvisioning.token.PendingTokenSource

object TokenSourceProvider {
    /** The wallet's token for the card of the current session, once the backend has named it. */
    fun pendingTokenSource(): PendingTokenSource? = WalletSessionState.cardInformation?.tokenRefId?.let {
        PendingTokenSource(VisaInAppCoreInterfaceFactory.getVisaInAppSdkConfigInterface().getApplicationContext(), it)
    }
}
