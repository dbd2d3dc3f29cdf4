/*
 * Ends a card provisioning request with either a response carrying tokens or a VPError.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.callback

import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPError

/** How a provisioning request ends. */
interface ProvisionCallback {
    fun onResponse(response: VPCardProvisioningResponse)
    fun onError(error: VPError)
}
