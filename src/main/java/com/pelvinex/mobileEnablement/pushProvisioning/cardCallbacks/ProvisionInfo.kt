package com.pelvinex.mobileEnablement.pushProvisioning.cardCallbacks

/** Samsung Pay's settings for the issuer (the host's request params), and a push's error message. */
class ProvisionInfo(val serviceId: String?, val issuerName: String?, val errorMessage: String? = null) {
    companion object {
        const val SERVICE_ID = "SAMSUNG_PAY_SERVICE_ID"
        const val ISSUER_NAME = "SAMSUNG_PAY_TSP_ISSUER_NAME"
    }
}
