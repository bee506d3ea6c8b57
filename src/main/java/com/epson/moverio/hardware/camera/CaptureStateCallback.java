package com.epson.moverio.hardware.camera;

/**
 * カメラのキャプチャの状態変化を受け取るコールバックメソッドを提供します。<br>
 * キャプチャの開始/終了、プレビューの開始/終了、録画の開始/終了が状態変化通知として[CaptureStateCallback]の
 * コールバックメソッドが呼び出されます。<br>
 * <p>
 * Provides the callback method for capture status from the built-in camera.<br>
 * Provides a capture of these events to its user by calling the callback method when the capture starts and stops,
 * when preview starts and stops and also when video record starts and stops.<br>
 * <br>
 * 
 */
public interface CaptureStateCallback {
    /**
     * キャプチャの開始時に呼び出されます。<br>
     * This method is called when the capture starts.<br>
     * <br>
     * [{@link CameraDevice#startCapture()}]でカメラを開始した場合に呼び出されます
     * [{@link CameraManager#open(CaptureStateCallback, CaptureDataCallback, SurfaceHolder)}]
     * で[CaptureStateCallback]の参照を指定します。<br>
     * <br>
     * This method is called when you run the camera by using [{@link CameraDevice#startCapture()}].
     * You need to specify the reference to the [CaptureStateCallback] argument of the [{@link CameraManager#open(CaptureStateCallback, CaptureDataCallback, SurfaceHolder)}] method.<br>
     *
     */
    public void onCaptureStarted();
    /**
     * キャプチャの終了時に呼び出されます。<br>
     * This method is called when the capture stops.<br>
     * <br>
     * [{@link CameraDevice#stopCapture()}]でカメラを停止した場合呼び出されます。<br>
     * <br>
     * This method is called when the camera stops by using the [{@link CameraDevice#stopCapture()}].<br>
     *
     */
    public void onCaptureStopped();
    /**
     * 写真の撮影終了時に呼び出されます。<br>
     * This method is called when taking picture complete .<br>
     * <br>
     * [{@link CameraDevice#takePicture(File)}]で写真撮影が終了した場合に呼び出されます。<br>
     * <br>
     * This method is called when taking a picture by [{@link CameraDevice#takePicture(File)}] has completed.<br>
     *
     */
    public void onPictureCompleted();
    /**
     * プレビューの開始時に呼び出されます。<br>
     * This method is called when preview starts.<br>
     * <br>
     * [{@link CameraDevice#startPreview()}]でプレビューを開始した場合に呼び出されます。<br>
     * <br>
     * This method is called when the preview is started by [{@link CameraDevice#startPreview()}].<br>
     *
     */
    public void onPreviewStarted();
    /**
     * プレビューの終了時に呼び出されます。<br>
     * This method is called when the preview stops.<br>
     * <br>
     * [{@link CameraDevice#stopPreview()}]でプレビューを終了した場合に呼び出されます。<br>
     * <br>
     * This method is called when the preview is stopped by [{@link CameraDevice#stopPreview()}].<br>
     *
     */
    public void onPreviewStopped();
    /**
     * 録画の開始時に呼び出されます。<br>
     * This method is called when recording starts.<br>
     * <br>
     * [{@link CameraDevice#startRecord(File)}]で録画を開始した場合に呼び出されます。<br>
     * <br>
     * This method is called when recording is started by [{@link CameraDevice#startRecord(File)}].<br>
     *
     */
    public void onRecordStarted();
    /**
     * 録画の終了時に呼び出されます。<br>
     * This method is called when recording stops.<br>
     * <br>
     * [{@link CameraDevice#stopRecord()}]を呼び出して録画を終了した場合に呼び出されます。<br>
     * <br>
     * This method is called when recording is stopped by [{@link CameraDevice#stopRecord()}].<br>
     *
     */
    public void onRecordStopped();
}
