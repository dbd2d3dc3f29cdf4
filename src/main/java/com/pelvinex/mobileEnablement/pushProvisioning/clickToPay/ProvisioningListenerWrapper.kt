package com.pelvinex.mobileEnablement.pushProvisioning.clickToPay

import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningListener

/** A listener that hands every callback that a subclass does not override on to [listener]. */
open class ProvisioningListenerWrapper(private val listener: VisaPushProvisioningListener) :
    VisaPushProvisioningListener by listener {
    fun wrappedListener() = listener
}
