package com.epson.moverio.hardware.camera;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.manager.MoverioManager;

import java.io.File;
import java.io.IOException;

/**
 * Moverio内蔵カメラとのセッションを提供します。<br>
 * Moverio内蔵カメラのキャプチャの開始・終了、プロパティの取得・設定を行うことができます。<br>
 *  <br>
 *
 * <p>
 * Provides access to Moverio's built-in camera.<br>
 * The CameraDevice object can be used to start/stop capture, get/set properties of the camera.<br>
 *  <br>
 * 
 */
public class CameraDevice {
    private final String logTag = getClass().getSimpleName();
    private Context context = null;
    /**
     * Shared with the CameraManager that opened this device; while it is null every method returns
     * -1 or null or does nothing.
     */
    private CameraController driver = null;
    private final int cameraIndex = 0;
    private final int cameraId = -1;
    private CaptureStateCallback stateCallback = null;
    private CaptureDataCallback dataCallback = null;
    private SurfaceHolder surfaceHolder = null;

    /**
     * [CameraDevice]のインスタンスを生成します。<br>
     * Creates an instance of CameraDevice object.<br>
     *
     * @param context
     *          コンテキスト<br>
     *          Context.<br>
     *
     * @param stateCallback
     *          カメラのキャプチャー状態通知先を指定します。<br>
     *          Sets the destination for capture-state notification.<br>
     *
     * @param dataCallback
     *          カメラのキャプチャーデータ通知先を指定します。<br>
     *          Sets the destination for capture-data notification.<br>
     *
     * @param surfaceHolder
     *          カメラのプレビューを表示するサーフェスホルダーを指定します。<br>
     *          Sets the surface holder to display camera preview.<br>
     *
     * @param driver
     *          [CameraController]のインスタンス<br>
     *          CameraController object.<br>
     *
     */
    CameraDevice(Context context, CaptureStateCallback stateCallback, CaptureDataCallback dataCallback, SurfaceHolder surfaceHolder, CameraController driver) {
        // コンストラクタです / Constructor.
        this.context = context;
        // These references are only stored here; the preview, state and data paths read the copies
        // that CameraManager.open() put on driver.control.
        this.stateCallback = stateCallback;
        this.dataCallback = dataCallback;
        this.surfaceHolder = surfaceHolder;
        this.driver = driver;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // The references are cleared in finally so they are dropped even if the superclass
            // finalizer throws.
            super.finalize();
        } finally {
            driver = null;
            stateCallback = null;
            dataCallback = null;
            surfaceHolder = null;
        }
    }

    /**
     * カメラのプロパティ情報を取得します。<br>
     * Gets the properties of this camera.<br>
     *
     * @return
     *          カメラのプロパティ情報を返します。<br>
     *          プロパティ情報クラスの取得プロパティがサポートされていない場合は“Unknown”(未定義)が返ります。<br>
     *          It returns the properties of this camera.<br>
     *          If the Camera is not supported property, it returns "Unknown".<br>
     *
     */
    public CameraProperty getProperty() {
        // カメラのプロパティ情報を取得します / Gets the camera's property information.
    	CameraProperty prop = null;
        if(driver != null) {
            // In "Standalone" mode, or in any mode other than "Interface", this returns null
            // rather than a property object.
            switch (MoverioManager.getConnectionMode()) {
                case "Standalone":
                    break;
                case "Interface":
                    prop = driver.getProperty();
                    break;
                default:
                    Log.w(driver.tag, "Unknown model.");
                    break;
            }
        }
        return prop;
    }

    /**
     * カメラのプロパティをデフォルト値に設定します。<br>
     * Sets the default value to camera properties.<br>
     *
     */
    public void setDefaultCameraProperty() {
        // カメラのプロパティをデフォルト値に設定します / Sets the camera's property to default value.
        if(driver != null) {
            // Mode "Standalone" does nothing; any mode other than "Standalone", "Unknown" or
            // "Interface" only logs a warning.
            switch (MoverioManager.getConnectionMode()) {
                case "Standalone":
                    break;
                // "Unknown" takes the same path as "Interface" here, unlike the start methods,
                // which reject it with a warning.
                case "Unknown":
                case "Interface":
                    try {
                        // An IOException is only printed; the caller gets no failure signal
                        // because the method returns void.
                        driver.control.initUvcProperties();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    Log.w(driver.tag, "Unknown model.");
                    break;
            }
        }
    }

    /**
     * カメラのプロパティを設定します。<br>
     * Sets the properties of this camera.<br>
     *
     * @param cameraProperty
     *          設定するプロパティ情報を指定します。<br>
     *          CameraProperty is specified to be set.<br>
     *
     * @return <br>
     *          0:成功 / -1:失敗<br>
     *          0: Success. -1: Fail.<br>
     *
     */
    public int setProperty(CameraProperty cameraProperty) {
        // カメラのプロパティを設定します / Sets the camera property.
        int ret = -1;
        // Unlike the other methods, this ignores the connection mode and forwards the property,
        // even a null one, straight to the driver, returning its result.
        if(driver != null) {
            ret = driver.applyProperty(cameraProperty);
        }
        return ret;
    }

    /**
     * カメラのキャプチャを開始します。<br>
     * Starts capturing image data.<br>
     * <br>
     * キャプチャを開始すると、[{@link #startPreview()}]や[{@link #startRecord(File)}]でプレビューを表示や録画を行うことができます。
     * また、[{@link com.epson.moverio.hardware.camera.CaptureDataCallback#onSendBuffer(byte[])}]や[{@link com.epson.moverio.hardware.camera.CaptureDataCallback#onSendFrame(Bitmap)}]
     * が有効な場合、キャプチャした画像をコールバックが呼ばれます。<br>
     * <br>
     * After calling this method, you can start preview or recording by using [{@link #startPreview()}] or [{@link #startRecord(File)}].
     * When [{@link com.epson.moverio.hardware.camera.CaptureDataCallback#onSendBuffer(byte[])}] and [{@link com.epson.moverio.hardware.camera.CaptureDataCallback#onSendFrame(Bitmap)}]
     * are already set, captured frame is received in callback method.<br>
     *
     * @return <br>
     *          0:成功 / -1:失敗<br>
     *          0: Success. -1: Fail.<br>
     *
     */
    public int startCapture() {
        // カメラのキャプチャを開始します / Starts the camera capture.
        int ret = -1;
        if(driver != null) {
            // Only "Interface" mode can start capture; every other mode returns -1.
            switch (MoverioManager.getConnectionMode()) {
                case "Standalone":
                    break;
                case "Interface":
                    ret = driver.control.startCapture();
                    break;
                default:
                    Log.w(driver.tag, "Unknown model.");
                    break;
            }
        }
        return ret;
    }

    /**
     * キャプチャしたカメラ画像の画面へのプレビューを開始します。<br>
     * キャプチャが開始されていない場合、またはサーフェスホルダーが指定されていない場合は失敗します。<br>
     * Starts to preview captured image on the screen.<br>
     * Fails if capture has not been started or no surface holder was specified.<br>
     *
     * @return <br>
     *          0:成功 / -1:失敗<br>
     *          0: Success. -1: Fail.<br>
     *
     */
    public int startPreview() {
        // カメラのプレビューを開始します / Starts the camera preview.
        int ret = -1;

        if(driver != null) {
            switch (MoverioManager.getConnectionMode()) {
                case "Standalone":
                    break;
                case "Interface":
                    UvcCamera control = driver.control;
                    // Preview is only a flag on the controller, so it needs a running capture
                    // thread first; calling this before startCapture() returns -1 and logs "Not
                    // start capture."
                    if (control.isCapturing()) {
                        // This checks the holder stored on the controller by CameraManager.open(),
                        // not this object's surfaceHolder field.
                        if (control.previewHolder != null) {
                            // A second call while previewing returns -1, not 0, so callers cannot
                            // tell "already previewing" from a real failure by the return value
                            // alone.
                            if (control.previewing) {
                                Log.d(control.tag, "Already started preview.");
                                return ret;
                            }
                            // The flag is set before onPreviewStarted runs, so a callback that
                            // calls startPreview again gets -1.
                            control.previewing = true;
                            if (control.stateCallback != null) {
                                control.stateCallback.onPreviewStarted();
                            }
                            return 0;
                        }
                        // Reached when capture is running but open() was given no surface holder.
                        Log.e(control.tag, "Can not start preview.");
                    } else {
                        Log.e(control.tag, "Not start capture.");
                    }
                    break;
                default:
                    Log.w(driver.tag, "Unknown model.");
                    break;
            }
        }
        return ret;
    }

    /**
     * キャプチャしたカメラの画像を指定したファイルに録画します。<br>
     * Records the captured camera image to the specified file.<br>
     *
     * @param videoFile
     *          保存するビデオファイルを指定します。<br>
     *          パスが指定されていない場合はカメラ画像の保存に失敗します。<br>
     *          Specifies a video file to save.<br>
     *          If a path name is not specified, saving the camera image fails.<br>
     *
     * @return <br>
     *          0:成功 / -1:失敗<br>
     *          0: Success. -1: Fail.<br>
     *
     */
    public int startRecord(File videoFile) {
        // カメラの録画を開始します / Starts the camera recording.
        int ret = -1;

        if(driver != null) {
            String cm = MoverioManager.getConnectionMode();
            // The null check runs before the mode switch, so a null file returns -1 in every mode.
            if((videoFile == null)) {
                Log.e(driver.tag, "Argument error.(" + videoFile + ")");
                return ret;
            }
            switch (cm) {
                case "Standalone":
                    break;
                case "Interface":
                    ret = driver.control.startRecord(videoFile);
                    break;
                default:
                    Log.w(driver.tag, "Unknown model.");
                    break;
            }
        }
        return ret;
    }

    /**
     * カメラのキャプチャを終了します。<br>
     * Stops capturing image data.<br>
     *
     */
    public void stopCapture() {
        // カメラのキャプチャを停止します / Stops the camera capture.
        if(driver != null) {
            switch (MoverioManager.getConnectionMode()) {
                case "Standalone":
                    break;
                case "Unknown":
                case "Interface":
                	// The no-argument Handler binds to the calling thread's Looper, so stopCapture
                	// must be called from a thread that has one, such as the main thread, or the
                	// constructor throws.
                	Handler thHandler=new Handler();
                	// The stop runs on a new thread, so this method returns before capture has
                	// actually stopped.
                	new Thread( new StopCaptureTask(thHandler) ).start();
                    break;
                default:
                    Log.w(driver.tag, "Unknown model.");
                    break;
            }
        }
    }

    /**
     * キャプチャ中のカメラのプレビューを停止します。<br>
     * Stops the preview from camera.<br>
     *
     */
    public void stopPreview() {
        // カメラのプレビューを停止します / Stops the camera preview.
        if(driver != null) {
            switch (MoverioManager.getConnectionMode()) {
                case "Standalone":
                    break;
                case "Unknown":
                case "Interface":
                    // "Unknown" mode stops the preview the same way as "Interface".
                    driver.control.stopPreview();
                    break;
                default:
                    Log.w(driver.tag, "Unknown model.");
                    break;
            }
        }
    }

    /**
     * キャプチャ中のカメラの録画を停止します。<br>
     * Stops recording from camera.<br>
     *
     */
    public void stopRecord() {
        // カメラの録画を停止します / Stops the camera recording.
        if(driver != null) {
            switch (MoverioManager.getConnectionMode()) {
                case "Standalone":
                    break;
                case "Unknown":
                case "Interface":
                    // The driver is called with false; "Unknown" mode stops recording the same way
                    // as "Interface".
                    driver.control.stopRecord(false);
                    break;
                default:
                    Log.w(driver.tag, "Unknown model.");
                    break;
            }
        }
    }

    /**
     * キャプチャした画像を静止画として保存します。<br>
     * Saves the captured images as picture.<br>
     *
     * @param pictureFile
     *          画像を保存するディレクトリパスを指定します。<br>
     *          パスが指定されていない場合、画像の保存に失敗します。<br>
     *          Specifies a directory to save image.<br>
     *          When a path name is not specified, saving image fails.<br>
     *
     * @return <br>
     *          0:成功 / -1:失敗<br>
     *          0: Success. -1: Fail.<br>
     *
     */
    public int takePicture(File pictureFile) {
        // カメラの撮影を開始します / Starts the camera taking photo.
        int ret = -1;

        if(driver != null) {
            String cm = MoverioManager.getConnectionMode();
            // As in startRecord, a null file returns -1 in every mode before the mode is examined.
            if((pictureFile == null)) {
                Log.e(driver.tag, "Argument error.(" + pictureFile + ")");
                return ret;
            }
            switch (cm) {
                case "Standalone":
                    break;
                case "Interface":
                    ret = driver.control.takePicture(pictureFile);
                    break;
                default:
                    Log.w(driver.tag, "Unknown model.");
                    break;
            }
        }
        return ret;
    }
    
    // 別スレッドでキャプチャを停止します / Stops the capture on a worker thread.
    private class StopCaptureTask implements Runnable {
    	/**
    	 * Handler created on the thread that called stopCapture, passed through to
    	 * control.stopCapture.
    	 */
    	Handler handler;
    	StopCaptureTask(Handler handler) {
    		this.handler=handler;
    	}
    	public void run() {
            // Reads driver when it runs; the task holds the enclosing CameraDevice, so that
            // instance stays reachable until the task ends.
            new StopCaptureRunnable(driver, handler).run();
    	}
    }
}
