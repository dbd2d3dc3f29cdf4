/*
 * Pairs a card provisioning request with the callback that receives its outcome.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.event

import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningRequest
import com.pelvinex.mobileEnablement.pushProvisioning.callback.ProvisionCallback

class ProvisionEvent(val request: VPCardProvisioningRequest, val callback: ProvisionCallback)
