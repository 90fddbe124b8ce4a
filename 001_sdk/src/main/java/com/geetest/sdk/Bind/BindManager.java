/*
 * Integrates gyroscope readings into a running angle per axis while started, and keeps each step
 * as a text row of whole degrees per axis plus the step's interval in milliseconds. One
 * process-wide instance is built from the application context. start() clears the rows and the
 * angles and registers for gyroscope events at UI rate, stop() unregisters, and getDeviceMessage()
 * joins the rows as list text. Event handling, start() and the read are synchronized on the
 * instance, so a read never sees a half-added row.
 */
package com.geetest.sdk.Bind;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Records gyroscope rows while started, in the button's row format "[x, y, z, ms]" (degrees
 * turned so far and the interval in ms): the bind flows' track.
 */
public class BindManager implements SensorEventListener {

    private static BindManager instance;

    private final SensorManager sensorManager;
    private final List<String> rows = new ArrayList<String>();
    private final float[] orientation = new float[3];
    private long lastTimestamp;

    private BindManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static synchronized BindManager getInstance(Context context) {
        if (instance == null) {
            instance = new BindManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void start() {
        rows.clear();
        lastTimestamp = 0;
        orientation[0] = orientation[1] = orientation[2] = 0;
        // A device without a gyroscope registers nothing, so getDeviceMessage() then returns the
        // single zero row.
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * The rows as list text, "[[0, 0, 0, 0]]" when none was recorded.
     */
    public synchronized String getDeviceMessage() {
        return rows.isEmpty() ? "[[0, 0, 0, 0]]" : rows.toString();
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
            return;
        }
        // Like the button, at most about a hundred rows, each the integral since the first event.
        if (lastTimestamp != 0 && rows.size() <= 100) {
            // Event timestamps are nanoseconds. For example, events 20,000,000 ns apart give 0.02
            // s, and 1.5 rad/s on one axis adds 0.03 rad, which is about 1.7 degrees and is stored
            // as 2; the row's last entry is then 20.
            float seconds = 1.0E-9F * (event.timestamp - lastTimestamp);
            List<BigDecimal> row = new ArrayList<BigDecimal>();
            for (int i = 0; i < 3; i++) {
                orientation[i] += event.values[i] * seconds;
                row.add(new BigDecimal(Math.toDegrees(orientation[i])).setScale(0, BigDecimal.ROUND_HALF_UP));
            }
            row.add(new BigDecimal(seconds * 1000.0F).setScale(0, BigDecimal.ROUND_HALF_UP));
            rows.add(row.toString());
        }
        // The first event after start() only sets the reference time, so it never produces a row.
        lastTimestamp = event.timestamp;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
