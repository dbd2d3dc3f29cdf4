/*
 * Reduces one window of sensor readings to WindowStats. stats picks the acceleration and gyroscope
 * readings and derives step-wise deltas, speeds and jerks from consecutive acceleration readings.
 * It then summarises each series as Measurement values over the XY, XZ and YZ planes and over all
 * three axes.
 */
package io.castle.highwind.android

import kotlin.math.sqrt

/**
 * The readings of one time window, oldest first. Acceleration and angular velocity are the
 * readings' magnitudes; the change in acceleration, speed (acceleration integrated over time) and
 * jerk (its change over time) come from each reading and the one before it.
 */
class ReadingWindow(private val readings: List<SensorReading>) {

    private fun of(type: SensorOutputType) = readings.filter { it.outputType == type }

    /**
     * Pairs each reading with the next, so n readings give n-1 steps. A window with a single
     * acceleration reading therefore yields empty delta, speed and jerk series, whose Measurements
     * are all zero.
     */
    private fun steps(list: List<SensorReading>) = list.zipWithNext()

    /**
     * Timestamps are treated as nanoseconds, so readings 5,000,000 apart are 0.005 s apart.
     */
    private fun seconds(a: SensorReading, b: SensorReading) = (b.timestamp - a.timestamp) / 1e9

    /**
     * Entries 0 to 3 are the XY, XZ and YZ plane magnitudes and the full magnitude; stats reads
     * them by these positions.
     */
    private fun planes(vectors: List<Vector3Reading>): List<Measurement> = listOf(
        Measurement.of(vectors.map { sqrt(it.x * it.x + it.y * it.y) }),
        Measurement.of(vectors.map { sqrt(it.x * it.x + it.z * it.z) }),
        Measurement.of(vectors.map { sqrt(it.y * it.y + it.z * it.z) }),
        Measurement.of(vectors.map { it.magnitude }),
    )

    fun stats(): WindowStats {
        // Raw accelerometer readings are used when the window has any. Only a window without them
        // falls back to user acceleration.
        val accel = of(SensorOutputType.ACCELEROMETER).ifEmpty { of(SensorOutputType.USER_ACCELERATION) }
        val gyro = of(SensorOutputType.GYRO)
        val deltas = steps(accel).map { (a, b) -> Vector3Reading(b.vector.x - a.vector.x, b.vector.y - a.vector.y, b.vector.z - a.vector.z) }
        val speeds = steps(accel).map { (a, b) ->
            val t = seconds(a, b)
            // A step's speed is the later reading times the elapsed time, not a running sum. A
            // reading of (2, 0, 0) taken 0.5 s after the previous one gives (1, 0, 0).
            Vector3Reading(b.vector.x * t, b.vector.y * t, b.vector.z * t)
        }
        val jerks = steps(accel).map { (a, b) ->
            val t = seconds(a, b).takeIf { it > 0 } ?: 1.0
            Vector3Reading((b.vector.x - a.vector.x) / t, (b.vector.y - a.vector.y) / t, (b.vector.z - a.vector.z) / t)
        }
        val accelPlanes = planes(accel.map { it.vector })
        val speedPlanes = planes(speeds)
        val jerkPlanes = planes(jerks)
        val gyroPlanes = planes(gyro.map { it.vector })
        return WindowStats(
            acceleration = accelPlanes[3],
            deltaAccel = Measurement.of(deltas.map { it.magnitude }),
            speed = speedPlanes[3],
            jerk = jerkPlanes[3],
            angularVelocity = gyroPlanes[3],
            accelXY = accelPlanes[0], accelXZ = accelPlanes[1], accelYZ = accelPlanes[2], accelXYZ = accelPlanes[3],
            speedXY = speedPlanes[0], speedXZ = speedPlanes[1], speedYZ = speedPlanes[2], speedXYZ = speedPlanes[3],
            jerkXY = jerkPlanes[0], jerkXZ = jerkPlanes[1], jerkYZ = jerkPlanes[2], jerkXYZ = jerkPlanes[3],
            angularVelXY = gyroPlanes[0], angularVelXZ = gyroPlanes[1], angularVelYZ = gyroPlanes[2], angularVelXYZ = gyroPlanes[3],
        )
    }
}
