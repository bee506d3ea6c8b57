/*
 * Records audio through a UsbCapture object that it owns. start checks that an AudioRecord can
 * deliver a buffer, copies its format into the capture object and launches a record thread; stop
 * ends that thread and closes the capture. Errors from the capture side reach the ErrorListener
 * given to start through AudioCallback, with USB error codes mapped to library codes.
 */
package com.epson.moverio.library;

import android.media.AudioRecord;

import com.epson.moverio.library.usb.CodecUtils;
import com.epson.moverio.library.usb.ReadyProbeThread;
import com.epson.moverio.library.usb.UsbCapture;
import com.epson.moverio.library.usb.UsbException;
import com.epson.moverio.library.usb.UsbJNI;

public final class AudioCapture {

    /**
     * Construction fails with LibraryException when the UsbCapture cannot be created, so no
     * instance exists without a capture object.
     */
    public AudioCapture() throws LibraryException {
        try {
            this.usbAudio = new UsbCapture();
        } catch (UsbException e) {
            throw new LibraryException(e);
        }
    }

    /**
     * Only stores the flag; start reads it when choosing the AudioRecord source, so it takes
     * effect only if called before start.
     */
    public final void setVoiceSource(boolean useVoiceSource) {
        this.usbAudio.useVoiceCall = useVoiceSource;
    }

    public final void stop() {
        final UsbCapture usb = this.usbAudio;
        // Clearing recording and frameSize before interrupting and joining means close runs only
        // after the record thread has ended; an exception from join is ignored and the thread
        // reference is dropped anyway.
        usb.recording = false;

        usb.frameSize = -1;
        if (usb.recordThread != null) {
            usb.recordThread.interrupt();
            try {
                usb.recordThread.join();
            } catch (Exception e) {
            }
            usb.recordThread = null;
        }

        usb.close();
    }

    private final class AudioCallback implements UsbCapture.FrameListener {

        @Override
        public final void onFrame(UsbCapture.FrameBuffer packet) throws UsbException {
            new AudioChunk(packet);
        }

        @Override
        public final void onError(Throwable e) {
            // Maps the USB error code to the library ErrorCode by constant name before passing it
            // on; other throwables reach the listener unchanged.
            if (e instanceof UsbException) {
                UsbException usbException = (UsbException) e;
                final LibraryException libException = new LibraryException(ErrorCode.fromUsbError(usbException.errorCode));
                listener.onError(libException);
            } else {
                listener.onError(e);
            }
        }
    }

    public static final class AudioChunk {

        private AudioChunk(UsbCapture.FrameBuffer packet) {
            this.packet = packet;
        }

        private UsbCapture.FrameBuffer packet;

    }

    public final void start(ErrorListener listener) throws LibraryException {
        try {
            this.listener = listener;
            final UsbCapture usb = this.usbAudio;
            AudioCallback callback = new AudioCallback();
            // On pre-Nougat devices a zero native handle throws IllegalStateException, which is
            // not a UsbException and so leaves start without being wrapped in LibraryException.
            if (CodecUtils.isPreNougat() && usb.handle == 0L) {
                throw new IllegalStateException();
            }
            // On Nougat or later any minimum above 25600 is raised to 51200: a minimum of 30000
            // gives frameSize 51200 and a 102400-byte record buffer, while 20000 stays 20000 with
            // a 40000-byte buffer.
            usb.frameSize = AudioRecord.getMinBufferSize(44100, CodecUtils.toAndroidChannelConfig(2), 2);
            if (!CodecUtils.isPreNougat() && 25600 < usb.frameSize) {
                usb.frameSize = 51200;
            }
            final Object lock = new Object();
            // useVoiceCall is checked first, then useAltSource, else the default source; the
            // buffer is twice frameSize.
            AudioRecord record = new AudioRecord(usb.useVoiceCall ? 5 : usb.useAltSource ? 6 : 1,
                    44100, CodecUtils.toAndroidChannelConfig(2), 2, usb.frameSize * 2);
            // ready is reset before the probe thread starts so a value left by an earlier start
            // cannot end the wait; the probe thread shares lock for this flag.
            usb.ready = false;
            new ReadyProbeThread(usb, record, lock).start();

            // Wait up to about 200 ms for the probe thread to read a buffer.
            int i = 0;
            while (i < 20) {
                try {
                    Thread.sleep(10L);
                    i++;
                    synchronized (lock) {
                        if (!usb.ready) {
                            continue;
                        }
                    }
                } catch (InterruptedException e) {
                }
                // Reached once ready is set or a sleep is interrupted; an interrupt ends the
                // wait early.
                break;
            }

            // The format is read and the AudioRecord stopped and released before ready is checked,
            // so the record is freed even when start then fails.
            int sampleRate = record.getSampleRate();
            int channelCount = CodecUtils.fromAndroidChannelConfig(record.getChannelConfiguration());
            int sampleFormat = CodecUtils.toSampleRateIndex(record.getAudioFormat());
            record.stop();
            record.release();
            synchronized (lock) {
                if (!usb.ready) {
                    throw new UsbException("The audio buffer can not read.");
                }
            }
            usb.sampleRate = sampleRate;
            usb.audioFormat = channelCount;
            usb.channelConfig = sampleFormat;
            if (CodecUtils.isPreNougat()) {
                UsbJNI.setCropRect(usb.handle, usb.frameSize, sampleRate, channelCount, sampleFormat);
            }
            // The callback is attached and recording set before the record thread is created and
            // started.
            usb.listener = callback;
            usb.recording = true;
            usb.recordThread = usb.new RecordThread();
            usb.recordThread.start();
        } catch (UsbException e) {
            throw new LibraryException(e);
        }
    }

    public UsbCapture usbAudio;
    /**
     * Stored by start and read by AudioCallback.onError; null until start has been called.
     */
    ErrorListener listener;

    public interface ErrorListener {

        void onError(Throwable error) ;

    }

}
