package com.pelvinex.mobileEnablement.pushProvisioning.clickToPay

import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletCode
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningListener

/**
 * A test scenario's listener for one wallet: it hands every callback that a subclass does not
 * override on to [listener].
 */
open class ProvisioningListenerBase(val listener: VisaPushProvisioningListener, private val code: VPSupportedWalletCode) :
    VisaPushProvisioningListener by listener {
    fun listener() = listener
    fun delegate() = listener
    fun walletCode() = code
    fun currentWalletCode() = code
}

/** A scenario listener that carries a text decoded for its wallet. */
abstract class DecoderBase(listener: VisaPushProvisioningListener, code: VPSupportedWalletCode) : ProvisioningListenerBase(listener, code) {
    abstract fun getDecodedText(): String
}
