/*
 * Robolectric tests of the device-signal code. They cover motion-sensor throttling, the hex
 * readout payload, facts from system services, and the token generator. A local parser splits a
 * hex payload into entries by id. The token test reverses the token's layers with the same Cipher
 * and HexEncoder helpers the code uses.
 */
package io.castle.highwind.android

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class HighwindTest {
  private val app = RuntimeEnvironment.getApplication()
  private val key = "pk_" + "a".repeat(32)

  /** The entries of a payload by id: id byte, type byte, then the value as ReadoutEntry writes it. */
  private fun entries(payload: String, count: Int = Int.MAX_VALUE): Map<Int, String> {
    val out = linkedMapOf<Int, String>()
    var i = 0
    // Stops when the text runs out or after count entries; a truncated entry makes substring
    // throw.
    while (i < payload.length && out.size < count) {
      val id = payload.substring(i, i + 2).toInt(16)
      val type = payload.substring(i + 2, i + 4).toInt(16)
      i += 4
      // Lengths are in hex characters. Types 4, 6 and 7 are fixed width. Type 8 has a four-hex
      // length prefix counted in characters: "0003" gives 4 + 3 = 7. Other types count bytes:
      // "0003" gives 4 + 6 = 10.
      val length = when (type) {
        0 -> 0
        4 -> 2
        6 -> 8
        7 -> 16
        8 -> 4 + payload.substring(i, i + 4).toInt(16)
        else -> 4 + 2 * payload.substring(i, i + 4).toInt(16)
      }
      // A repeated id overwrites the earlier entry, so the map shrinks and the count check in the
      // fingerprint test would fail.
      out[id] = payload.substring(i, i + length)
      i += length
    }
    return out
  }

  @Test
  fun hubStoresThrottledReadingsAndSummarisesThem() {
    val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    val hub = MotionSensorHub(app)
    hub.startListening(hub.accelerometer)
    // startListening must register the hub's own listener, and stopListening must remove it.
    assertTrue(sensors.hasListener(hub.listener))
    fun event(x: Float) = SensorEventBuilder.newBuilder().setSensor(hub.accelerometer)
      .setTimestamp(TimeSource.now()).setValues(floatArrayOf(x, 0f, 0f)).build()
    hub.listener.onSensorChanged(event(3f))
    hub.listener.onSensorChanged(event(4f))
    val snapshot = hub.readingsFor(SensorOutputType.ACCELEROMETER)
    // The second event arrives right after the first and is expected to be dropped. The latest
    // reading stays at x = 3, and the one-second mean is 3.0, not 3.5.
    assertEquals(Vector3Reading(3.0, 0.0, 0.0), snapshot.latest)
    assertEquals(3.0, snapshot.last1s.acceleration.mean, 1e-9)
    // A sensor type with no readings reports the zero vector.
    assertEquals(Vector3Reading(0.0, 0.0, 0.0), hub.readingsFor(SensorOutputType.GYRO).latest)
    hub.stopListening()
    assertFalse(sensors.hasListener(hub.listener))
  }

  @Test
  fun fingerprintReadoutsEncodeTheDeviceState() {
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100)
      .putExtra("status", BatteryManager.BATTERY_STATUS_FULL))
    val result = DeviceFingerprintCollector(app, "app", SensorSource(null, null), 3).collectReadouts()
    val byId = entries(result.payload)
    assertEquals(result.count, byId.size)
    assertEquals("02", byId[19]) // a full battery, not charging
    // The level of 45 set above, written as eight hex characters: 0x2d.
    assertEquals("0000002d", byId[18])
    assertEquals("03", byId[25])
    val hexName = HexEncoder.encodeString(app.packageName)
    assertEquals(HexEncoder.toHex(hexName.length, 2) + hexName, byId[8])
    assertFalse(20 in byId || 23 in byId)

    // This sticky broadcast replaces the first one, so only the charging status is carried.
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING))
    assertEquals("01", entries(DeviceFingerprintCollector(app, "app", SensorSource(null, null), 3).collectReadouts().payload)[19])

    val stats = DeviceStatsCollector(app, "app").collect()
    // The stats collector is expected to produce 18 readouts in this environment.
    assertEquals(18, stats.count)
  }

  @Test
  fun deviceFactsComeFromTheSystemServices() {
    val provider = DeviceInfoProvider(app)
    shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsPowerSaveMode(true)
    assertEquals(true, provider.isPowerSaveMode(app))
    assertEquals(0, provider.deviceType())
    assertFalse(provider.isArcRuntime(app))
    assertEquals(null, provider.httpProxyAddress(app))
    assertTrue(provider.localeList(app)!!.isNotEmpty())
    assertTrue(provider.primaryAbi().isNotEmpty())
    val (free, total) = kotlinx.coroutines.runBlocking { provider.getStorageSize() }
    assertTrue(free <= total)
  }

  @Test
  fun tokenNeedsAValidKeyAndEncodesTheReadouts() {
    // A key that is not "pk_" plus 32 characters, like the one above, must be rejected at
    // construction.
    assertThrows(IllegalArgumentException::class.java) { DeviceTokenGenerator(app, "app-id-0123456789", "secret", "pk_short") }
    val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val types = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE)
    types.forEach { shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(it)) }
    val generator = DeviceTokenGenerator(app, "0123e456-7890-abcd", "secret", key)
    types.forEach {
      // The events are sent after the generator is built, so they reach the listeners it
      // registered.
      shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(it))
        .setTimestamp(TimeSource.now()).setValues(floatArrayOf(1f, 2f, 2f)).build())
    }
    // URL-safe Base64 is decoded, and each byte becomes two hex characters.
    val hex = java.util.Base64.getUrlDecoder().decode(generator.generateToken()).joinToString("") { HexEncoder.encodeByte(it.toInt()) }
    // The first byte is the salt: salting again takes it off; the last byte is the payload's length.
    val payload = Cipher.scramble(hex.take(2), 2, '0', hex.drop(2)).dropLast(2)
    // The app id given above, with its hyphens removed: 16 characters.
    val appId = "0123e4567890abcd"
    // After the two salt characters, the payload starts with the hex of the key's 32 characters
    // after "pk_".
    assertTrue(payload.startsWith(HexEncoder.encodeString(key.substring(3)), 2))
    assertEquals(appId, payload.substring(70, 86))
    // Everything after the app id is unscrambled with the app id as key.
    val result = Cipher.scramble(appId, 8, appId[9], payload.substring(86))
    val noise = result.take(12)
    // The first 12 characters are noise, and they serve as the key for the rest.
    val content = Cipher.scramble(noise, 4, noise[3], result.drop(12))
    // The content's first byte holds the entry count in its low five bits: "23" gives 0x23 & 0x1f
    // = 3 entries.
    val readouts = entries(content.drop(2), content.take(2).toInt(16) and 0x1f)
    assertTrue(listOf(20, 21, 22).all { it in readouts })
  }
}
