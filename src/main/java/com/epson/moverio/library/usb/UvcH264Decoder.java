/*
 * Decodes H.264 frames from a VideoStream with an Android MediaCodec and hands each decoded
 * picture to a FrameCallback, either as raw YUV or converted to RGB565. start() configures and
 * starts the codec and launches an OutputDrainer thread. The caller then pushes compressed frames
 * through queueFrame while the drainer thread repeatedly calls drainOutput to pull decoded
 * buffers. Both threads share the codec, the running and stopRequested flags, and the lock they
 * notify on. The chroma layout comes from the requested color format when that is known; otherwise
 * it is probed from the first decoded buffer, and it selects the CodecUtils conversion.
 */
package com.epson.moverio.library.usb;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class UvcH264Decoder {
    /**
     * Int constants naming the chroma layouts a decoded frame can have; UNKNOWN means the layout
     * has not been determined yet.
     */
    public static final class ColorMode {
        public static final int UNKNOWN = 1;
        public static final int YUV420SP = 2;
        public static final int YVU420SP = 3;
        public static final int YUV420P = 4;
        private static final int[] allModes = {UNKNOWN, YUV420SP, YVU420SP, YUV420P};

        /**
         * Returns a copy, so a caller changing the array cannot alter allModes.
         */
        public static int[] values() {
            return allModes.clone();
        }

        protected ColorMode() {
        }
    }

    /**
     * Receives each decoded frame with its count of valid bytes. The buffer is either the wrapped
     * rgbBuffer, reused for the next frame, or the codec's own output buffer, which drainOutput
     * releases right after onFrame returns, so it should not be kept beyond the call.
     */
    public interface FrameCallback {
        void onFrame(ByteBuffer byteBuffer, int i);
    }

    /**
     * Presentation-time base in microseconds; it is static, so every instance shares it. start()
     * resets it to -1, and the first queued frame sets it.
     */
    static long startTimeUs = -1;
    MediaCodec codec;
    CodecUtils.ColorConversion colorConversion;
    /**
     * Plane geometry of the decoded output: the luma plane takes stride*sliceHeight bytes and
     * chroma follows it.
     */
    int sliceHeight;
    int stride;
    private MediaCodec.BufferInfo bufferInfo;
    long lastOutputMs = 0;
    private VideoStream uvcFunc = null;
    private FrameCallback frameCallback;
    boolean running = false;
    boolean stopRequested = false;
    /**
     * Monitor that both the drainer and queueFrame notify once they see stopRequested, so a thread
     * waiting on it learns the decoder has stopped.
     */
    Object lock = new Object();
    /**
     * Zero means no preference; start() then configures a default format code.
     */
    int requestedColorFormat;
    private int width;
    private int height;
    /**
     * Allocated lazily on the first output frame when convertToRgb is set, and dropped by start()
     * so the sizes follow the current stream.
     */
    byte[] rgbBuffer = null;
    byte[] yuvBuffer = null;
    private boolean converterReady;
    private boolean convertToRgb = false;
    int decodeColorFormat;

    int frameIntervalMs;

    /**
     * Runs on its own thread from start(), calling drainOutput until running is false, the thread
     * is interrupted or a stop is requested; a negative result means nothing was produced, and it
     * sleeps 1 ms to avoid a busy spin.
     */
    private final class OutputDrainer implements Runnable {
        private OutputDrainer() {
        }

        @Override
        public final void run() {
            if (UvcH264Decoder.this.codec == null) {
                return;
            }
            while (UvcH264Decoder.this.running && !Thread.interrupted()) {
                if (UvcH264Decoder.this.stopRequested) {
                    synchronized (UvcH264Decoder.this.lock) {
                        UvcH264Decoder.this.lock.notifyAll();
                    }
                    return;
                }
                int result = UvcH264Decoder.this.drainOutput(UvcH264Decoder.this.codec, UvcH264Decoder.this.bufferInfo);
                if (result < 0) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Requires API level 21 because the decoder uses MediaCodec.getInputBuffer, getOutputBuffer
     * and getOutputImage. The stream is mandatory; the codec is not created until start().
     */
    public UvcH264Decoder(VideoStream uvcFunc, FrameCallback frameCallback, boolean convertToRgb) throws UsbException {
        if (Build.VERSION.SDK_INT < 21) {
            throw new UsbException("The Android version is low.");
        }
        if (uvcFunc == null) {
            throw new IllegalArgumentException();
        }
        this.uvcFunc = uvcFunc;
        this.frameCallback = frameCallback;
        this.requestedColorFormat = 0;
        this.convertToRgb = convertToRgb;
        this.decodeColorFormat = ColorMode.UNKNOWN;
    }

    // Handles one output event; only a format change keeps looping.
    private int drainOutput(MediaCodec codec, MediaCodec.BufferInfo bufinfo) {
        // Returns the dequeued index: -1 when no output arrived within the timeout (after a 1 ms
        // pause), any other negative status as is, or the index of the buffer just handled and
        // released.
        int diff;
        int decodePort = 0;
        if (codec == null) {
            return -1;
        }
        while (running) {
            // Waits up to 10000 µs; -1 and -2 are MediaCodec's try-again-later and
            // output-format-changed results.
            decodePort = codec.dequeueOutputBuffer(bufinfo, 10000);
            if (decodePort == -1) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e2) {
                }
            } else {
                if (decodePort == -2) {
                    MediaFormat mediaFormat = codec.getOutputFormat();
                    // A new output format may change plane geometry, so stride and sliceHeight are
                    // refreshed and the RGB buffer is dropped to be reallocated at the new size.
                    this.stride = mediaFormat.getInteger("stride");
                    this.sliceHeight = mediaFormat.getInteger("slice-height");
                    this.rgbBuffer = null;
                    this.rgbBuffer = null;
                    continue;
                } else if (decodePort >= 0) {
                    long current = System.currentTimeMillis();
                    if (this.lastOutputMs - current > this.frameIntervalMs) {
                        diff = 1;
                    } else {
                        diff = 0;
                    }
                    // The converter is resolved from the requested color format first; only if
                    // that leaves it unknown is this output buffer probed.
                    if (this.colorConversion == null || !this.converterReady) {
                        updateColorConverter();
                        if (this.colorConversion == null || !this.converterReady) {
                            // A chroma pixel stride of 1 means U and V lie in separate planes, so
                            // the frame is treated as planar YUV420.
                            if (this.codec.getOutputImage(decodePort).getPlanes()[1].getPixelStride() == 1) {
                                this.colorConversion = CodecUtils.ColorConversion.YUV420P_TO_RGB565;
                                this.decodeColorFormat = ColorMode.YUV420P;
                                this.converterReady = true;
                            } else {
                                // Compare the chroma bytes after the luma plane with the image planes to find the U/V order.
                                MediaFormat mediaFormat = this.codec.getOutputFormat(decodePort);
                                this.sliceHeight = mediaFormat.getInteger("slice-height");
                                this.stride = mediaFormat.getInteger("stride");
                                ByteBuffer outputBuffer = this.codec.getOutputBuffer(decodePort);
                                // In a semi-planar buffer the first two bytes after the luma plane
                                // are one interleaved chroma pair; with stride 640 and sliceHeight
                                // 480 they sit at offsets 307200 and 307201.
                                byte u = outputBuffer.get(this.stride * this.sliceHeight);
                                byte v = outputBuffer.get(this.stride * this.sliceHeight + 1);
                                Image outputImage = this.codec.getOutputImage(decodePort);
                                ByteBuffer cbuffer = outputImage.getPlanes()[1].getBuffer();
                                ByteBuffer crbuffer = outputImage.getPlanes()[2].getBuffer();
                                byte cb = cbuffer.get(0);
                                byte cr = crbuffer.get(0);
                                // If plane 1 matches the first byte and plane 2 the second, the
                                // order is U-first; the swapped match selects V-first.
                                if (cb == u && cr == v) {
                                    this.colorConversion = CodecUtils.ColorConversion.YUV420SP_TO_RGB565;
                                    this.decodeColorFormat = ColorMode.YUV420SP;
                                    this.converterReady = true;
                                } else if (cb != v || cr != u) {
                                    this.colorConversion = CodecUtils.ColorConversion.YUV420SP_TO_RGB565;
                                    this.decodeColorFormat = ColorMode.YUV420SP;
                                } else {
                                    this.colorConversion = CodecUtils.ColorConversion.YVU420SP_TO_RGB565;
                                    this.decodeColorFormat = ColorMode.YVU420SP;
                                    this.converterReady = true;
                                }
                            }
                        }
                    }
                    int length;
                    ByteBuffer bb;
                    if (this.convertToRgb) {
                        if (this.rgbBuffer == null) {
                            // A YUV420 frame holds stride*sliceHeight luma bytes plus half that in
                            // chroma, e.g. 640*480*3/2 = 460800. RGB565 output takes 2 bytes per
                            // pixel of the stream's buffer width and height, e.g. 640*480*2 =
                            // 614400.
                            this.yuvBuffer = new byte[((this.stride * this.sliceHeight) * 3 / 2)];
                            this.rgbBuffer = new byte[(this.uvcFunc.getBufferWidth() * this.uvcFunc.height * 2)];
                        }
                        ByteBuffer ob = codec.getOutputBuffer(decodePort);
                        // Copies the frame out so the conversion works on its own array rather
                        // than on the codec's buffer.
                        ob.get(this.yuvBuffer, 0, (this.stride * this.sliceHeight) * 3 / 2);
                        if (diff != 0 || convertFrame(this.yuvBuffer, this.rgbBuffer)) {
                            bb = ByteBuffer.wrap(this.rgbBuffer);
                            length = this.rgbBuffer.length;
                        } else {
                            // When the conversion reports failure, no callback is made, but the
                            // buffer is still released so the codec can reuse it.
                            codec.releaseOutputBuffer(decodePort, 10000L);
                            return -1;
                        }
                    } else {
                        bb = codec.getOutputBuffer(decodePort);
                        // Without conversion, the callback gets the codec's own buffer, sized as a
                        // full YUV420 frame.
                        length = (this.stride * this.sliceHeight) * 3 / 2;
                    }
                    // Output buffers reporting size 0 are not passed to the callback.
                    if (!(bufinfo.size == 0 || diff != 0)) {
                        this.frameCallback.onFrame(bb, length);
                    }
                    codec.releaseOutputBuffer(decodePort, 10000L);
                    this.lastOutputMs = System.currentTimeMillis();
                }
            }
            return decodePort;
        }
        return decodePort;
    }

    /**
     * Converts the copied YUV frame into dst with the chosen conversion. It passes the decoded
     * size, the codec's plane geometry, and the output buffer size with the stream's size flags. A
     * UsbException is printed and returned as false so the frame is skipped.
     */
    private boolean convertFrame(byte[] src, byte[] dst) {
        try {
            CodecUtils.convertFrame(this.colorConversion, this.width, this.height, this.stride, this.sliceHeight, src, this.uvcFunc.getBufferWidth(), this.uvcFunc.height, dst, this.uvcFunc.sizeLocked, this.uvcFunc.sizeChanged);
            return true;
        } catch (UsbException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Must run before queueFrame, which uses the codec directly.
     */
    public final void start() throws UsbException, IOException {
        if (Build.VERSION.SDK_INT < 21) {
            throw new UsbException("The Android version is low.");
        } else if (this.uvcFunc == null) {
            throw new UsbException("Please set UvcFunc instance.");
        } else {
            // Divides the stream's frame interval by 10000, e.g. 333333 becomes 33; with no
            // current format the result is 0.
            this.frameIntervalMs = (this.uvcFunc.currentFormat == null ? 0 : this.uvcFunc.currentFormat.interval) / 10000;
            // Clearing the converter state forces color detection again on the first output of
            // this run.
            this.colorConversion = null;
            this.converterReady = false;
            this.lastOutputMs = 0;
            this.sliceHeight = 0;
            this.stride = 0;
            this.rgbBuffer = null;
            this.yuvBuffer = null;
            // The codec is created by the exact name of the decoder CodecUtils finds for H.264,
            // not by MIME type.
            MediaCodecInfo cinfo = CodecUtils.findDecoder("video/avc");
            if (cinfo == null) {
                throw new UsbException("Error: can not get video codec info.");
            }
            this.codec = MediaCodec.createByCodecName(cinfo.getName());
            this.width = this.uvcFunc.getWidth();
            this.height = this.uvcFunc.getHeight();
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
            int colorFormat = 0;
            // A requested color format must appear among the decoder's advertised colorFormats,
            // otherwise start fails before configuring.
            if (this.requestedColorFormat != 0) {
                MediaCodecInfo.CodecCapabilities capabilities = cinfo.getCapabilitiesForType("video/avc");
                int i = 0;
                while (i < capabilities.colorFormats.length) {
                    colorFormat = capabilities.colorFormats[i];
                    if (colorFormat == this.requestedColorFormat) {
                        break;
                    }
                    i++;
                }
                // If the loop ends without a match, colorFormat still holds the last entry, so it
                // is reset to 0 here.
                if (i >= capabilities.colorFormats.length) {
                    colorFormat = 0;
                }
                if (colorFormat == 0) {
                    throw new UsbException("Decoder color format is invalid.");
                }
            }
            if (colorFormat == 0) {
                colorFormat = 2135033992;
            }
            format.setInteger("color-format", colorFormat);
            this.codec.configure(format, null, null, 0);
            this.bufferInfo = new MediaCodec.BufferInfo();
            // A decoder may report no stride or slice-height before decoding; missing keys are
            // ignored and the geometry falls back to the frame size, e.g. 640x480 gives stride 640
            // and sliceHeight 480.
            MediaFormat outputFormat = this.codec.getOutputFormat();
            try {
                this.stride = outputFormat.getInteger("stride");
                this.sliceHeight = outputFormat.getInteger("slice-height");
            } catch (Throwable th) {
            }
            if (this.sliceHeight == 0) {
                this.stride = this.width;
                this.sliceHeight = this.height;
            }
            // The flags are set before the drainer thread starts so its loop condition already
            // holds when it first runs.
            this.running = true;
            this.stopRequested = false;
            this.codec.start();
            // Resetting the shared time base gives the first frame queued in this run timestamp 0.
            startTimeUs = -1;
            new Thread(new OutputDrainer()).start();
        }
    }

    /**
     * Returns false while stopping, when not running, or when no input buffer freed up within 10
     * ms, in which case the frame was not queued and may be retried. Otherwise it returns running
     * after queuing.
     */
    public final boolean queueFrame(byte[] data, int length) {
        if (this.stopRequested) {
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
            return false;
        }
        if (this.running) {
            int decodePort = this.codec.dequeueInputBuffer(10000L);
            if (decodePort < 0) {
                return false;
            }
            if (startTimeUs < 0) {
                startTimeUs = System.nanoTime() / 1000;
            }
            // Timestamps are microseconds since the first queued frame, from System.nanoTime; a
            // frame queued 40 ms after the first gets 40000.
            long diff = (System.nanoTime() / 1000) - startTimeUs;
            MediaCodec mediaCodec;
            int flag;
            if (length <= 0) {
                // An empty frame signals end of stream.
                mediaCodec = this.codec;
                length = 0;
                flag = 4;
            } else {
                // The input buffer is cleared before copying; if length exceeds its capacity, put
                // throws BufferOverflowException.
                ByteBuffer bb = this.codec.getInputBuffer(decodePort);
                bb.clear();
                bb.put(data, 0, length);
                mediaCodec = this.codec;
                flag = 0;
            }
            mediaCodec.queueInputBuffer(decodePort, 0, length, diff, flag);
        }
        return this.running;
    }

    /**
     * Maps requestedColorFormat codes onto the three ColorMode layouts and sets colorConversion to
     * match. converterReady is set only for a known layout, so with an unrecognised or zero
     * request drainOutput goes on to probe the output buffer.
     */
    final void updateColorConverter() {
        int colorFormat;
        switch (this.requestedColorFormat) {
            case 19:
            case 20:
                colorFormat = ColorMode.YUV420P;
                break;
            case 21:
                colorFormat = ColorMode.YUV420SP;
                break;
            case 39:
                colorFormat = ColorMode.YUV420SP;
                break;
            // The TI packed semi-planar constant is the only code here mapped to V-first order.
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                colorFormat = ColorMode.YVU420SP;
                break;
            case 2141391872:
                colorFormat = ColorMode.YUV420SP;
                break;
            default:
                colorFormat = ColorMode.UNKNOWN;
                break;
        }
        if (colorFormat == ColorMode.YUV420P) {
            this.decodeColorFormat = ColorMode.YUV420P;
            this.colorConversion = CodecUtils.ColorConversion.YUV420P_TO_RGB565;
            this.converterReady = true;
        } else if (colorFormat == ColorMode.YVU420SP) {
            this.decodeColorFormat = ColorMode.YVU420SP;
            this.colorConversion = CodecUtils.ColorConversion.YVU420SP_TO_RGB565;
            this.converterReady = true;
        } else if (colorFormat == ColorMode.YUV420SP) {
            this.decodeColorFormat = ColorMode.YUV420SP;
            this.colorConversion = CodecUtils.ColorConversion.YUV420SP_TO_RGB565;
            this.converterReady = true;
        } else {
            this.decodeColorFormat = ColorMode.UNKNOWN;
        }
    }
}
