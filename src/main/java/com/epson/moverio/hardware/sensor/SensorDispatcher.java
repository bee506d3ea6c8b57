/*
 * Keeps the process-wide registry of sensor listeners and the background loop that feeds them.
 * Listener lists live in a static map keyed by sensor kind, and each enum constant holds a count
 * kept in step with its list; every change to the map and every read of it holds the map's lock.
 * SensorManager.open calls addListener and starts one SensorPollTask, which reads HID reports,
 * parses each into SensorData and hands it to the listeners of the matching kind. removeListener,
 * and closeAll when the USB device changes, shrink the registry; once no listener remains outside
 * Standalone mode, they cancel polling and disconnect the device.
 */
package com.epson.moverio.hardware.sensor;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.AsyncTask;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbCdcListener;
import com.epson.moverio.hardware.usb.UsbHidDevice;
import com.epson.moverio.manager.MoverioManager;

import java.util.ArrayList;
import java.util.HashMap;

final class SensorDispatcher {
	final String logTag = getClass().getSimpleName();

	/**
	 * The type numbers are the ones SensorManager publishes as its TYPE constants and the ones
	 * SensorData.type holds, so a parsed report is matched by comparing them.
	 */
	protected enum SensorType {
		SENSOR_TYPE_ACCELEROMETER(1, "accelerometer"),
		SENSOR_TYPE_MAGNETIC_FIELD(2, "magnetic_field"),
		SENSOR_TYPE_GYROSCOPE(4, "gyroscope"),
		SENSOR_TYPE_LIGHT(5,"light"),
		SENSOR_TYPE_GRAVITY(9, "gravity"),
		SENSOR_TYPE_LINEAR_ACCELERATION(10, "linear_acceleration"),
		SENSOR_TYPE_ROTATION_VECTOR(11, "rotaion_vector");

		int type;
		/**
		 * Number of listeners registered for this kind; because enum constants are singletons,
		 * this count is shared by every dispatcher in the process.
		 */
		int listenerCount;

		private String typeName;

		SensorType(int t, String n) {
			type = t;
			listenerCount = 0;
			typeName = n;
		}

		/**
		 * Never lets the count go below zero.
		 */
		protected final void decrementListenerCount() {
			int count = this.listenerCount;
			if (count > 0) {
				count--;
			} else {
				count = 0;
			}
			listenerCount = count;
		}
	}

	/**
	 * Filled with an empty list for each kind at class load, so get never returns null for a
	 * SensorType.
	 */
	private static HashMap<SensorType, ArrayList<SensorDataListener>> listenersByType = new HashMap<>();
	static {
		for (SensorType sensorType : SensorType.values()) {
			SensorDispatcher.listenersByType.put(sensorType, new ArrayList<SensorDataListener>());
		}
	}

	/**
	 * Sums the enum counts rather than the list sizes; used to decide when polling can stop.
	 */
	private static int totalListenerCount() {
		int result = 0;
		synchronized (SensorDispatcher.listenersByType) {
			for (SensorType sensorType : SensorType.values()) {
				result += sensorType.listenerCount;
			}
		}
		return result;
	}

	private Context context = null;
	MoverioManager device = null;
	UsbHidDevice usbHid = null;
	/**
	 * One poll task serves all sensor kinds; null means no polling is running.
	 */
	SensorPollTask pollTask = null;

	SensorDispatcher(Context context) {
		this.context = context;
		this.device = new MoverioManager(this.context);
		this.usbHid = MoverioManager.getHidControl();
		// Tears down only when a poll task exists and is still running, so a change that arrives
		// after polling has stopped does nothing.
		this.usbHid.listener = new UsbCdcListener() {
			@Override
			public final void notifyChanged() {
				if (null != pollTask) {
					if (!pollTask.isCancelled()) {
						Log.w(logTag, "Detached usb device. Force close all SensorDataListener.");
						closeAll();
					}
				}
			}
		};
	}

	private void closeAll() {
		String mode = MoverioManager.getConnectionMode();

		synchronized (SensorDispatcher.listenersByType) {
			for (SensorType sensorType : SensorType.values()) {
				ArrayList<SensorDataListener> listeners = SensorDispatcher.listenersByType.get(sensorType);

				// Decrements once per listener, so the count reaches zero along with the cleared
				// list.
				for (int i = 0; i < listeners.size(); i++) {
					sensorType.decrementListenerCount();
				}

				listeners.clear();
			}
		}

		// Standalone mode leaves the polling state untouched; Interface and Unknown stop polling
		// only when no listener of any kind remains.
		switch (mode) {
			case "Standalone":
				break;
			case "Interface":
			case "Unknown":
				if (0 == SensorDispatcher.totalListenerCount()) {
					if (null != pollTask) {
						// cancel(false) does not interrupt the thread; the loop exits once its
						// current transfer returns and it checks isCancelled.
						pollTask.cancel(false);
					}
					pollTask = null;
					usbHid.disconnect();
				}
				break;
			default:
				Log.w(logTag, "Unknown model.");
		}
	}

	protected final void removeListener(SensorDataListener listener) {
		String mode = MoverioManager.getConnectionMode();

		synchronized (SensorDispatcher.listenersByType) {
			for (SensorType sensorType : SensorType.values()) {
				ArrayList<SensorDataListener> listeners = SensorDispatcher.listenersByType.get(sensorType);
				int size = listeners.size();

				// Stops at the first equal entry in each list, so a listener registered for
				// several kinds is removed from each of them.
				for (int i = 0; i < size; i++) {
					if (listeners.get(i).equals(listener)) {
						sensorType.decrementListenerCount();
						listeners.remove(i);
						break;
					}
				}
			}
		}

		switch (mode) {
			case "Standalone":
				break;
			case "Interface":
			case "Unknown":
				if (0 == SensorDispatcher.totalListenerCount()) {
					if (null != pollTask) {
						// Unlike closeAll, this interrupts the poll thread as well as marking it
						// cancelled.
						pollTask.cancel(true);
					}
					pollTask = null;
					usbHid.disconnect();
				}
				break;
			default:
				Log.w(logTag, "Unknown model.");
		}
	}

	/**
	 * Returns false for a type that matches no SensorType, or for a listener already in that
	 * kind's list.
	 */
	final boolean addListener(int type, SensorDataListener newListener) {
		boolean result = false;

		synchronized (SensorDispatcher.listenersByType) {
			for (SensorType sensorType : SensorType.values()) {
				if (sensorType.type == type) {
					ArrayList<SensorDataListener> listeners = SensorDispatcher.listenersByType.get(sensorType);
					if (true == listeners.contains(newListener)) {
						Log.w(logTag, "Already register listener.");
					} else {
						sensorType.listenerCount++;
						listeners.add(newListener);
						result = true;
					}
					break;
				}
			}
		}
		return result;
	}

	final class SensorPollTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected final Void doInBackground(Void... voids) {
			while (!isCancelled()) {
				byte[] data = null;
				// A HID report fits in the 64-byte buffer; only the bytes actually received are
				// passed on.
				byte[] readBuffer = new byte[64];

				UsbDeviceConnection connection = usbHid.connection;
				UsbEndpoint endpoint = usbHid.interruptEndpoint;
				if (null != connection && null != endpoint) {
					// Uses the endpoint's polling interval as the timeout in milliseconds; a
					// timeout or an error returns 0 or less, and nothing is dispatched on that
					// pass.
					int length = connection.bulkTransfer(endpoint, readBuffer, 64, endpoint.getInterval());
					if (length > 0) {
						data = new byte[length];
						System.arraycopy(readBuffer, 0, data, 0, length);
					} else {
						Log.w(usbHid.logTag, "no data");
					}
				} else {
					Log.e(usbHid.logTag, "Not found UsbHidEndpoint");
				}

				if (null != data) {
					SensorData sensorData = new SensorData(data);

					for (SensorType sensorType : SensorType.values()) {
						ArrayList<SensorDataListener> listeners;
						synchronized (SensorDispatcher.listenersByType) {
							// Copies the list under the lock, so callbacks run without holding it
							// and a listener can remove itself while being called.
							listeners = new ArrayList<>(SensorDispatcher.listenersByType.get(sensorType));
						}

						// Kinds whose number differs from sensorData.type skip their listeners; a
						// report of an unknown kind, with type 0, reaches no one.
						for (int i = 0; ((sensorType.type == sensorData.type) && (i < listeners.size())); i++) {
							listeners.get(i).onSensorDataChanged(sensorData);
						}
					}
				}
			}
			Log.d(logTag, "SensorPoll finished.");
			return null;
		}

		@Override
		protected final void onCancelled() {
			Log.d(logTag, "onCancelled()");
		}
	}
}
