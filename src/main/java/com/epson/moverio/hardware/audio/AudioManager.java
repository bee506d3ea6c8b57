/*
 * Exposes volume and volume-limit controls, handing volume reads and writes to a package-private
 * VolumeController built in the constructor. Every operation branches on
 * MoverioManager.getConnectionMode(). In "Standalone" mode most calls do nothing or return fixed
 * values. In "Interface" mode they send text commands over the CDC device the controller fetched.
 * open() must come before the volume and limit-mode calls in Interface mode, because those check
 * UsbCdcDevice.isOpened for the audio control type and otherwise log and return -1; close()
 * releases that channel.
 */
package com.epson.moverio.hardware.audio;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.manager.MoverioManager;
import com.epson.moverio.hardware.usb.UsbCdcDevice;
import com.epson.moverio.hardware.usb.UsbCdcDevice.ControlType;

import java.io.IOException;

public class AudioManager {
	private final String tag = getClass().getSimpleName();
	
	private Context context = null;
	/**
	 * Created once in the constructor; the limit-mode, open and close paths below also reach
	 * through it to its tag and usbHid fields.
	 */
	private VolumeController controller = null;
	
	private final int limitModeOn = 0x00;
	/**
	 * ON and OFF are the only values setVolumeLimitMode accepts; any other value is rejected with
	 * -1 before the connection mode is examined.
	 */
	public static final int VOLUME_LIMIT_MODE_ON = 0x00;
	private final int limitModeUnknown = -1;
	public static final int VOLUME_LIMIT_MODE_UNKNOWN = -1;
	public static final int VOLUME_LIMIT_MODE_OFF = 0x01;

	public AudioManager(Context context) {
		this.context = context;
		
		// Building the controller also creates a MoverioManager and fetches the CDC device, so
		// usbHid is ready for open() later.
		controller = new VolumeController(this.context);
	}

	/**
	 * Returns 0 only when the device answers "setvol" with a reply containing "OK"; an
	 * out-of-range index, Standalone mode, an unopened channel or a failed reply all give -1.
	 */
	public int setVolume(int index) {
		int ret = -1;

		ret = this.controller.setVolume(index);
		
		return ret;
	}
	
	/**
	 * Returns the device's current level, or -1 when it cannot be read or lies outside
	 * getVolumeMin..getVolumeMax.
	 */
	public int getVolume() {
		int volume = -1;

		volume = controller.getVolume();
		
		return volume;
	}
	
	/**
	 * The bounds depend on mode and model; -1 signals an unknown mode or an unopened channel.
	 */
	public int getVolumeMin() {
		return this.controller.getVolumeMin();
	}
	
	public int getVolumeMax() {
		return this.controller.getVolumeMax();
	}

	/**
	 * Logs when Interface mode is active but open() has not been called, and logs an unknown
	 * connection mode.
	 */
	public int getVolumeLimitMode() {
		int limitMode = -1;
		switch(MoverioManager.getConnectionMode()){
		case "Standalone":
			break;
		case "Interface":
			if(!UsbCdcDevice.isOpened(ControlType.USB_CDC_CONTROL_TYPE_AUDIO)){
				Log.e(this.controller.tag, "Not execute AudioManager#open yet.");
			}
			break;
		default:
			Log.e(this.controller.tag, "Unknown model.");
			break;
		}
		
		return limitMode;
	}

	/**
	 * Maps ON to "Stop" and OFF to "Go" as the argument of an enableLoud command, sent only for
	 * the one model whose case builds it; e.g. OFF becomes "enableLoud Go", and ret is 0 only if
	 * the reply contains "OK".
	 */
	public int setVolumeLimitMode(int limitMode) {
		int ret = -1;
		
		// Only 0 (ON) and 1 (OFF) pass; e.g. 2 logs an argument error and returns -1 without
		// touching the device.
		if((limitMode == VOLUME_LIMIT_MODE_ON) || (VOLUME_LIMIT_MODE_OFF == limitMode)){
			String state = "";
			switch(MoverioManager.getConnectionMode()){
			case "Standalone":
				break;
			case "Interface":
				if(UsbCdcDevice.isOpened(ControlType.USB_CDC_CONTROL_TYPE_AUDIO)){
					switch(MoverioManager.getModel()){
					// This model is reported as unsupported and ret stays -1.
					case "BT-35E":
						Log.w(this.controller.tag, "Not supported product (" + MoverioManager.getModel() + ").");
						break;
					case "Moverio BT-30C HID-CDC":
						if(VOLUME_LIMIT_MODE_ON == limitMode){
							state = "Stop";
						}else if(VOLUME_LIMIT_MODE_OFF == limitMode){
							state = "Go";
						}else{
							Log.e(this.controller.tag, "Argument error."+"("+limitMode+")");
							return ret;
						}
						
						String commandStr = String.format("enableLoud %s", state);
						String response = this.controller.usbHid.sendCommand(commandStr);
						// A null reply counts as failure, just as a reply without "OK" does.
						if((response != null) && response.contains("OK")){
							ret = 0;
						}else{
							ret = -1;
							Log.w(this.controller.tag, "\""+commandStr+"\"is failed. ["+response+"]");
						}
						break;
					default:
						Log.w(this.controller.tag, "Not supported product (" + MoverioManager.getModel() + ").");
						break;
					}
				}else{
					Log.e(this.controller.tag, "Not execute AudioManager#open yet.");
				}
				break;
			default:
				Log.e(this.controller.tag, "Unknown model.");
				break;
			}
		}else{
			Log.e(this.controller.tag, "Argument error."+"("+limitMode+")");
			return ret;
		}
		
		return ret;
	}
	
	/**
	 * Standalone needs no channel; Interface opens the CDC audio channel that later calls test
	 * with isOpened; any other mode logs and throws IOException.
	 */
	public void open() throws IOException {
		switch(MoverioManager.getConnectionMode()){
		case "Standalone":

			break;
		case "Interface":
			controller.usbHid.open(ControlType.USB_CDC_CONTROL_TYPE_AUDIO);
			break;
		default:
			Log.e(this.controller.tag, "Unknown model.");
			throw new IOException();
		}
	}

	/**
	 * Mirrors open(): only Interface mode closes the audio channel, and an unknown mode is logged
	 * rather than thrown.
	 */
	public void close() {
		switch(MoverioManager.getConnectionMode()){
		case "Standalone":
			
			break;
		case "Interface":
			controller.usbHid.close(ControlType.USB_CDC_CONTROL_TYPE_AUDIO);
			break;
		default:
			Log.e(this.controller.tag, "Unknown model.");
			break;
		}
	}

}
