/*
 * Public entry point for sensors: open checks the connection mode and the USB HID device,
 * registers a listener for one sensor kind, and starts polling if it is not already running; close
 * unregisters the listener. One SensorDispatcher per manager holds the connection and listener
 * state.
 */
package com.epson.moverio.hardware.sensor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbHidDevice;
import com.epson.moverio.manager.MoverioManager;

import java.io.IOException;

public class SensorManager {
	private final String logTag = getClass().getSimpleName();

	/**
	 * Accuracy levels; SensorData reports SENSOR_DATA_UNRELIABLE until a value is decoded and
	 * SENSOR_DATA_ACCURACY_HIGH after that.
	 */
	public static final int SENSOR_DATA_NO_CONTACT = -1;
	public static final int SENSOR_DATA_UNRELIABLE = 0;
	public static final int SENSOR_DATA_ACCURACY_LOW = 1;
	public static final int SENSOR_DATA_ACCURACY_MEDIUM = 2;
	public static final int SENSOR_DATA_ACCURACY_HIGH = 3;

	/**
	 * Taken from the dispatcher's enum, so the numbers listeners receive in SensorData.type match
	 * these constants.
	 */
	public static final int TYPE_ACCELEROMETER = SensorDispatcher.SensorType.SENSOR_TYPE_ACCELEROMETER.type;
	public static final int TYPE_MAGNETIC_FIELD = SensorDispatcher.SensorType.SENSOR_TYPE_MAGNETIC_FIELD.type;
	public static final int TYPE_GYROSCOPE = SensorDispatcher.SensorType.SENSOR_TYPE_GYROSCOPE.type;
	public static final int TYPE_LIGHT = SensorDispatcher.SensorType.SENSOR_TYPE_LIGHT.type;
	public static final int TYPE_GRAVITY = SensorDispatcher.SensorType.SENSOR_TYPE_GRAVITY.type;
	public static final int TYPE_LINEAR_ACCELERATION = SensorDispatcher.SensorType.SENSOR_TYPE_LINEAR_ACCELERATION.type;
	public static final int TYPE_ROTATION_VECTOR = SensorDispatcher.SensorType.SENSOR_TYPE_ROTATION_VECTOR.type;

	private SensorDispatcher dispatcher = null;
	private Context context = null;

	public SensorManager(Context context) {
		this.context = context;
		this.dispatcher = new SensorDispatcher(this.context);
	}

	public void open(int type, SensorDataListener listener) throws IOException {
		MoverioManager device = dispatcher.device;
		String mode = MoverioManager.getConnectionMode();

		switch (mode) {
			case "Standalone":
				// Standalone mode returns before addListener, so no listener is registered and no
				// polling starts.
				return;
			case "Interface":
				try {
					UsbHidDevice usbHid = dispatcher.usbHid;
					// From API 31 on, Android requires an explicit mutability flag on a
					// PendingIntent.
					PendingIntent mPermissionIntent = PendingIntent.getBroadcast(usbHid.context, 0, new Intent("com.android.example.USB_PERMISSION"), Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);

					if (null != usbHid.connection) {
						Log.w(usbHid.logTag, "Already opened.");

						int[] endpoints = usbHid.getProductEndpoints();

						// The type must appear in the product's endpoint list: the loop breaks on
						// a match and throws on reaching the last entry without one. An empty list
						// runs no pass and is accepted.
						for (int i = 0; i < endpoints.length; i++) {
							if (endpoints[i] == type) {
								Log.d(usbHid.logTag, "This type (" + type + ") is supported.");
								break;
							}
							if (i == (endpoints.length - 1)) {
								Log.w(usbHid.logTag, "This type (" + type + ") is not supported.");
								throw new IOException();
							}
						}

					} else {
						usbHid.findDevice();

						if (null == usbHid.device) {
							Log.w(usbHid.logTag, "Moverio not found.");
							throw new IOException();
						}

						int[] endpoints = usbHid.getProductEndpoints();

						for (int i = 0; i < endpoints.length; i++) {
							if (endpoints[i] == type) {
								Log.d(usbHid.logTag, "This type (" + type + ") is supported.");
								break;
							}
							if (i == (endpoints.length - 1)) {
								Log.w(usbHid.logTag, "This type (" + type + ") is not supported.");
								throw new IOException();
							}
						}

						// Without permission, the request is only sent; open does not wait for the
						// answer and goes on to register the listener and start polling.
						if (usbHid.usbManager.hasPermission(usbHid.device)) {
							if (usbHid.connect()) {

							} else {
								throw new IOException();
							}
						} else {
							usbHid.usbManager.requestPermission(usbHid.device, mPermissionIntent);
						}
					}
				} catch (IOException e) {
					// Every failure above surfaces as a new IOException without the original
					// message or cause.
					throw new IOException();
				}

				break;
			// Any other mode, Unknown included, is rejected here, although removeListener treats
			// Unknown like Interface.
			default:
				Log.w(dispatcher.logTag, "Unknown model.");
				throw new IOException();
		}

		// The boolean result is ignored, so a duplicate listener or an unlisted type still reaches
		// the poll start below.
		dispatcher.addListener(type, listener);

		// Only the first open starts the task; later opens share it.
		if (null == dispatcher.pollTask) {
			dispatcher.pollTask = this.dispatcher.new SensorPollTask();
			dispatcher.pollTask.execute();
		}
	}

	public void close(SensorDataListener listener) {
		// Removing the last listener outside Standalone mode cancels polling and disconnects the
		// device.
		dispatcher.removeListener(listener);
	}
}
