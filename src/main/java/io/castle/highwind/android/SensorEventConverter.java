/*
 * Maps an Android SensorEvent to this module's sensor enums and readings. Both methods use the
 * same mapping: accelerometer, magnetic field, gyroscope, gravity, linear acceleration and
 * rotation vector each match the SensorType and SensorOutputType of the same meaning. For any
 * other type, toSensorType returns UNSUPPORTED, while toReadouts prints to stderr and returns an
 * empty list. A new sensor type must therefore be added to both methods.
 */
package io.castle.highwind.android;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class SensorEventConverter {
    public static final List<SensorReading> toReadouts(SensorEvent sensorEvent) {
        List<SensorReading> readouts;
        long timestamp = sensorEvent.timestamp;
        float[] values = sensorEvent.values;
        int type = sensorEvent.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER) {
            // Only the first three values are copied, so the event must carry at least three, and
            // any further components, such as those of a rotation vector, are dropped.
            readouts = CollectionsKt.listOf(new SensorReading(SensorType.ACCELEROMETER, SensorOutputType.ACCELEROMETER, timestamp, new Vector3Reading(values[0], values[1], values[2])));
        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            readouts = CollectionsKt.listOf(new SensorReading(SensorType.MAGNETIC, SensorOutputType.MAGNETIC, timestamp, new Vector3Reading(values[0], values[1], values[2])));
        } else if (type == Sensor.TYPE_GYROSCOPE) {
            readouts = CollectionsKt.listOf(new SensorReading(SensorType.GYRO, SensorOutputType.GYRO, timestamp, new Vector3Reading(values[0], values[1], values[2])));
        } else if (type != Sensor.TYPE_GRAVITY) {
            switch (type) {
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    readouts = CollectionsKt.listOf(new SensorReading(SensorType.USER_ACCELERATION, SensorOutputType.USER_ACCELERATION, timestamp, new Vector3Reading(values[0], values[1], values[2])));
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    readouts = CollectionsKt.listOf(new SensorReading(SensorType.ROTATION, SensorOutputType.ROTATION, timestamp, new Vector3Reading(values[0], values[1], values[2])));
                    break;
                default:
                    System.err.println("Unsupported SensorEvent type encountered in readouts(): " + sensorEvent.sensor.getName());
                    readouts = CollectionsKt.emptyList();
                    break;
            }
        } else {
            readouts = CollectionsKt.listOf(new SensorReading(SensorType.GRAVITY, SensorOutputType.GRAVITY, timestamp, new Vector3Reading(values[0], values[1], values[2])));
        }
        return readouts;
    }

    public static final SensorType toSensorType(SensorEvent sensorEvent) {
        SensorType sensorType;
        int type = sensorEvent.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER) {
            sensorType = SensorType.ACCELEROMETER;
        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            sensorType = SensorType.MAGNETIC;
        } else if (type == Sensor.TYPE_GYROSCOPE) {
            sensorType = SensorType.GYRO;
        } else if (type != Sensor.TYPE_GRAVITY) {
            switch (type) {
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    sensorType = SensorType.USER_ACCELERATION;
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    sensorType = SensorType.ROTATION;
                    break;
                default:
                    sensorType = SensorType.UNSUPPORTED;
                    break;
            }
        } else {
            sensorType = SensorType.GRAVITY;
        }
        return sensorType;
    }
}
