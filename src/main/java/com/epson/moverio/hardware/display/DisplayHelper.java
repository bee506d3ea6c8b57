/*
 * Reads the display brightness mode and the brightness bounds for the current connection mode, and
 * holds the USB CDC device that DisplayManager uses for every display command. getBrightnessMode
 * sends a getbright query and sorts the numeric reply into automatic or manual by checking it
 * against getMinBrightness and getMaxBrightness. Each query checks the connection mode first. In
 * Interface mode it also requires the display control channel to be open, and returns -1 if it is
 * not.
 */
package com.epson.moverio.hardware.display;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbCdcDevice;
import com.epson.moverio.hardware.usb.UsbCdcDevice.ControlType;
import com.epson.moverio.manager.MoverioManager;

import java.util.regex.Pattern;

/**
 *  ディスプレイ機能を制御するヘルプクラスです。<br>
 */
final class DisplayHelper {

	/** Log用TAG文字列 **/
    final String tag = this.getClass().getSimpleName();

    /** デフォルト値 **/
    private final int defaultMode      = DisplayManager.DISPLAY_MODE_2D;
	/** 無効値 **/
	private final int invalidValue     = -1;
    
    /**
     * Contextオブジェクト <br>
     * MoverioManager の生成に使用します。
     */
    private Context context = null;
    /** MoverioManager オブジェクト **/
    MoverioManager infoHelper = null;
    /** USB Cdc オブジェクト **/
    UsbCdcDevice deviceController = null;

    /**
     * コンストラクタ
     * 
     * @param context
     */
    DisplayHelper(Context context) {
        super();
        this.context = context;
        
        infoHelper = new MoverioManager( this.context );
        // The device comes from a static accessor rather than from infoHelper. DisplayManager
        // opens, closes and sends commands through this field directly.
        deviceController = MoverioManager.getCdcDevice( );
    }
    
	/**
	 * ブライトネスモードを取得します.<br>
	 * 
	 * @return DisplayManager#BRIGHTNESS_MODE_AUTOMATIC, DisplayManager#BRIGHTNESS_MODE_MANUAL。失敗時は -1。<br>
	 */
    final int getBrightnessMode( ) {
    	// Stays -1 unless a reply maps to a mode. Standalone, an unopened channel, an unknown
    	// connection mode and any rejected reply all return it.
    	int mode       = -1;
    	int brightness = -1;
    	
        String connectionMode = MoverioManager.getConnectionMode( );
        switch( connectionMode ) {
        case "Standalone":
        	/** 何もしない **/
        	break;

        case "Interface":
        	if( UsbCdcDevice.isOpened( ControlType.USB_CDC_CONTROL_TYPE_DISPLAY ) == false ) {
        		Log.e(tag, "Not execute DisplayManager#open yet." );
        		break;
        	}

			String command    = String.format("getbright");
			String value      = deviceController.sendCommand( command );
			// A missing reply, or a reply that carries any error marker from NG 0 to NG 4, counts
			// as failure.
			if( ( value != null )           &&
				( value.contains("NG 0") == false ) &&
				( value.contains("NG 1") == false ) &&
				( value.contains("NG 2") == false ) &&
				( value.contains("NG 3") == false ) &&
            	( value.contains("NG 4") == false )    ) {
				// The reply must read as an optional minus sign followed by digits, so a reply
				// such as OK 12 is rejected before parsing.
				boolean matches = Pattern.compile( "^-?[0-9]+$" ).matcher( value ).find( );
			    if( matches == true ) {
			    	brightness = Integer.parseInt( value );
			    	// 50 は自動モードを表す
			    	if( 50 == brightness ) {
			    		// Only reached in Interface mode with the channel open, so the bounds
			    		// below are 0 and 20. A reply of 12 gives manual, 50 gives automatic, and
			    		// 21 falls through to the warning and returns -1.
			    		mode = DisplayManager.BRIGHTNESS_MODE_AUTOMATIC;
			    	}
			    	else if( ( getMinBrightness( ) <= brightness ) &&
			    			( brightness <= getMaxBrightness( ) ) ) {
			    		mode = DisplayManager.BRIGHTNESS_MODE_MANUAL;
			    	}
			    	else {
			    		Log.w(tag, "\"" + command + "\"is failed. [" + value + "]" );
			    	}
			    }
			    else {
			    	Log.w(tag, "\"" + command + "\"is failed. [" + value + "]" );
			    }
			}
			else {
				Log.w(tag, "\"" + command + "\"is failed. [" + value + "]" );
			}
			break;

        default:
            Log.e(tag, "Unknown model." );
            break;
        }

        return ( mode );
    }


	/**
	 * Brightnessの最小値を取得
	 * 
	 * @return 最小値。失敗時は -1。<br>
	 */
	final int getMinBrightness( ) {
		// Standalone keeps this initial 0. Interface also gives 0, but only once the display
		// channel is open.
		int min = 0;
		
		String connectionMode = MoverioManager.getConnectionMode();
        switch( connectionMode ) {
        case "Standalone":
        	break;
        case "Interface":
        	if( UsbCdcDevice.isOpened( ControlType.USB_CDC_CONTROL_TYPE_DISPLAY ) == false ) {
        		Log.e(tag, "Not execute DisplayManager#open yet." );
        		min = -1;
        		break;
        	}

            min = 0;
        	break;
        	
        default:
        	Log.e(tag, "Unknown model." );
        	min = -1;
        	break;
        }
		
		return ( min );
	}

	/**
	 * Brightnessの最大値を取得します.
	 * 
	 * @return 最大値。失敗時は -1。<br>
	 */
	final int getMaxBrightness() {
		int max = 0;
		
		String connectionMode = MoverioManager.getConnectionMode();
        switch( connectionMode ) {
        case "Standalone":
        	// In Standalone the upper bound is 0xff (255), so DisplayManager.setBrightness accepts
        	// 0 to 255 there before its Standalone branch does nothing.
        	max = 0xff;
			break;
        case "Interface":
        	if( UsbCdcDevice.isOpened( ControlType.USB_CDC_CONTROL_TYPE_DISPLAY ) == false ) {
        		Log.e(tag, "Not execute DisplayManager#open yet." );
        		max = -1;
        		break;
        	} 
        	
        	// Interface brightness runs from 0 to 20. The level 50 used for automatic mode lies
        	// outside this range, which is how the mode and brightness readers tell the two apart.
        	max = 20;
       		break;
        	
        default:
        	Log.e(tag, "Unknown model." );
        	max = -1;
        	break;
        }
		
		return ( max );
	}
}
