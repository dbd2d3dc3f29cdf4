package io.castle.highwind.android

import android.content.Context
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.sync.Mutex

/** The app's and the device's state, read through DeviceInfoProvider, and the app's install id. */
class AppInfoReader(@JvmField val context: Context) {
    private val provider = DeviceInfoProvider(context)

    /** The app's package name as hex text, as the fingerprint's entry 8 carries it. */
    @JvmField val packageName: String = HexEncoder.encodeString(context.packageName)

    /** A random id kept in the app's preferences from its first use. */
    @JvmField val installId: String = context.getSharedPreferences("highwind", Context.MODE_PRIVATE).let { prefs ->
        prefs.getString("install_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("install_id", it).apply()
        }
    }

    /** Held while a storage read runs; syncStats releases it. */
    val syncLock = Mutex()

    /** The last storage read: free bytes, total bytes. */
    @Volatile
    var syncedStats: Pair<Number, Number>? = null

    suspend fun syncStats() {
        try {
            syncedStats = provider.getStorageSize()
        } finally {
            syncLock.unlock()
        }
    }

    /** Bits: 1 debuggable, 2 device secure, 4 ARC runtime, 8 power save mode. */
    fun flags(): Int =
        (if (provider.isDebuggable()) 1 else 0) or
            (if (provider.isDeviceSecure(context) == true) 2 else 0) or
            (if (provider.isArcRuntime(context)) 4 else 0) or
            (if (provider.isPowerSaveMode(context) == true) 8 else 0)

    fun fingerprint(context: Context): String = Build.FINGERPRINT

    fun deviceType(): Any? = provider.deviceType()

    fun primaryAbi(): String = provider.primaryAbi()

    fun isDeviceSecure(context: Context): Any? = provider.isDeviceSecure(context)

    fun isPowerSaveMode(context: Context): Any? = provider.isPowerSaveMode(context)

    fun httpProxyAddress(context: Context): Any? = provider.httpProxyAddress(context)

    fun localeList(context: Context): String? = provider.localeList(context)
}
