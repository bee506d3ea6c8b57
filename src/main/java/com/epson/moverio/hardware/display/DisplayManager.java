/*
 * Public entry point for reading and changing display brightness, brightness mode and 2D/3D panel
 * mode. Each method checks the connection mode on every call: Standalone does nothing, and any
 * unrecognised mode is logged. In Interface mode a method sends a short text command over the
 * helper's USB CDC device and reads the reply string. Callers must call open before any getter or
 * setter in Interface mode, and close when done. Getters return -1 on failure, and setters return
 * 0 only when the reply contains OK.
 */
package com.epson.moverio.hardware.display;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbCdcDevice;
import com.epson.moverio.hardware.usb.UsbCdcDevice.ControlType;
import com.epson.moverio.manager.MoverioManager;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * ディスプレイ機能の制御を行います。<br>
 */
public class DisplayManager {
	
	/** ブライトネス 手動 **/
    public static final int BRIGHTNESS_MODE_MANUAL    = 0;
    /** ブライトネス 自動 **/
    public static final int BRIGHTNESS_MODE_AUTOMATIC = 1;
    
    /** 2D表示モード **/
    public static final int DISPLAY_MODE_2D = 0;
    /** 3D表示モード **/
    public static final int DISPLAY_MODE_3D = 1;
	
    
	/** Log用TAG文字列 **/
	final private String tag = this.getClass().getSimpleName();
	
    /** デフォルト値 **/
    private final int defaultMode  = DISPLAY_MODE_2D;
	/** 無効値 **/
	private final int invalidValue = -1;
    /** コンテキスト **/
    private Context   context      = null;
    /** ディスプレイ制御ヘルパ **/
    private DisplayHelper helper   = null;

    
    /**
     * コンストラクタ。<br>
     * 
     * @param context アプリケーションのコンテキスト
     */
    public DisplayManager(Context context) {
    	super( );
    	this.context = context;
    	// The helper owns the device handle and the brightness range and mode lookups that several
    	// methods here depend on.
    	helper = new DisplayHelper( this.context );
    }

    /**
     * 輝度値を取得します。<br>
     * 
     * @return 輝度値。<br>
     * 
     * 0～20 の範囲で現在の輝度値を取得することが出来ます。<br>
     * 
     * ブライトネスモードが、DisplayManager#BRIGHTNESS_MODE_AUTOMATIC (自動)の場合、または取得に失敗した場合には -1 を返します。
     * 
     */
    public int getBrightness() {
        // Stays -1 in Standalone, with the channel unopened, in automatic mode, or when the reply
        // is rejected.
        int brightness = invalidValue;
        
        String connectionMode = MoverioManager.getConnectionMode();
        switch( connectionMode ) {
        case "Standalone":
        	/** 何もしない **/
        	break;

        case "Interface":
        	if( UsbCdcDevice.isOpened( ControlType.USB_CDC_CONTROL_TYPE_DISPLAY ) == false ) {
                Log.e(tag, "Not execute DisplayManager#open yet." );
                break;
            }
        	
            String command = String.format("getbright");
            // Sends the same getbright query as DisplayHelper.getBrightnessMode, but here the
            // number itself is returned.
            String value = helper.deviceController.sendCommand( command );
            if( ( value != null )           &&
            	( value.contains("NG 0") == false ) &&
            	( value.contains("NG 1") == false ) &&
            	( value.contains("NG 2") == false ) &&
            	( value.contains("NG 3") == false ) &&
            	( value.contains("NG 4") == false )    ) {
            	boolean mathes = Pattern.compile( "^-?[0-9]+$" ).matcher(value).find( );
            	if( mathes == true ) {
            		brightness = Integer.parseInt( value );
            		// 50 は自動モードを表す
            		if( 50 == brightness ) {
            			// Automatic mode is reported as level 50, which is not a brightness, so -1
            			// is returned. A reply of 7 returns 7, 50 returns -1, and 25 returns -1
            			// through the range check below.
            			brightness = invalidValue;
            			Log.w(tag, "Invalid failed. Brightness mode is auto." );
            		}
            		else if( ( helper.getMinBrightness( )       <= brightness ) &&
                    		( brightness <= helper.getMaxBrightness( ) ) ) {
                    	/** 何もしない **/
                   	}
                    else {
                    	brightness = invalidValue;
                    	Log.w(tag, "Unknown brightness value." );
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

        return ( brightness );
    }

    /**
     * 輝度モードを取得します。<br>
     * 
     * @return DisplayManager#BRIGHTNESS_MODE_AUTOMATIC (自動: 1) か DisplayManager#BRIGHTNESS_MODE_MANUAL (手動: 0)。<br>
     *         取得に失敗した場合は -1。
     */
    public int getBrightnessMode() {
    	// The helper sends its own getbright command, so calling both this and getBrightness
    	// issues that query twice.
    	return( helper.getBrightnessMode( ) );
    }
    
    
    /**
     * パネルの表示モードを取得します
     * 
     * @return 取得したモード。取得に失敗した場合は -1。
     */
    public int getDisplayMode() {
    	int mode = invalidValue;
    	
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

    		
    		String command = String.format("get2d3d");
    		String value   = helper.deviceController.sendCommand( command );
    		if( ( value != null ) &&
    			( value.contains("NG 0") == false )	&&
    			( value.contains("NG 1") == false )	&&
    			( value.contains("NG 2") == false )	&&
    			( value.contains("NG 3") == false )	&&
    			( value.contains("NG 4") == false ) ) {
    			boolean matches = Pattern.compile( "^-?[0-9]+$" ).matcher( value ).find( );
    		    if( matches == true ) {
    		    	// There is no range check here, so any integer the device reports is returned,
    		    	// including values other than DISPLAY_MODE_2D and DISPLAY_MODE_3D.
    		    	mode = Integer.parseInt( value );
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
     * ディスプレイを操作可能となります。<br>
     * 
     * ディスプレイ機能を利用する為には事前に、本メソッドを起動（オープン）してください。<br>
     * 
     * @throws IOException open に失敗したときに返されます。<br>
     */
    public void open() throws IOException {
        String connectionMode = MoverioManager.getConnectionMode();
        switch( connectionMode ) {
        case "Standalone":
            /** 何もしない **/
            break;

        case "Interface":
        	// Must succeed before the getters and setters work in Interface mode, since each one
        	// checks UsbCdcDevice.isOpened for this control type.
        	helper.deviceController.open( ControlType.USB_CDC_CONTROL_TYPE_DISPLAY );
            break;

        default:
            Log.e(tag, "Unknown model.");
            // Only an unrecognised connection mode throws here. Standalone returns normally
            // without opening anything.
            throw new IOException();
        }
    }

    
    /**
     * 輝度値を設定します。<br>
     * 
     * 設定範囲は、0～20の範囲です。
     * 本メソッドを使用する場合は、一度DisplayManager#setBrightnessModeメソッドにて輝度モードを手動に設定してから使用してください。<br>
     * 
     * @param value 設定したい輝度値です。<br>
     *
     * @return 成功 : 0<br>
     *         失敗 : 0以外<br>
     * @note
     * ブライトネスモードが DisplayManager#BRIGHTNESS_MODE_MANUAL (手動) 以外の場合には、設定が出来ないので
     * DisplayManager#setBrightnessMode で手動に変更してください。
     */
    public int setBrightness(int value) {
    	int result = invalidValue;

    	// The bounds come from the helper and depend on the connection mode: 0 to 20 in Interface
    	// with the channel open, and 0 to 255 in Standalone.
    	int min = helper.getMinBrightness( );
    	if( ( value < min ) || ( helper.getMaxBrightness( ) < value ) ) {
    		Log.e(tag, "Argument error.(" + value + ")");
    	}
    	else {
    		
    		String connectionMode = MoverioManager.getConnectionMode();
    		switch( connectionMode ) {
    		case "Standalone":
    			/** 何もしない **/
    			break;

    		case "Interface":
    			if( UsbCdcDevice.isOpened( ControlType.USB_CDC_CONTROL_TYPE_DISPLAY ) == false ) {
			        Log.e(tag, "Not execute DisplayManager#open yet." );
			        break;
			    }
			    
    			// Sends a getbright query before the setbright command, and only a reported manual
    			// level passes. After automatic mode is chosen the device reports 50, so every
    			// call fails until setBrightnessMode(BRIGHTNESS_MODE_MANUAL) is called.
    			int mode = helper.getBrightnessMode( );
				if( mode != BRIGHTNESS_MODE_MANUAL ) {
				    Log.w(tag, "Can not get brightness value." );
				    break;
				}
				
				String command = String.format("setbright %d", value);
				String returnValue = helper.deviceController.sendCommand( command );
				if( ( returnValue != null )         &&
					( returnValue.contains("OK") == true )    ) {
					// Success is judged only by the reply containing OK; the reply is not
					// otherwise parsed.
					result = 0;
				}
				else {
					Log.w(tag, "\"" + command + "\"is failed. [" + returnValue + "]" );
				}
				break;

    		default:
    			Log.e(tag, "Unknown model." );
    			break;
    		}
    	}

    	return ( result );
    }


    /**
     * 輝度モードを変更します。<br>
     * 
     * DisplayManager#BRIGHTNESS_MODE_AUTOMATIC (自動) 時は＃getBrightness()の返り値が(-1)になり
     * DisplayManager#BRIGHTNESS_MODE_MANUAL (手動)の時は(0～20)までで、手動で輝度値を設定、取得します。<br>
     * 
     * @param mode 輝度モード<br>
     *             DisplayManager#BRIGHTNESS_MODE_AUTOMATIC (自動)、　DisplayManager#BRIGHTNESS_MODE_MANUAL (手動)
     *             のどちらかを設定。<br>
     * 
     * @return 成功 : 0<br>
     *         失敗 : 0以外<br>
     */
    public int setBrightnessMode(int mode) {
        int result = invalidValue;
        
        // Any value other than 0 or 1 is rejected before the connection mode is checked, and -1 is
        // returned.
        if( ( mode != BRIGHTNESS_MODE_MANUAL ) && ( BRIGHTNESS_MODE_AUTOMATIC != mode ) ) {
        	Log.e(tag, "Argument error.(" + mode + ")" );
        }
        else {
        	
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
        		
        		// 自動は 50、手動は 12 を設定する
        		int value = ( mode == BRIGHTNESS_MODE_AUTOMATIC )? 50 : 12;
        		// There is no separate mode command. Automatic writes level 50 and manual writes
        		// level 12, so switching to manual also sets the brightness to 12, which
        		// getBrightness then returns.
        		String command = String.format("setbright %d", value);
			    String returnValue = helper.deviceController.sendCommand( command );
  				if( ( returnValue != null )            &&
  					( returnValue.contains("OK") == true )    ) {
  					result = 0;
  				}
			    else {
			    	Log.w(tag, "\"" + command + "\"is failed. [" + returnValue + "]" );
			    }
        		break;

        	default:  
        		Log.e(tag, "Unknown model." );
        		break;
        	}
        }

        return ( result );
    }
    

	/**
	 * パネルの表示モードを変更します.
	 * 
	 * @param mode 変更したモード
	 * 	<ul>
	 * 		<li>DISPLAY_MODE_2D:   2D表示</li>
	 * 		<li>DISPLAY_MODE_3D:   3D表示</li>
	 * 	</ul>
	 * 
	 * @return 変更結果<br>
	 * 	<ul>
	 * 		<li> 0: OK</li>
	 * 		<li>-1: 処理失敗</li>
	 * 	</ul>
	 */
	public int setDisplayMode(int mode) {
		int result = invalidValue;

		// Only 0 and 1 are accepted, and each is sent unchanged as the set2d3d argument, so
		// DISPLAY_MODE_3D becomes set2d3d 1.
		if( ( mode != DISPLAY_MODE_2D ) && ( DISPLAY_MODE_3D != mode ) ) {
			Log.e(tag, "Argument error.(" + mode + ")" );
		}
		else{

			String connectionMode = MoverioManager.getConnectionMode();
			switch( connectionMode ) {
			case "Standalone":
				/** 何もしない **/
				break;

			case "Interface":
				if( UsbCdcDevice.isOpened( ControlType.USB_CDC_CONTROL_TYPE_DISPLAY ) == false ) {
			        Log.e(tag, "Not execute DisplayManager#open yet." );
			        break;
			    }
			    
			    String command = String.format("set2d3d %d", mode);
	  			String returnValue = helper.deviceController.sendCommand( command );
	  			if( ( returnValue != null )            &&
	  				( returnValue.contains("OK") == true )    ) {
	  				result = 0;
	  			}
	  			else {
	  				Log.w(tag, "\"" + command + "\"is failed. [" + returnValue + "]" );
	  			}
	  			break;

			default:    
				Log.e(tag, "Unknown model." );
				break;
			}
		}

		return ( result );
	}
	

	/**
	 * ディスプレイ機能を解放します。<br>
	 * ＜例＞ "open", "close"のときの典型的な使用例<br>
	 * <pre>
	 * {@code
	 *      ...
	 *  1   DisplayManager disp_mng = new DisplayManager( this );
	 *      ...
	 *  2   disp_mng.open( );
	 *      ...
	 *  3   disp_mng.setBrightness( value );
	 *      ...
	 *  4   disp_mng.close( );
	 *      ...
	 *  5   disp_mng = null;
	 * }
	 * </pre>
	 *  
	 */
	public void close( ) {
		String connectionMode = MoverioManager.getConnectionMode();
        switch( connectionMode ) {
        case "Standalone":
            /** 何もしない **/
            break;

        case "Interface":
        	// Releases the display control channel that open acquired.
        	helper.deviceController.close( ControlType.USB_CDC_CONTROL_TYPE_DISPLAY );
            break;

        default:
            // An unknown connection mode is only logged here, whereas open throws IOException in
            // the same case.
            Log.e(tag, "Unknown model.");
            break;
        }
	}
}
