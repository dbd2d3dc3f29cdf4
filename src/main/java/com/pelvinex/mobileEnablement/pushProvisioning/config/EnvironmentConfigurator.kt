package com.pelvinex.mobileEnablement.pushProvisioning.config

import com.pelvinex.mobileEnablement.inAppCore.VisaInAppEnvironment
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

    fun configure(environment: VisaInAppEnvironment, http: OkHttpClient) {
        client = NetworkClient(System.getProperty(PROPERTY, "").trimEnd('/') + "/" + environment.name.lowercase(), http)
    }
}
