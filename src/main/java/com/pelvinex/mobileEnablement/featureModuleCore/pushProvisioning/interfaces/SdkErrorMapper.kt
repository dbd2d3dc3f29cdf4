/*
 * Builds a VPError of type SdkInternalError that wraps the given throwable. Its code and
 * description come from that error type, and its correlation id comes from the current in-app SDK
 * configuration.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import com.pelvinex.mobileEnablement.inAppCore.VisaInAppCoreInterfaceFactory
import com.pelvinex.mobileEnablement.pushProvisioning.VPError
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType

fun createInternalError(cause: Throwable): VPError {
    return VPError(
        VPErrorType.SdkInternalError,
        VPErrorType.SdkInternalError.code,
        VPErrorType.SdkInternalError.description,
        VisaInAppCoreInterfaceFactory.getVisaInAppSdkConfigInterface().correlationId,
        cause
    )
}
