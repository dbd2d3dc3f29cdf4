/*
 * Keeps recent motion sensor readings in six ring buffers of 720 entries, one per
 * SensorOutputType, and summarizes them on request. startListening attaches the shared listener to
 * a sensor; the sensor fields come from getDefaultSensor and may be null, in which case they are
 * ignored. The listener converts each event with SensorEventConverter and drops it if the same
 * SensorType was accepted less than 200 ms earlier; otherwise it writes the readings into their
 * buffers. readingsFor copies a buffer oldest first and returns the latest vector together with
 * stats over the last 1 s and the last 10 s.
 */
package io.castle.highwind.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class MotionSensorHub {
    public final Sensor accelerometer;
    public final Sensor gravitySensor;
    public final Sensor gyroscope;
    public final SensorEventListener listener;
    public final Sensor linearAccelerometer;
    public final Sensor magnetometer;
    /**
     * The throttle interval per SensorType, compared against wall-clock milliseconds rather than
     * event timestamps.
     */
    public final long minIntervalMs = 200;
    public final SensorManager sensorManager;
    public final Sensor rotationSensor;
    /**
     * Every output type has a buffer, so the lookups in the listener and in readingsFor find one
     * for each enum value.
     */
    public final Map<SensorOutputType, RingBuffer<SensorReading>> readingsByType;
    public final Map<SensorType, Long> lastEmitTimes = new LinkedHashMap<>();

    public MotionSensorHub(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.gyroscope = this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        this.magnetometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.linearAccelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        this.gravitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        this.rotationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        this.listener = new SensorEventListener() {
            @Override
            public final void onAccuracyChanged(Sensor sensor, int i) {
            }

            @Override
            public final void onSensorChanged(SensorEvent sensorEvent) {
                if (sensorEvent != null) {
                    long currentTimeMillis = System.currentTimeMillis();
                    SensorType sensorType = SensorEventConverter.toSensorType(sensorEvent);
                    if (sensorType != SensorType.UNSUPPORTED) {
                        List<SensorReading> list = SensorEventConverter.toReadouts(sensorEvent);
                        // The first event of each type always passes, because no emit time exists
                        // yet.
                        Long lastEmitTime = lastEmitTimes.get(sensorType);
                        // throttle updates per sensor type
                        if (lastEmitTime != null) {
                            if (currentTimeMillis - lastEmitTime < minIntervalMs) {
                                return;
                            }
                        }
                        for (SensorReading sensorReading : list) {
                            RingBuffer<SensorReading> ringBuffer = readingsByType.get(sensorReading.outputType);
                            if (ringBuffer != null) {
                                Object[] slots = ringBuffer.slots;
                                int head = ringBuffer.head;
                                int size = ringBuffer.size;
                                int capacity = ringBuffer.capacity;
                                // The write slot is head plus size, wrapped around the capacity.
                                // When the buffer is full, head advances and the oldest reading is
                                // overwritten. Example: full, head 5, capacity 720 writes slot 5
                                // and moves head to 6.
                                slots[(head + size) % capacity] = sensorReading;
                                if (size < capacity) {
                                    ringBuffer.size = size + 1;
                                } else {
                                    ringBuffer.head = (head + 1) % capacity;
                                }
                            }
                        }
                        // Only accepted events update the time, so a rejected event does not
                        // extend the wait.
                        lastEmitTimes.put(sensorType, currentTimeMillis);
                    }
                }
            }
        };
        this.readingsByType = MapsKt.mutableMapOf(TuplesKt.to(SensorOutputType.GYRO, new RingBuffer<>(720)),
                TuplesKt.to(SensorOutputType.MAGNETIC, new RingBuffer<>(720)),
                TuplesKt.to(SensorOutputType.ACCELEROMETER, new RingBuffer<>(720)),
                TuplesKt.to(SensorOutputType.ROTATION, new RingBuffer<>(720)),
                TuplesKt.to(SensorOutputType.GRAVITY, new RingBuffer<>(720)),
                TuplesKt.to(SensorOutputType.USER_ACCELERATION, new RingBuffer<>(720)));
    }

    /**
     * A null sensor is skipped.
     */
    public final void startListening(Sensor sensor) {
        if (sensor != null) {
            // Registering the same listener for every sensor lets stopListening detach them all in a
            // single call.
            this.sensorManager.registerListener(this.listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public final void stopListening() {
        this.sensorManager.unregisterListener(this.listener);
    }

    public final SensorSnapshot readingsFor(SensorOutputType sensorOutputType) {
        List<SensorReading> readings;
        RingBuffer<SensorReading> ringBuffer = this.readingsByType.get(sensorOutputType);
        if (ringBuffer != null) {
            readings = new ArrayList<>();
            // Reading starts at head, which yields insertion order, and empty slots are skipped.
            for (int i = 0; i < ringBuffer.size; i++) {
                SensorReading sensorReading = (SensorReading) ringBuffer.slots[(ringBuffer.head + i) % ringBuffer.capacity];
                if (sensorReading != null) {
                    readings.add(sensorReading);
                }
            }
        } else {
            readings = CollectionsKt.emptyList();
        }
        // readingsWithin compares reading timestamps with TimeSource.now() minus the span. Both
        // must therefore be nanoseconds on the same time base.
        long oneSecond = 1000000000;
        ReadingWindow last1sWindow = new ReadingWindow(readingsWithin(readings, oneSecond));
        ReadingWindow last10sWindow = new ReadingWindow(readingsWithin(readings, 10 * oneSecond));
        SensorReading sensorReading2 = CollectionsKt.lastOrNull(readings);
        Vector3Reading vector3Reading = sensorReading2 != null ? sensorReading2.vector : null;
        // With no readings, the current vector is all zeros.
        if (vector3Reading == null) {
            vector3Reading = new Vector3Reading(0.0d, 0.0d, 0.0d);
        }
        WindowStats stats = last1sWindow.stats();
        WindowStats stats2 = last10sWindow.stats();
        return new SensorSnapshot(sensorOutputType, vector3Reading, stats, stats2);
    }

    /** The readings no older than the given span, in nanoseconds, before now. */
    private static List<SensorReading> readingsWithin(List<SensorReading> readings, long spanNanos) {
        // A reading exactly at the boundary is kept.
        long since = TimeSource.now() - spanNanos;
        List<SensorReading> recent = new ArrayList<>();
        for (SensorReading reading : readings) {
            if (reading.timestamp >= since) {
                recent.add(reading);
            }
        }
        return recent;
    }
}
