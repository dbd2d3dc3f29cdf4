package io.castle.highwind.android

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.SystemClock
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class DeviceStatsCollector(val context: Context, sourceId: String) :
    BaseCollector(sourceId) {
    private val systemInfo: SystemInfoReader = SystemInfoReader(context)
    private val stats: AppInfoReader = AppInfoReader(context)

    override fun collect(): CollectResult {
        val contents = mutableListOf<String>()
        // Whole minutes since boot, e.g. 7,200,000 ms gives 120.
        val sysUptime: Int =
            (SystemClock.elapsedRealtime() / 1000 / 60).toInt() // System uptime in minutes
        addEntry(contents, ReadoutEntry(0, sysUptime.toString(), 5))
        // tryLock lets only one background sync start at a time. The reads below use whatever
        // syncedStats holds now, so on an early call entries 1 and 2 can be null.
        val acquired = stats.syncLock.tryLock()
        if (acquired) {
            GlobalScope.launch(Dispatchers.IO) {
                stats.syncStats()
            }
        }
        // The free bytes (first) are scaled down by 1,000,000, e.g. 3,500,000,000 becomes "3500".
        val valFreeInt: String? = (
                stats.syncedStats?.let {
                    it.first.toLong().div(1000000)
                }
                )?.toString()

        addEntry(contents, ReadoutEntry(1, valFreeInt, 5))
        val valTotalInt: String? = (
                stats.syncedStats?.let {
                    it.second.toLong().div(1000000)
                }
                )?.toString()

        addEntry(contents, ReadoutEntry(2, valTotalInt, 5))
        val rawMemInfoTotal = systemInfo.readFile("/proc/meminfo")
        val memInfoTotalMatcher = systemInfo.memInfoPattern.matcher(rawMemInfoTotal)
        // The first captured group is divided by 1024, e.g. 8,000,000 becomes 7812. If there is no
        // match or the text is not a number, the value is 0.
        val total = run {
            val string = if (memInfoTotalMatcher.find()) memInfoTotalMatcher.group(1) else null
            val long = string?.toLongOrNull()
            val value = long?.div(1024)
            value
        } ?: 0

        addEntry(contents, ReadoutEntry(3, total.toString(), 5))
        // Portrait maps to 1, landscape to 4, and anything else to 0.
        val orientationVal =
            when (systemInfo.context.resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> 1
                Configuration.ORIENTATION_LANDSCAPE -> 4
                else -> 0
            }

        addEntry(contents, ReadoutEntry(4, orientationVal, 4))
        // The temperature extra is in tenths of a degree and is truncated, e.g. 315 gives 31.
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // With a null receiver, this returns the sticky battery intent without registering
        // anything. When there is no such intent, the reading falls back to 0.
        val value: Intent? = systemInfo.context.registerReceiver(null, intentFilter)
        (value?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0)
            .div(10.0).toInt().let {
                addEntry(contents, ReadoutEntry(5, it, 6))
            }
        val intentFilter1 = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val intent: Intent? = systemInfo.context.registerReceiver(null, intentFilter1)
        (intent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0)
        .let {
                addEntry(contents, ReadoutEntry(6, it, 6))
            }
        val intentFilter2 = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val value2: Intent? = systemInfo.context.registerReceiver(null, intentFilter2)
        addEntry(
            contents,
            ReadoutEntry(7, value2?.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY), 5)
        )
        val intentFilter3 = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val value3: Intent? = systemInfo.context.registerReceiver(null, intentFilter3)
        (value3?.getIntExtra(BatteryManager.EXTRA_HEALTH, 0) ?: 0)
            .let {
                // Keep values between UNKNOWN and COLD, anything else becomes 0
                addEntry(
                    contents,
                    ReadoutEntry(
                        8,
                        if (it < BatteryManager.BATTERY_HEALTH_UNKNOWN || it > BatteryManager.BATTERY_HEALTH_COLD) 0 else it,
                        6
                    )
                )

            }

        (systemInfo.batteryLevel())
            .let {
                addEntry(contents, ReadoutEntry(9, it, 6))
            }

        // If the setting is missing or reading it fails for any reason, entry 10 gets -1.
        try {
            Settings.System.getInt(systemInfo.context.contentResolver, "screen_brightness")
        } catch (e: Exception) {
            -1
        }.let {
            addEntry(contents, ReadoutEntry(10, it, 6))
        }
        // The type code follows the returned value, unlike the fixed codes 5 and 6 used elsewhere.
        val resString = stats.deviceFlag()
        addEntry(contents, ReadoutEntry(11, resString, typeCodeOf(resString)))

        addEntry(contents, ReadoutEntry(12, stats.deviceString(), 5))
        addEntry(
            contents,
            ReadoutEntry(
                13, System.getProperty("java.vm.version"), 5
            )
        )
        val appStartTimeRaw = stats.appFlag(context)
        addEntry(contents, ReadoutEntry(14, appStartTimeRaw, typeCodeOf(appStartTimeRaw)))
        val appClassesRaw = stats.appStatus(context)
        addEntry(contents, ReadoutEntry(15, appClassesRaw, typeCodeOf(appClassesRaw)))
        val appSizeRaw = stats.appSetting(context)
        addEntry(
            contents,
            ReadoutEntry(
                16,
                appSizeRaw,
                typeCodeOf(appSizeRaw)
            )
        )
        val appInstalledAt = stats.appString(context)
        addEntry(contents, ReadoutEntry(17, appInstalledAt, 5))
        return buildResult(contents.toTypedArray())
    }
}
