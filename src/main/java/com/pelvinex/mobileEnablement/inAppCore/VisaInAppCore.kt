package com.pelvinex.mobileEnablement.inAppCore

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import com.pelvinex.mobileFoundation.dataProvider.NetworkError
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

enum class VisaInAppEnvironment { Sandbox, Production }

/** What the SDK's features read of the host app's configuration. */
interface VisaInAppConfigInterface {
    val appId: String
    val correlationId: String
    fun getEnvironmentConfiguration(): VisaInAppEnvironment
    fun getHttpConfiguration(): OkHttpClient
    fun getApplicationContext(): Context
}

class VisaInAppConfig(val environment: VisaInAppEnvironment, override val appId: String) : VisaInAppConfigInterface {
    override val correlationId: String = UUID.randomUUID().toString()
    internal lateinit var context: Context

    override fun getEnvironmentConfiguration() = environment

    override fun getHttpConfiguration(): OkHttpClient =
        OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    override fun getApplicationContext() = context
}

/** The SDK's entry point: the host app configures it once, before any feature is created. */
object VisaInAppCore {
    internal var config: VisaInAppConfig? = null

    fun configure(context: Context, config: VisaInAppConfig) {
        config.context = context.applicationContext ?: context
        this.config = config
    }
}

object VisaInAppCoreInterfaceFactory {
    fun getVisaInAppSdkConfigInterface(): VisaInAppConfigInterface =
        VisaInAppCore.config ?: throw IllegalStateException("VisaInAppCore.configure has not been called")
}

/** Added by the host app to the process lifecycle; the SDK keeps no state that follows it. */
class VisaInAppCoreApplicationObserver : DefaultLifecycleObserver

enum class VICErrorType {
    DeviceRegistrationFailed,
    DeviceAuthenticationFailed,
    DeviceAuthorizationFailed,
    HookDetection,
    DeviceRootDetection,
    PlayIntegrityCheckFailed,
}

class VICError(val errorType: VICErrorType, val networkError: NetworkError? = null)
