/*
 * Carries out the volume operations behind AudioManager by sending text commands such as "setvol
 * N" and "getvol" through the CDC device fetched from MoverioManager at construction. Each method
 * branches first on the connection mode and, in Interface mode, on whether the audio control
 * channel is open, returning -1 when that state does not allow the call. getVolumeMin and
 * getVolumeMax supply the valid range. setVolume and getVolume both call them to check input and
 * device replies, so with a closed channel that range becomes -1..-1.
 */
package com.epson.moverio.hardware.audio;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.manager.MoverioManager;
import com.epson.moverio.hardware.usb.UsbCdcDevice;
import com.epson.moverio.hardware.usb.UsbCdcDevice.ControlType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VolumeController {
	/**
	 * Package-visible so AudioManager logs under this class's name.
	 */
	final String tag = this.getClass().getSimpleName();
	private Context context = null;
	MoverioManager deviceInfo = null;
	/**
	 * Package-visible so AudioManager can open, close and send the limit-mode command through the
	 * same device object.
	 */
	UsbCdcDevice usbHid = null;
	
	private final int limitModeOn = 0x00;
	private final int limitModeUnknown = -1;

	VolumeController(Context context) {
		this.context = context;
		
		this.deviceInfo = new MoverioManager(this.context);
		usbHid = MoverioManager.getCdcDevice();
	}

	/**
	 * Checks index against the current range before any I/O; e.g. with an opened channel on the
	 * model whose max is 20, index 20 sends "setvol 20" while 21 returns -1 without sending
	 * anything.
	 */
	protected final int setVolume(int index) {
		int ret = -1;

		// Both bounds are queried again here, so a closed channel gives -1..-1 and only index -1
		// gets through, ending in the not-open branch below.
		if( index < this.getVolumeMin() || this.getVolumeMax() < index ) {
			Log.e(this.tag, "Argument error.("+index+")");
			return ret;
		}
		
		switch(MoverioManager.getConnectionMode()){
		case "Standalone":
			break;
		case "Interface":
			if(UsbCdcDevice.isOpened(ControlType.USB_CDC_CONTROL_TYPE_AUDIO)){
				String commandStr = String.format("setvol %d", index);
				String response = this.usbHid.sendCommand(commandStr);
				// Any reply containing "OK" counts as success; for null or anything else the
				// command and reply are logged.
				if((response != null) && response.contains("OK")){
					ret = 0;
				}else{
					ret = -1;
					Log.w(this.tag, "\""+commandStr+"\"is failed. ["+response+"]");
				}
			}else{
				Log.e(this.tag, "Not execute AudioManager#open yet.");
			}
			break;
		default:
			Log.e(this.tag, "Unknown model.");
			break;
		}
		
		return ret;
	}

	/**
	 * Reads the level by sending "getvol" and parsing the reply as a bare integer.
	 */
	protected final int getVolume() {
		int volume = -1;
		
		switch(MoverioManager.getConnectionMode()){
		case "Standalone":
			break;
		case "Interface":
			if(UsbCdcDevice.isOpened(ControlType.USB_CDC_CONTROL_TYPE_AUDIO)){
				String commandStr = String.format("getvol");
				String response = this.usbHid.sendCommand(commandStr);
				// Replies containing "NG 0" through "NG 4" are treated as failures before any
				// parsing; e.g. "NG 2" logs the command and returns -1.
				if((response != null) && (!response.contains("NG 0") && !response.contains("NG 1") && !response.contains("NG 2") && !response.contains("NG 3") && !response.contains("NG 4"))){
					// The anchored pattern accepts only an optional minus sign followed by digits,
					// so "7" parses while "7 OK" is rejected; a digit string beyond int range
					// makes parseInt throw NumberFormatException.
					Pattern p = Pattern.compile("^-?[0-9]+$");
					Matcher m = p.matcher(response);
					if(m.find()){
						int value = Integer.parseInt(response);
						// Parsed values outside the current range, e.g. 25 when max is 20, are
						// discarded as unknown.
						if(getVolumeMin() <= value && value <= getVolumeMax()){
							volume = value;
						}else{
							volume = -1;
							Log.w(this.tag, "Unknown volume value.");
						}
					}else{
						volume = -1;
						Log.w(this.tag, "\""+commandStr+"\"is failed. ["+response+"]");
					}
				}else{
					volume = -1;
					Log.w(this.tag, "\""+commandStr+"\"is failed. ["+response+"]");
				}
			}else{
				Log.e(this.tag, "Not execute AudioManager#open yet.");
			}
			break;
		default:
			Log.e(this.tag, "Unknown model.");
			break;
		}
		
		return volume;
	}

	/**
	 * Zero in Standalone mode and for every model in Interface mode; -1 only when the channel is
	 * closed or the mode is unknown.
	 */
	protected final int getVolumeMin() {
		int volume = -1;
		
		switch(MoverioManager.getConnectionMode()){
		case "Standalone":
			volume = 0;
			break;
		case "Interface":
			if(UsbCdcDevice.isOpened(ControlType.USB_CDC_CONTROL_TYPE_AUDIO)){
				switch(MoverioManager.getModel()){
				case "BT-35E":
					volume = 0;
					break;
				case "Moverio BT-30C HID-CDC":
					volume = 0;
					break;
				default:
					volume = 0;
					break;
				}
			}else{
				Log.e(this.tag, "Not execute AudioManager#open yet.");
			}
			break;
		default:
			Log.e(this.tag, "Unknown model.");
			break;
		}
		return volume;
	}

	/**
	 * 15 in Standalone mode and for unlisted models, 20 for the second listed model; -1 when the
	 * channel is closed or the mode is unknown.
	 */
	protected final int getVolumeMax() {
		int volume = -1;
		
		switch(MoverioManager.getConnectionMode()){
		case "Standalone":
			volume = 15;
			break;
		case "Interface":
			if(UsbCdcDevice.isOpened(ControlType.USB_CDC_CONTROL_TYPE_AUDIO)){
				switch(MoverioManager.getModel()){
				case "BT-35E":
					volume = 15;
					break;
				case "Moverio BT-30C HID-CDC":
					volume = 20;
					break;
				default:
					volume = 15;
					break;
				}
			}else{
				Log.e(this.tag, "Not execute AudioManager#open yet.");
			}
			break;
		default:
			Log.e(this.tag, "Unknown model.");
			break;
		}
		return volume;
	}

}
