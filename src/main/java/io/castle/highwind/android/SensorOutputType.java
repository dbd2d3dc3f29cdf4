/*
 * Selects the MotionSensorHub ring buffer that stores and summarizes a reading.
 */
package io.castle.highwind.android;

public enum SensorOutputType {
    GYRO,
    MAGNETIC,
    ACCELEROMETER,
    ROTATION,
    GRAVITY,
    USER_ACCELERATION
}
