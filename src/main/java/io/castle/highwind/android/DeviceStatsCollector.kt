/*
 * Gathers device, storage, memory and battery readings into a list of entries and passes them to
 * the base collector's build. Each entry carries an index from 0 to 17, a value and a type code,
 * which is either a fixed 4, 5 or 6 or is taken from typeCodeOf on the value. Free and total
 * storage come from AppInfoReader's cached syncedStats. That cache is refreshed in the background,
 * so a call may report figures from an earlier sync, or null before any sync has finished.
 */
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
        // elapsedRealtime counts milliseconds since boot, including deep sleep, so 7,200,000 ms
        // gives 120.
        val sysUptime: Int =
            (SystemClock.elapsedRealtime() / 1000 / 60).toInt() // System uptime in minutes
        add(contents, ReadoutEntry(0, sysUptime.toString(), 5))
        // tryLock does not block: if a sync already holds the lock, no new refresh starts and this
        // call reads whatever syncedStats holds now.
        val acquired = stats.syncLock.tryLock()
        if (acquired) {
            // collect does not wait for this coroutine, so the refreshed stats show up only in a
            // later call.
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

        // When syncedStats is null, entries 1 and 2 carry a null value rather than being skipped.
        add(contents, ReadoutEntry(1, valFreeInt, 5))
        val valTotalInt: String? = (
                stats.syncedStats?.let {
                    it.second.toLong().div(1000000)
                }
                )?.toString()

        add(contents, ReadoutEntry(2, valTotalInt, 5))
        val rawMemInfoTotal = systemInfo.readFile("/proc/meminfo")
        val memInfoTotalMatcher = systemInfo.memoryPattern.matcher(rawMemInfoTotal)
        // The first group of memoryPattern is parsed as a number and divided by 1024, so 8,000,000
        // gives 7812; a failed match or parse gives 0.
        val total = (if (memInfoTotalMatcher.find()) memInfoTotalMatcher.group(1) else null)
            ?.toLongOrNull()?.div(1024) ?: 0

        add(contents, ReadoutEntry(3, total.toString(), 5))
        // Portrait maps to 1 and landscape to 4; any other orientation, such as undefined, maps to
        // 0.
        val orientationVal =
            when (systemInfo.context.resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> 1
                Configuration.ORIENTATION_LANDSCAPE -> 4
                else -> 0
            }

        add(contents, ReadoutEntry(4, orientationVal, 4))
        // The temperature extra is in tenths of a degree and is truncated, e.g. 315 gives 31.
        // With a null receiver, this returns the sticky battery intent without registering
        // anything. When there is no such intent, the readings fall back to 0 (or null).
        val batteryIntent: Intent? = systemInfo.context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        (batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0)
            .div(10.0).toInt().let {
                add(contents, ReadoutEntry(5, it, 6))
            }
        (batteryIntent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0)
        .let {
                add(contents, ReadoutEntry(6, it, 6))
            }
        add(
            contents,
            ReadoutEntry(7, batteryIntent?.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY), 5)
        )
        (batteryIntent?.getIntExtra(BatteryManager.EXTRA_HEALTH, 0) ?: 0)
            .let {
                // Keep values between UNKNOWN and COLD, anything else becomes 0
                add(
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
                add(contents, ReadoutEntry(9, it, 6))
            }

        try {
            // Any exception while reading brightness becomes -1, so entry 10 is always added.
            Settings.System.getInt(systemInfo.context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (e: Exception) {
            -1
        }.let {
            add(contents, ReadoutEntry(10, it, 6))
        }
        val deviceType = stats.deviceType()
        // The type code is chosen from the returned value, as for entries 14 to 16, instead of
        // being fixed.
        add(contents, ReadoutEntry(11, deviceType, typeCodeOf(deviceType)))

        add(contents, ReadoutEntry(12, stats.primaryAbi(), 5))
        // The java.vm.version system property can be null, and it is passed on unchanged.
        add(
            contents,
            ReadoutEntry(
                13, System.getProperty("java.vm.version"), 5
            )
        )
        val deviceSecure = stats.isDeviceSecure(context)
        add(contents, ReadoutEntry(14, deviceSecure, typeCodeOf(deviceSecure)))
        val powerSaveMode = stats.isPowerSaveMode(context)
        add(contents, ReadoutEntry(15, powerSaveMode, typeCodeOf(powerSaveMode)))
        val httpProxy = stats.httpProxyAddress(context)
        add(
            contents,
            ReadoutEntry(
                16,
                httpProxy,
                typeCodeOf(httpProxy)
            )
        )
        val locales = stats.localeList(context)
        add(contents, ReadoutEntry(17, locales, 5))
        // Entries reach build in the same order they were added, indices 0 to 17.
        return build(contents.toTypedArray())
    }
}
