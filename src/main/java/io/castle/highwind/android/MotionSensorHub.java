package io.castle.highwind.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Collects motion sensor readings into a bounded ring per output type, and summarises them over
 * the last 1 s and the last 10 s.
 */
public final class MotionSensorHub {
    public final Sensor accelerometer;
    public final Sensor gravitySensor;
    public final Sensor gyroscope;
    public final SensorEventListener listener;
    public final Sensor linearAccelerometer;
    public final Sensor magnetometer;
    /**
     * The minimum gap between stored updates of one sensor type. Events arriving sooner are
     * dropped, not queued.
     */
    public final long minIntervalMs = 200;
    public final SensorManager sensorManager;
    public final Sensor rotationSensor;
    public final Map<SensorOutputType, RingBuffer<SensorReading>> readingsByType;
    public final LinkedHashMap lastEmitTimes = new LinkedHashMap();

    public MotionSensorHub(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService("sensor");
        // getDefaultSensor returns null when the device lacks the sensor; startListening ignores
        // those nulls.
        this.gyroscope = this.sensorManager.getDefaultSensor(4);
        this.magnetometer = this.sensorManager.getDefaultSensor(2);
        this.accelerometer = this.sensorManager.getDefaultSensor(1);
        this.linearAccelerometer = this.sensorManager.getDefaultSensor(10);
        this.gravitySensor = this.sensorManager.getDefaultSensor(9);
        this.rotationSensor = this.sensorManager.getDefaultSensor(11);
        this.listener = new SensorEventListener() {
            @Override
            public final void onAccuracyChanged(Sensor sensor, int i) {
            }

            @Override
            public final void onSensorChanged(SensorEvent sensorEvent) {
                if (sensorEvent != null) {
                    MotionSensorHub hub = MotionSensorHub.this;
                    long currentTimeMillis = System.currentTimeMillis();
                    SensorType sensorType = SensorEventConverter.toSensorType(sensorEvent);
                    if (sensorType != SensorType.UNSUPPORTED) {
                        List<SensorReading> list = SensorEventConverter.toReadouts(sensorEvent);
                        // The time is read before the readings are stored and is recorded only
                        // after they are stored, so a throttled event never refreshes the timer.
                        Long l = (Long) hub.lastEmitTimes.get(sensorType);
                        // throttle updates per sensor type
                        if (l != null) {
                            if (currentTimeMillis - l < hub.minIntervalMs) {
                                return;
                            }
                        }
                        for (SensorReading sensorReading : list) {
                            RingBuffer ringBuffer = (RingBuffer) hub.readingsByType.get(sensorReading.outputType);
                            if (ringBuffer != null) {
                                Object[] slots = ringBuffer.slots;
                                int head = ringBuffer.head;
                                int size = ringBuffer.size;
                                int capacity = ringBuffer.capacity;
                                // The write goes one past the newest slot. When the ring is full
                                // it overwrites the oldest slot and advances head; for example,
                                // with capacity 720 and head 0 it writes slot 0 and head becomes
                                // 1.
                                slots[(head + size) % capacity] = sensorReading;
                                if (size < capacity) {
                                    ringBuffer.size = size + 1;
                                } else {
                                    ringBuffer.head = (head + 1) % capacity;
                                }
                            }
                        }
                        hub.lastEmitTimes.put(sensorType, Long.valueOf(currentTimeMillis));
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

    public final void startListening(Sensor sensor) {
        if (sensor != null) {
            // Rate 3 is SensorManager.SENSOR_DELAY_NORMAL. Registering the same listener for every
            // sensor lets stopListening detach them all in a single call.
            this.sensorManager.registerListener(this.listener, sensor, 3);
        }
    }

    public final void stopListening() {
        this.sensorManager.unregisterListener(this.listener);
    }

    /**
     * Reads the ring from head, so the list runs oldest to newest and lastOrNull below is the
     * newest reading.
     */
    public final SensorSnapshot readingsFor(SensorOutputType sensorOutputType) {
        List arrayList;
        RingBuffer ringBuffer = (RingBuffer) this.readingsByType.get(sensorOutputType);
        if (ringBuffer != null) {
            IntRange intRange = RangesKt.until(0, ringBuffer.size);
            ArrayList arrayList2 = new ArrayList();
            Iterator iterator = intRange.iterator();
            while (iterator.hasNext()) {
                SensorReading sensorReading = (SensorReading) ringBuffer.slots[(ringBuffer.head + ((IntIterator) iterator).nextInt()) % ringBuffer.capacity];
                if (sensorReading != null) {
                    arrayList2.add(sensorReading);
                }
            }
            arrayList = arrayList2;
        } else {
            arrayList = CollectionsKt.emptyList();
        }
        // Sensor timestamps are in nanoseconds, so 1,000,000,000 is 1 s; TimeSource.now() must use
        // the same clock and unit for the windows to hold.
        long j = 1000000000;
        Iterable iterable = (Iterable) arrayList;
        ArrayList arrayList3 = new ArrayList();
        for (Object next : iterable) {
            Object obj = next;
            if (((SensorReading) obj).timestamp >= TimeSource.now() - j) {
                arrayList3.add(next);
            }
        }
        ReadingWindow last1sWindow = new ReadingWindow((List) arrayList3);
        long j2 = 10 * j;
        List<SensorReading> list = arrayList;
        Iterable iterable2 = (Iterable) list;
        ArrayList arrayList4 = new ArrayList();
        for (Object next2 : iterable2) {
            Object obj2 = next2;
            if (((SensorReading) obj2).timestamp >= TimeSource.now() - j2) {
                arrayList4.add(next2);
            }
        }
        ReadingWindow last10sWindow = new ReadingWindow((List) arrayList4);
        SensorReading sensorReading2 = (SensorReading) CollectionsKt.lastOrNull(list);
        Vector3Reading vector3Reading = sensorReading2 != null ? sensorReading2.vector : null;
        // With no readings, the latest vector defaults to zeros instead of null.
        if (vector3Reading == null) {
            vector3Reading = new Vector3Reading(0.0d, 0.0d, 0.0d);
        }
        WindowStats stats = last1sWindow.stats();
        WindowStats stats2 = last10sWindow.stats();
        return new SensorSnapshot(sensorOutputType, vector3Reading, stats, stats2);
    }
}
