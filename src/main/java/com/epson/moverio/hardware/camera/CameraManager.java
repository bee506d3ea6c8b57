package com.epson.moverio.hardware.camera;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.manager.MoverioManager;

import java.io.IOException;

/**
 * Moverio内蔵カメラとのセッションを管理し、カメラのオープン/クローズ等の制御を実行します。<br>
 * <p>
 * Manages sessions for the built-in camera. Controls connection the built-in camera.<br>
 * <br>
 * 
 */

public class CameraManager {
    private final String logTag = getClass().getSimpleName();
    private Context context = null;
    private CameraController driver = null;

    /**
     * [CameraManager]のインスタンスを生成します。<br>
     * Creates an instance of CameraManager object.<br>
     *
     * @param context
     *          コンテキスト<br>
     *          Context.<br>
     *
     */
    public CameraManager (Context context) {
        // コンストラクタです / Constructor.
        this.context = context;
        // One controller per manager; every CameraDevice returned by open() shares it and its
        // control state.
        driver = new CameraController(this.context);
    }

    /**
     * Moverio内蔵カメラとのセッションを閉じます。<br>
     * Close a session for the built-in camera.<br> 
     * <br>
     * 実行後、[{@link #open(CaptureStateCallback, CaptureDataCallback, SurfaceHolder)}]を呼び出して再取得できます。<br>
     * <br>
     * After calling this method, you can open camera again by calling [{@link #open(CaptureStateCallback, CaptureDataCallback, SurfaceHolder)}].<br>
     *
     * @param cameraDevice
     *          [CameraDevice]のインスタンス<br>
     *          CameraDevice object.<br>
     *
     */
    public void close (CameraDevice cameraDevice) {
        // カメラドライバとのセッションをクローズします / Closes the session with the camera driver.
        driver.closeDevice(cameraDevice);
    }

    /**
     * Moverio内蔵カメラとのセッションを開きます。<br>
     * Open a session for the built-in camera.<br>
     * <br>
     * このメソッドは、既に内蔵カメラがオープン済みの状態では使用できません。<br>
     * カメラを再度使用する場合は、事前に[{@link #close(CameraDevice)}]を呼び出してください。<br>
     * <br>
     * This method can not be used when built-in camera is already opened.<br>
     * To reuse camera, call [{@link #close(CameraDevice)}] before calling this method.<br>
     *
     * @param stateCallback
     *          接続したカメラのキャプチャー状態通知先を指定します。<br>
     *          Specifies the destination for capture-state notification.<br>
     *
     * @param dataCallback
     *          接続したカメラのキャプチャーデータ通知先を指定します。<br>
     *          Specifies the destination for capture-data notification.<br>
     *
     * @param surfaceHolder
     *          カメラのプレビューを表示するサーフェスホルダーを指定します。<br>
     *          Specifies the surface holder to display camera preview.<br>
     *
     * @return
     *          接続したカメラのインスタンスを返します。<br>
     *          Returns the [CameraDevice] object.<br>
     *
     * @exception IOException
     *          引数がすべて指定されていない場合、既に内蔵カメラをオープン済みの場合、内蔵カメラが見つからない場合、
     *          内蔵カメラのオープンに失敗した場合、あるいは未知のカメラ接続モードの場合<br>
     *          Thrown if no argument is specified, if the built-in camera has already been opened, is not found or failed to open,
     *          or if the camera connection mode is unknown.<br>
     *
     */
    public CameraDevice open (CaptureStateCallback stateCallback, CaptureDataCallback dataCallback, SurfaceHolder surfaceHolder) throws IOException {
        // カメラドライバとのセッションをオープンします / Opens a session with the camera driver.
        CameraDevice cameraDevice = null;
        String cm = MoverioManager.getConnectionMode();
        // Fails only when all three arguments are null; any single non-null argument passes.
        if((stateCallback == null) && (dataCallback == null) && (surfaceHolder == null)) {
            Log.e(driver.tag, "Argument error.(" + stateCallback + "," + dataCallback + "," + surfaceHolder + ")");
            throw new IOException();
        }
        switch (cm) {
            // "Standalone" skips all device setup but still returns a CameraDevice.
            case "Standalone":
                break;
            case "Interface":
                UvcCamera control = driver.control;
                // This intent is the one UsbManager broadcasts when the user answers the USB
                // permission dialog.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(control.context, 0,
                        new Intent("com.android.example.USB_PERMISSION"),
                        Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                if((stateCallback == null) && (dataCallback == null) && (surfaceHolder == null)) {
                    Log.e(control.tag, "Argument error.(" + stateCallback + "," + dataCallback + "," + surfaceHolder + ")");
                    throw new IOException();
                }
                // A non-null connection marks the camera as already open; open() throws until
                // close() is called.
                if(control.usbSession != null) {
                    Log.w(control.tag, "Already opened.");
                    throw new IOException();
                }
                // Callbacks are stored on the shared controller before the device search, so they
                // stay set even if a later step throws.
                control.stateCallback = stateCallback;
                control.dataCallback = dataCallback;
                control.previewHolder = surfaceHolder;
                control.findDevice();
                if(control.usbDevice == null) {
                    Log.w(control.tag, "Moverio not found.");
                    throw new IOException();
                }
                // API 28以降はカメラ権限を確認します / From API 28 the camera permission is checked.
                if(Build.VERSION.SDK_INT >= 28 && !control.checkPermissions(control.cameraPermissions)) {
                    control.requestPermissions(control.cameraPermissions, 4146);
                }
                // Without USB permission, open() only requests it and still returns a CameraDevice
                // even though the device is not open; the user's answer is broadcast through
                // permissionIntent.
                if(control.usbManager.hasPermission(control.usbDevice)) {
                    if(!control.openUvcDevice()) {
                        throw new IOException();
                    }
                } else {
                    control.usbManager.requestPermission(control.usbDevice, permissionIntent);
                }
                break;
            // Any other mode, including "Unknown", throws.
            default:
                Log.w(driver.tag, "Unknown model.");
                throw new IOException();
        }
        cameraDevice = new CameraDevice(driver.context, stateCallback, dataCallback, surfaceHolder, driver);
        return cameraDevice;
    }
}
