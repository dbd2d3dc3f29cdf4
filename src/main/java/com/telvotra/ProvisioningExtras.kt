package com.telvotra

//Required values to pass while provisioning card to Samsung Pay
class ProvisioningExtras {
    /**
     * Keys and values sent as the params map of every supported-wallets request.
     */
    companion object {
        const val SAMSUNG_PAY_SERVICE_ID = "SAMSUNG_PAY_SERVICE_ID"
        const val SAMSUNG_PAY_SERVICE_ID_VALUE = "YOUR_SAMSUNG_PAY_SERVICE_ID"

        const val SAMSUNG_PAY_TSP_ISSUER_NAME = "SAMSUNG_PAY_TSP_ISSUER_NAME"
        const val SAMSUNG_PAY_TSP_ISSUER_NAME_VALUE = "ExampleIssuer"
    }
}
