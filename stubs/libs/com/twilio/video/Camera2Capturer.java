// Stand-in for Twilio Video Android (com.twilio.video), which cannot load its native WebRTC on the JVM: no media; rooms connect locally.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Camera2Capturer implements VideoCapturer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private String cameraId;

    public Camera2Capturer(Context context, String cameraId, Listener listener) {
        this.cameraId = cameraId;
        this.listener = listener;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void switchCamera(String newCameraId) {
        cameraId = newCameraId;
        handler.post(() -> listener.onCameraSwitched(newCameraId));
    }

    /**
     * Opens no camera, so nothing in this class ever calls onFirstFrameAvailable or onError,
     * unlike Twilio's capturer, which delivers camera frames.
     */
    @Override
    public void startCapture(int width, int height, int framerate) {
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    public interface Listener {
        void onFirstFrameAvailable();

        void onCameraSwitched(String newCameraId);

        void onError(Camera2Capturer.Exception camera2CapturerException);
    }

    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }
}
