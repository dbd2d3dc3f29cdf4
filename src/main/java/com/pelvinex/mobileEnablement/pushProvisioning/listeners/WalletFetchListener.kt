package com.pelvinex.mobileEnablement.pushProvisioning.listeners

/** Told when a supported-wallets fetch starts and when it fails. */
interface WalletFetchListener {
    fun onStart()
    fun onFetchFailed()
}
