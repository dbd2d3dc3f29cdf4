package io.castle.highwind.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.location.LocationManager
import android.provider.Settings

/**
 * The token generator of the device: the fingerprint readouts (with the motion sensors' latest
 * readings and the last known location) as its collector, the device stats as its fallback.
 * Mode 1 leaves the fallback out of the token.
 */
class DeviceTokenGenerator(
    private val context: Context,
    appId: String,
    secret: String,
    publishableKey: String,
    private val mode: Int = 0,
) : TokenGenerator(appId, secret, publishableKey) {

    private val hub = MotionSensorHub(context)
    private val collectId = appId

    init {
        init()
    }

    /** Starts the motion sensors, so that the readings they report before a token is asked for go into it. */
    override fun init() {
        listOf(hub.accelerometer, hub.magnetometer, hub.gyroscope).forEach { hub.startListening(it) }
    }

    override fun getCollector(): BaseCollector =
        DeviceFingerprintCollector(context, collectId, SensorSource(hub, lastLocation()), mode)

    override fun getMode(): Int = mode

    /** The readouts are taken: the sensors go on reporting for the next token. */
    override fun prepare() {}

    override fun getDeviceId(): String = HexEncoder.encodeString(
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: AppInfoReader(context).installId
    )

    /** One for the generator, so that the storage read its first collect starts serves later tokens. */
    private val fallbackCollector by lazy { DeviceStatsCollector(context, collectId) }

    override fun getFallbackCollector(): BaseCollector = fallbackCollector

    override fun encode(input: ByteArray): String = StringCodecAdapter().encode(String(input, Charsets.ISO_8859_1))

    /** How many of the accelerometer, magnetometer and gyroscope have readings. */
    override fun getState(): Int = SensorSource(hub, null).let { source -> listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE).count { source.hasValue(it) } }

    private fun lastLocation() =
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) null
        else (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).getLastKnownLocation(LocationManager.GPS_PROVIDER)
}
