package com.epson.moverio.hardware.sensor;

/**
 * Receives the reports of the headset sensors opened with SensorManager.
 */
public interface SensorDataListener {
    void onSensorDataChanged(SensorData data);
}
