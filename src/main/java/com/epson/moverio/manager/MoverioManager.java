/*
 * Creates one shared CDC, HID and UVC device object on first construction and exposes them,
 * together with the connection mode and model name, through static methods. Later constructions
 * reuse the existing objects, even when given another Context. The static queries dereference
 * those objects, so a MoverioManager must be constructed before getConnectionMode or getModel is
 * called. getModel depends on getConnectionMode, which refreshes each device's stored lookup as a
 * side effect.
 */
package com.epson.moverio.manager;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbCdcDevice;
import com.epson.moverio.hardware.usb.UsbHidDevice;
import com.epson.moverio.hardware.usb.UvcCamera;

/**
 * Control hardware of Moverio.
 */
public final class MoverioManager {
    /// Tag
    private final String logTag = getClass().getSimpleName();
    /// CDCデバイスのインスタンス
    private static UsbCdcDevice cdcDevice = null;
    /// HIDデバイスのインスタンス
    private static UsbHidDevice hidControl = null;
    /// UVCデバイスのインスタンス
    private static UvcCamera cameraDevice = null;
    /// ブランド名
    private final String brandName = "MOVERIO";
    /// Context
    private Context context = null;


    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public MoverioManager(Context context) {
        this.context = context;
        // Each device is created only while its static field is still null, so the objects keep
        // the first Context they were given.
        if (cdcDevice == null) {
            cdcDevice = new UsbCdcDevice(this.context);
        }
        if (hidControl == null) {
            hidControl = new UsbHidDevice(this.context);
        }
        if (cameraDevice == null) {
            cameraDevice = new UvcCamera(this.context);
        }
    }

    /**
     * CDC Deviceクラスを取得する
     *
     * @return UsbCdcDevice
     */
    public static UsbCdcDevice getCdcDevice() {
        return cdcDevice;
    }

    /**
     * Hidクラスを取得する
     *
     * @return UsbHidDevice
     */
    public static UsbHidDevice getHidControl() {
        return hidControl;
    }

    /**
     * UVCカメラクラスを取得する
     *
     * @return UvcCamera
     */
    public static UvcCamera getControlChannel() {
        return cameraDevice;
    }

    /**
     * Moverioのモデル名を取得する
     *
     * @return String
     */
    public static String getModel() {
        String retModel = "Unknown";
        // Standalone returns the build product name. Interface returns the display name of the
        // matched CDC entry, or null when no CDC device is present, for example when only HID or
        // UVC was found. Unknown keeps "Unknown".
        switch (getConnectionMode()) {
            case "Standalone":
                retModel = Build.PRODUCT;
                break;
            case "Interface":
                retModel = null;
                if (cdcDevice.usbDevice == null) {
                    Log.e(cdcDevice.logTag, "Not found USB Device.");
                    break;
                }
                for (UsbCdcDevice.DeviceProperty enumValue : UsbCdcDevice.DeviceProperty.values()) {
                    // The two entries have distinct ID pairs, so at most one name is assigned.
                    if (enumValue.vendorId == cdcDevice.usbDevice.getVendorId() && enumValue.productId == cdcDevice.usbDevice.getProductId()) {
                        retModel = enumValue.displayName;
                    }
                }
                break;
        }
        return retModel;
    }

    /**
     * 接続モードを取得する
     *
     * @return String
     */
    public static String getConnectionMode() {
        String retMode = "Standalone";
        // When the build brand is MOVERIO, the device is treated as standalone and no USB probing
        // is done.
        if (!Build.BRAND.equals("MOVERIO")) {
            //################
            // 接続状態を確認
            //################
            cdcDevice.findDevice();
            if (cdcDevice.usbDevice == null) {
                hidControl.findDevice();
                if (hidControl.device == null) {
                    cameraDevice.findDevice();
                    if (cameraDevice.usbDevice == null) {
                        return "Unknown";
                    }
                }
            }
            retMode = "Interface";
        }
        return retMode;
    }
}
