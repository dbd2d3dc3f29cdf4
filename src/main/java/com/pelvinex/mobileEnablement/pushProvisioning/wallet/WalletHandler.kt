package com.pelvinex.mobileEnablement.pushProvisioning.wallet

/** A wallet's own handling, as WalletSessionState registers it by wallet code. */
interface WalletHandler
