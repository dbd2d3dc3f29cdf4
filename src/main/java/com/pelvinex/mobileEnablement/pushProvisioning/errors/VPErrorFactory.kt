/*
 * Turns error types and core errors into VPError values that carry the type's code and description
 * and the correlation id of the current VisaInAppCore config. The companion's shortcuts all go
 * through one shared instance.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.errors

import com.pelvinex.mobileEnablement.inAppCore.VICError
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppCore
import com.pelvinex.mobileEnablement.pushProvisioning.VPError
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileFoundation.dataProvider.NetworkError

/** Builds the errors that listeners get, under the configured correlation id. */
class VPErrorFactory {
    fun create(type: VPErrorType, networkError: NetworkError? = null) =
        VPError(type, type.code, type.description, VisaInAppCore.config?.correlationId ?: "", networkError)

    /** A core error: the backend's refusal is an ApiError, no answer at all a NetworkFailure. */
    fun fromError(error: VICError): VPError {
        val networkError = error.networkError
        // The order of checks matters. No network error means the failure arose inside the SDK,
        // and a network error without a status code means no HTTP answer arrived. Any status code,
        // say 404, means the server answered with a refusal, giving ApiError.
        val type = when {
            networkError == null -> VPErrorType.SdkInternalError
            networkError.statusCode == null -> VPErrorType.NetworkFailure
            else -> VPErrorType.ApiError
        }
        return create(type, networkError)
    }

    companion object {
        val instance = VPErrorFactory()
        val errorFactory get() = instance

        fun createError(type: VPErrorType, networkError: NetworkError? = null) = instance.create(type, networkError)
        fun create(type: VPErrorType, networkError: NetworkError? = null) = instance.create(type, networkError)
    }
}
