/*
 * Captures audio with an AudioRecord on RecordThread and hands each read chunk first to the
 * optional listener and then to a sink. Before Nougat, the constructor takes a native handle from
 * UsbJNI.fillHandles and the sink writes to that handle. On later releases the chunks go to
 * decoder, which must be a UsbMediaRecorder. The thread runs while recording is true, and close
 * releases the handle.
 */
package com.epson.moverio.library.usb;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

public final class UsbCapture implements UsbHandle {
    public long handle;
    /**
     * This is -1 until set. The pre-Nougat loop and ReadyProbeThread allocate buffers of this
     * size, so it must be set before either starts.
     */
    public int frameSize = -1;
    public int audioFormat;
    public int sampleRate;
    public int channelConfig;
    public boolean useAltSource;
    public boolean useVoiceCall = false;
    RecordingState decoder;
    public RecordThread recordThread;
    /**
     * It is volatile so RecordThread sees a stop from another thread on its next pass.
     */
    public volatile boolean recording;
    public boolean clearBuffers;
    public FrameListener listener;
    public boolean ready = false;    // Set once audio data could be read from the device.

    static public interface FrameListener {
        public void onError(Throwable e);
        public void onFrame(FrameBuffer frame) throws UsbException;
    }

    static public final class FrameBuffer {
        private FrameBuffer(final int length) {
            this.data = new byte[length];
            this.length = length;
        }
        byte[] data;
        int length;
    }

    private static interface FrameSink {
        public void consume(FrameBuffer frame, int audioSize) throws UsbException, InterruptedException;
    }

    /**
     * Calling close twice is harmless: once the handle is cleared, the zero check stops
     * UsbJNI.unlock, which rejects 0, from being called again.
     */
    public final void close() {
        if(handle != 0) {
            UsbJNI.unlock(handle);
        }
        handle = 0;
    }

    @Override
    protected final void finalize() {
        close();
    }

    /**
     * On Nougat and later the handle stays 0, and that path never uses NativeSink.
     */
    public UsbCapture() throws UsbException {
        if(CodecUtils.isPreNougat()) {
            long[] handles = new long[1];
            UsbJNI.fillHandles(handles);
            handle = handles[0];
        }
    }

    private final class NativeSink implements FrameSink {
        @Override
        public void consume(FrameBuffer frame, int audioSize) throws UsbException, InterruptedException {
            UsbJNI.writeBuffer(handle, frame.data, audioSize);
        }
    }

    private final class CodecSink implements FrameSink {
        @Override
        public void consume(FrameBuffer frame, int audioSize) throws UsbException, InterruptedException {
            if(decoder == null)
                return;
            final UsbMediaRecorder recorder = (UsbMediaRecorder)decoder;
            try {
                // Zeroing happens after the listener has seen the real data, so only the encoder
                // receives audioSize bytes of silence.
                if(clearBuffers) {
                    Arrays.fill(frame.data, (byte)0);
                    frame.length = audioSize;
                }
                if(recorder.encodeAudioFrame(frame.data, audioSize)) {
                    recorder.requestAudioFrame();
                }
            } catch(IllegalStateException e) {
                if(listener != null)
                    listener.onError(new UsbException(ErrorCode.CANNOT_USE_CODEC));
            }
        }
    }

    public final class RecordThread extends Thread {
        @Override
        public void run() {
            AudioRecord recorder = null;
            try {
                FrameSink sink;
                int frameSkip;

                if(CodecUtils.isPreNougat()) {
                    frameSkip = frameSize;
                    sink = new NativeSink();
                } else {
                    // This is a fixed 1024-byte chunk, and the AudioRecord buffer is twice the
                    // chunk, which is 2048 here.
                    frameSkip = 8 * 128;
                    sink = new CodecSink();
                }
                // useVoiceCall wins over useAltSource; with neither set, the MIC source is used.
                recorder = new AudioRecord(useVoiceCall ? MediaRecorder.AudioSource.CAMCORDER : (useAltSource ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC), sampleRate,
                        CodecUtils.toAndroidChannelConfig(audioFormat), CodecUtils.toBitsPerSampleIndex(channelConfig), frameSkip * 2);
                final FrameBuffer frame = new FrameBuffer(frameSkip);
                recorder.startRecording();
                while(recording) {
                    // Any exception from onFrame or the sink leaves the loop and goes to the
                    // catch, which ends the thread.
                    final int n = recorder.read(frame.data, 0, frame.data.length);
                    if(n > 0) {
                        frame.length = n;
                        if(listener != null)
                            listener.onFrame(frame);
                        sink.consume(frame, n);
                    } else {
                        // It sleeps 10 ms on an empty read instead of spinning.
                        sleep(10);
                    }
                }
            } catch(Throwable e) {
                // Errors after recording is cleared, and interrupts, are dropped silently.
                if(recording && listener != null && !(e instanceof InterruptedException))
                    listener.onError(e);
            } finally {
                if(recorder != null) {
                    // Exceptions from stop or release are swallowed. If stop throws, release
                    // still runs.
                    try {
                        recorder.stop();
                    } catch(Exception ignored) {
                    }
                    try {
                        recorder.release();
                    } catch(Exception ignored) {
                    }
                }
            }
        }
    }
}
