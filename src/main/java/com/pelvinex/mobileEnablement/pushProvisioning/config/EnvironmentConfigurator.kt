package com.pelvinex.mobileEnablement.pushProvisioning.config

import android.content.Context
import android.content.Intent
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppEnvironment
import com.pelvinex.mobileEnablement.pushProvisioningService.model.PushProvisioningModels
import com.pelvinex.mobileFoundation.dataProvider.NetworkClient
import okhttp3.OkHttpClient

/**
 * Points the SDK's calls at the chosen environment of the backend. The backend's host is the
 * system property [PROPERTY] (e.g. "http://127.0.0.1:8080"); each environment is a path under it.
 */
object EnvironmentConfigurator {
    const val PROPERTY = "pelvinex.api.url"

    lateinit var client: NetworkClient
        private set

    /** Opens the wallet's provisioning flow for the card, with what the wallet needs to know of it. */
    fun launch(
        context: Context,
        information: PushProvisioningModels.CardInformation,
        walletType: String?,
        walletName: String?,
        walletId: String?,
        category: String?,
        extraData: String?,
        returnUrl: String?,
        provisionMode: String?,
    ) {
        val intent = Intent(Intent.ACTION_VIEW)
            .putExtra("walletType", walletType)
            .putExtra("walletName", walletName)
            .putExtra("walletId", walletId)
            .putExtra("category", category)
            .putExtra("extraData", extraData)
            .putExtra("returnUrl", returnUrl)
            .putExtra("provisionMode", provisionMode)
            .putExtra("encPayload", information.encPayload)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun configure(environment: VisaInAppEnvironment, http: OkHttpClient) {
        client = NetworkClient(System.getProperty(PROPERTY, "").trimEnd('/') + "/" + environment.name.lowercase(), http)
    }
}
