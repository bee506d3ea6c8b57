// Stand-in for Twilio Video Android (com.twilio.video), which cannot load its native WebRTC on the JVM: no media; rooms connect locally.
package com.twilio.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

/** Captures nothing: while started, its frames are black, and a picture is a black JPEG of the capture size. */
public class CameraCapturer implements VideoCapturer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraSource cameraSource;
    private boolean capturing;
    private int width;
    private int height;

    public CameraCapturer(Context context, CameraSource cameraSource) {
        this.cameraSource = cameraSource;
    }

    public static boolean isSourceAvailable(CameraSource cameraSource) {
        int facing = cameraSource == CameraSource.FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return true;
        }
        return false;
    }

    public CameraSource getCameraSource() {
        return cameraSource;
    }

    public void switchCamera() {
        cameraSource = cameraSource == CameraSource.FRONT_CAMERA ? CameraSource.BACK_CAMERA : CameraSource.FRONT_CAMERA;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        capturing = true;
    }

    @Override
    public void stopCapture() {
        capturing = false;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** There is no camera whose parameters could change, so nothing is scheduled. */
    public boolean updateCameraParameters(CameraParameterUpdater cameraParameterUpdater) {
        return false;
    }

    public boolean takePicture(PictureListener pictureListener) {
        if (!capturing) return false;
        handler.post(() -> {
            pictureListener.onShutter();
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            pictureListener.onPictureTaken(jpeg.toByteArray());
        });
        return true;
    }

    public enum CameraSource {
        FRONT_CAMERA,
        BACK_CAMERA
    }

    public interface PictureListener {
        void onShutter();

        void onPictureTaken(byte[] pictureData);
    }
}
