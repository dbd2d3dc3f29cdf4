/*
 * Immutable bundle of twenty-one Measurement values: five overall quantities, plus XY, XZ, YZ and
 * XYZ axis groupings for acceleration, speed, jerk and angular velocity. As a data class, it
 * compares and copies by all these fields.
 */
package io.castle.highwind.android

data class WindowStats(
    val acceleration: Measurement,
    val deltaAccel: Measurement,
    val speed: Measurement,
    val jerk: Measurement,
    val angularVelocity: Measurement,
    val accelXY: Measurement,
    val accelXZ: Measurement,
    val accelYZ: Measurement,
    val accelXYZ: Measurement,
    val speedXY: Measurement,
    val speedXZ: Measurement,
    val speedYZ: Measurement,
    val speedXYZ: Measurement,
    val jerkXY: Measurement,
    val jerkXZ: Measurement,
    val jerkYZ: Measurement,
    val jerkXYZ: Measurement,
    val angularVelXY: Measurement,
    val angularVelXZ: Measurement,
    val angularVelYZ: Measurement,
    val angularVelXYZ: Measurement,
)
