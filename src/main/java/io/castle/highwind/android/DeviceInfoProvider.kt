/*
 * Gathers device attributes for the DeviceInfoCollector base: storage capacity, a numeric
 * form-factor code, debug and lock-screen state, locales, power-save mode, CPU ABI and HTTP proxy.
 * Each method reads Android system services or static Build and Resources data on its own, so they
 * can be called in any order. Only getStorageSize suspends, and it moves its work to
 * Dispatchers.Default. Several methods use a Context argument rather than the constructor's.
 */
package io.castle.highwind.android

import android.app.KeyguardManager
import android.app.UiModeManager
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.os.storage.StorageManager
import android.telephony.TelephonyManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

class DeviceInfoProvider(private val context: Context) : DeviceInfoCollector() {
    var storageSize: Pair<Long, Long>? = null

    private val mutex = Mutex()

    @JvmInline
    value class StorageSize(val src: Pair<Long, Long>)

    private fun statsStorageSize(
        manager: StorageStatsManager
    ) = try {
        // Reads free and total bytes of the default volume. Any exception yields 0L to 0L, so a
        // failing StorageStatsManager reports zeros instead of falling back to StatFs.
        manager.getFreeBytes(StorageManager.UUID_DEFAULT) to manager.getTotalBytes(
            StorageManager.UUID_DEFAULT
        )
    } catch (e: Exception) {
        0L to 0L
    }

    private fun statFsStorageSize() = with(
        StatFs(
            Environment.getDataDirectory().path
        )
    ) {
        // Free space counts only blocks available to the app. For example, 1,000 free blocks of
        // 4,096 bytes give 4,096,000 bytes, paired with the total capacity.
        availableBlocksLong * blockSizeLong to blockCountLong * blockSizeLong
    }

    // Free and total bytes; falls back to StatFs when StorageStatsManager is unavailable.
    suspend fun getStorageSize() = withContext(
        Dispatchers.Default
    ) {
        // The result is wrapped in StorageSize and unwrapped through .src, so callers receive the
        // plain Pair of free to total bytes.
        StorageSize(
            context.getSystemService(Context.STORAGE_STATS_SERVICE)?.let {
                statsStorageSize(it as StorageStatsManager)
            } ?: statFsStorageSize()
        )
    }.src

    /**
     * Returns a form-factor code: 3 for car, 2 for television, 4 for watch, 1 for tablet, and 0
     * otherwise, including any device with telephony.
     */
    fun deviceType(): Int {

        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return when (uiModeManager.currentModeType) {
            Configuration.UI_MODE_TYPE_CAR -> 3
            Configuration.UI_MODE_TYPE_TELEVISION -> 2
            Configuration.UI_MODE_TYPE_WATCH -> 4
            else -> {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // Without telephony, a screen diagonal of at least 7 inches counts as a tablet
                if (telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                    val dm = DisplayHelper.displayMetrics(context)
                    val widthInches = dm.widthPixels / dm.xdpi
                    val heightInches = dm.heightPixels / dm.ydpi
                    // The diagonal is rounded to one decimal place before the comparison. For
                    // example, 1200x1920 pixels at 240 dpi give 5 by 8 inches, and sqrt(89) ≈ 9.43
                    // rounds to 9.4, so the result is 1.
                    val diagonalInches = (sqrt(
                        widthInches.toDouble().pow(
                            2.0
                        ) + heightInches.toDouble().pow(
                            2.0
                        )
                    ) * 10).roundToInt() / 10.0
                    if (diagonalInches >= 7.0) {
                        1
                    } else {
                        0
                    }
                } else {
                    0
                }
            }
        }
    }

    /**
     * True only when the FLAG_DEBUGGABLE bit is set in the application's flags.
     */
    fun isDebuggable(): Boolean =
        context.applicationInfo.flags.and(ApplicationInfo.FLAG_DEBUGGABLE) != 0

    fun isDeviceSecure(
        context: Context
    ): Boolean? {
        val keyguardManager =
            context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return keyguardManager.isDeviceSecure
    }

    fun localeList(context: Context): String? {
        val locales = ArrayList<String>()
        // Reads the system-wide locale list, not that of the passed context. Tags are joined with
        // commas, and an empty list returns null.
        val localeList = Resources.getSystem().configuration.locales

        for (i in 0 until localeList.size()) {
            val locale = localeList[i]
            locales.add(LocaleUtils.localeTag(locale))
        }
        return if (locales.isEmpty()) null else locales.joinToString(",")
    }

    fun isArcRuntime(
        context: Context
    ): Boolean = context.packageManager.hasSystemFeature("org.chromium.arc")

    fun isPowerSaveMode(
        context: Context
    ): Boolean? {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isPowerSaveMode
    }

    /**
     * Falls back to Build.CPU_ABI when SUPPORTED_ABIS is empty.
     */
    fun primaryAbi(): String =
        Build.SUPPORTED_ABIS.firstOrNull() ?: Build.CPU_ABI

    fun httpProxyAddress(
        context: Context
    ): String? {
        // Without ACCESS_NETWORK_STATE, the connectivity query is skipped and null is returned.
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null
        } else {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Yields host:port of the active network's HTTP proxy. Returns null when there is no
            // active network, link properties or proxy.
            return manager.activeNetwork?.let { network ->
                manager.getLinkProperties(network)?.let { linkProp ->
                    linkProp.httpProxy?.let { proxy ->
                        "${proxy.host}:${proxy.port}"
                    }
                }
            }
        }
    }
}
