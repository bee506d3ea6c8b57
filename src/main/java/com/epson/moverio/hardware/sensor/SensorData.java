/*
 * Decodes one USB HID sensor report into a reading: the first of three header bytes picks the
 * sensor kind, and the rest is split into equal little-endian integers, one per axis. The width of
 * each integer comes from the payload length and the axis count, and that width picks a
 * power-of-ten scale. The fields keep their defaults when a report is too short, of an unknown
 * kind, or too narrow for two bytes per axis.
 */
package com.epson.moverio.hardware.sensor;

import android.util.Log;

import java.nio.ByteBuffer;

public class SensorData {
	private final String logTag = getClass().getSimpleName();

	/**
	 * One of the SensorManager TYPE constants, set while decoding; stays 0 when nothing was
	 * decoded.
	 */
	public int type;
	/**
	 * Host time from System.nanoTime when the report was parsed, not a time carried in the report;
	 * stays 0 if the report is under three bytes.
	 */
	public long timestamp;
	/**
	 * One float per axis in report order; null unless each axis got at least two bytes.
	 */
	public float[] values;
	/**
	 * Becomes SENSOR_DATA_ACCURACY_HIGH once any value of a known kind is decoded, otherwise stays
	 * SENSOR_DATA_UNRELIABLE.
	 */
	public int accuracy;

	/**
	 * Bytes per axis value; stays 4 when the header kind is unknown.
	 */
	private int valueSize = 4;
	private static final float SCALE_1 = (float) Math.pow(10d, 0d);
	private static final float SCALE_10 = (float) Math.pow(10d, 1d);
	private static final float SCALE_100 = (float) Math.pow(10d, 2d);
	private static final float SCALE_1000 = (float) Math.pow(10d, 3d);
	private static final float SCALE_10000 = (float) Math.pow(10d, 4d);
	private static final float SCALE_100000 = (float) Math.pow(10d, 5d);
	private static final float SCALE_1000000 = (float) Math.pow(10d, 6d);
	private static final float SCALE_10000000 = (float) Math.pow(10d, 7d);
	private static final float SCALE_E_8 = (float) Math.pow(10d, -8d);
	private static final float SCALE_E_7 = (float) Math.pow(10d, -7d);
	private static final float SCALE_E_6 = (float) Math.pow(10d, -6d);
	private static final float SCALE_E_5 = (float) Math.pow(10d, -5d);
	private static final float SCALE_E_4 = (float) Math.pow(10d, -4d);
	private static final float SCALE_E_3 = (float) Math.pow(10d, -3d);
	private static final float SCALE_E_2 = (float) Math.pow(10d, -2d);
	private static final float SCALE_E_1 = (float) Math.pow(10d, -1d);
	private int valueBits = 32;
	/**
	 * Multiplier applied to the raw integer; only payload widths of 2 or 4 bytes choose another
	 * scale, and every other width keeps 1.
	 */
	private float scale = SCALE_1;

	public SensorData(byte[] data) {
		type = 0;
		timestamp = 0;
		values = null;
		accuracy = SensorManager.SENSOR_DATA_UNRELIABLE;

		if ((null == data) || (3 > data.length)) {
			return;
		}

		timestamp = System.nanoTime();
		byte[] headerBytes = new byte[3];
		System.arraycopy(data, 0, headerBytes, 0, 3);
		int offset = 3;

		switch (headerBytes[0]) {
			case 2: // accelerometer
				// Three axes: a 6-byte payload gives 2 bytes per value, and a 12-byte payload
				// gives 4 bytes.
				valueSize = (data.length - offset) / 3;

				if (2 == valueSize) {
					valueBits = 30;
					scale = SCALE_E_2;
				} else if (4 == valueSize) {
					valueBits = 40;
					scale = SCALE_E_8;
				}

				break;
			case 6: // magnetic field
				valueSize = (data.length - offset) / 3;

				if (2 == valueSize) {
					valueBits = 16;
					scale = SCALE_1;
				} else if (4 == valueSize) {
					valueBits = 44;
					scale = SCALE_E_4;
				}

				break;
			case 4: // gyroscope
				valueSize = (data.length - offset) / 3;

				if (2 == valueSize) {
					valueBits = 31;
					scale = SCALE_E_1;
				} else if (4 == valueSize) {
					valueBits = 42;
					scale = SCALE_E_6;
				}

				break;
			case 10: // light
				// Light has a single value, so the whole payload is one integer.
				valueSize = (data.length - offset) / 1;

				if (2 == valueSize) {
					valueBits = 16;
					scale = SCALE_1;
				} else if (4 == valueSize) {
					valueBits = 32;
					scale = SCALE_1;
				}

				break;
			case 14: // gravity
				valueSize = (data.length - offset) / 3;

				if (2 == valueSize) {
					valueBits = 30;
					scale = SCALE_E_2;
				} else if (4 == valueSize) {
					valueBits = 40;
					scale = SCALE_E_8;
				}

				break;
			case 12: // linear acceleration
				valueSize = (data.length - offset) / 3;

				if (2 == valueSize) {
					valueBits = 30;
					scale = SCALE_E_2;
				} else if (4 == valueSize) {
					valueBits = 40;
					scale = SCALE_E_8;
				}

				break;
			case 8: // rotation vector
				// Four components, so an 8-byte payload gives 2 bytes each.
				valueSize = (data.length - offset) / 4;

				if (2 == valueSize) {
					valueBits = 30;
					scale = SCALE_E_2;
				} else if (4 == valueSize) {
					valueBits = 40;
					scale = SCALE_E_8;
				}

				break;
			default:
				Log.w(logTag, "Unknown usb sensor hid type.");
		}

		// Widths of 0 or 1 byte cannot be read as a short or an int; values stays null while
		// timestamp is already set.
		if (2 > valueSize) {
			return;
		}

		// Integer division drops trailing bytes that do not fill a whole value.
		values = new float[(data.length - offset) / valueSize];

		while (offset + valueSize <= data.length) {
			byte[] temp = new byte[valueSize];

			// Reverse the byte order so ByteBuffer reads the value big-endian
			for (int i = 0; i < valueSize; i++) {
				// Example: bytes 0x64 0x00 become 0x00 0x64, which ByteBuffer reads as 100.
				temp[i] = data[offset + valueSize - i - 1];
			}

			int value = 0;

			ByteBuffer buffer = ByteBuffer.wrap(temp);
			if (4 == valueSize) {
				value = buffer.getInt();
			} else {
				// getShort is signed, so 2-byte values range from -32768 to 32767 before scaling.
				value = buffer.getShort();
			}

			// The index (offset - 3) / valueSize counts values from 0: with 2-byte values, offsets
			// 3, 5 and 7 map to 0, 1 and 2.
			switch (headerBytes[0]) {
				case 2:
					this.type = SensorManager.TYPE_ACCELEROMETER;
					// The sign is flipped. Example with 2-byte values: raw 100 gives -100 *
					// 9.80665 * 0.01 = -9.80665.
					values[(offset - 3) / valueSize] = (-1) * value * 9.80665f * scale;
					break;
				case 6:
					this.type = SensorManager.TYPE_MAGNETIC_FIELD;
					// Example with 2-byte values: raw 123 gives 123 / 10 * 1 = 12.3.
					values[(offset - 3) / valueSize] = (float) value / 10 * scale;
					break;
				case 4:
					this.type = SensorManager.TYPE_GYROSCOPE;
					// Multiplies by pi/180, turning degrees into radians; raw 900 with the 2-byte
					// scale of 0.1 gives 90 * 0.01745 = 1.5708.
					values[(offset - 3) / valueSize] = (float) value * 3.1415927f / 180.0f * scale;
					break;
				case 10:
					this.type = SensorManager.TYPE_LIGHT;
					// Light ignores scale and keeps the raw integer.
					values[(offset - 3) / valueSize] = (float) value;
					break;
				case 14:
					this.type = SensorManager.TYPE_GRAVITY;
					values[(offset - 3) / valueSize] = (float) value * 9.80665f * scale;
					break;
				case 12:
					this.type = SensorManager.TYPE_LINEAR_ACCELERATION;
					values[(offset - 3) / valueSize] = (float) value * 9.80665f * scale;
					break;
				case 8:
					this.type = SensorManager.TYPE_ROTATION_VECTOR;
					values[(offset - 3) / valueSize] = (float) value * scale;
					break;
				default:
					Log.w(logTag, "Unknown usb sensor hid type.");
					// Unknown kinds still advance the offset so the loop ends; type and accuracy
					// keep their defaults and values stays all zero.
					offset += valueSize;
					continue;
			}

			this.accuracy = SensorManager.SENSOR_DATA_ACCURACY_HIGH;
			offset += valueSize;
		}
	}
}
