/*
 * Stops recording, then preview, then capture on the controller's channel by posting that work to
 * the given handler, rather than running it on the thread that calls run.
 */
package com.epson.moverio.hardware.camera;

import android.os.Handler;

final class StopCaptureRunnable implements Runnable {
    final CameraController controller;
    final Handler handler;
    StopCaptureRunnable(CameraController controller, Handler handler) {
        this.controller = controller;
        this.handler = handler;
    }
    @Override
    public final void run() {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                StopCaptureRunnable.this.controller.control.stopRecord(false);
                StopCaptureRunnable.this.controller.control.stopPreview();
                StopCaptureRunnable.this.controller.control.stopCapture();
            }
        });
    }
}
