/*
 * Starts record and checks that one chunk of capture.frameSize bytes can be read, and sets
 * capture.ready under the shared lock only on a positive count. On API 23 and later it tries up to
 * 20 non-blocking reads; earlier releases use one blocking read.
 */
package com.epson.moverio.library.usb;

import android.media.AudioRecord;
import android.os.Build;

/**
 * Probes the audio input and marks the capture as ready once data can be read.
 */
public final class ReadyProbeThread extends Thread {
    final UsbCapture capture;
    final AudioRecord record;
    final Object lock;

    public ReadyProbeThread(final UsbCapture capture, final AudioRecord record, final Object lock) {
        super();
        this.capture = capture;
        this.record = record;
        this.lock = lock;
    }

    @Override
    public void run() {
        final byte[] buffer = new byte[capture.frameSize];
        int count = 0;

        record.startRecording();
        if(Build.VERSION.SDK_INT >= 23) {
            for (int i = 0; i < 20; ++i) {
                count = record.read(buffer, 0, capture.frameSize, AudioRecord.READ_NON_BLOCKING);
                try {
                    // The sleep runs before the count check, so even a first successful read waits
                    // 10 ms.
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                if (count > 0)
                    break;
            }
        } else {
            count = record.read(buffer, 0, capture.frameSize);
        }
        if(count <= 0)
            return;
        synchronized (lock) {
            capture.ready = true;
        }
    }
}
