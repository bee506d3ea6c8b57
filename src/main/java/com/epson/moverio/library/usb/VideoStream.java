/*
 * VideoStream runs capture from a USB video stream interface. start sends the chosen format to the
 * device through native calls, then starts two threads. A reader thread either reads raw frames or
 * feeds H.264 data to a hardware decoder. An output thread hands frames to the listener. Frames
 * move between two bounded queues, free to filled to listener and back to free, so only queueDepth
 * frame buffers exist per start. stop tears this down in a fixed order under the same lock as
 * start. readDescriptors parses the native descriptor bytes into VideoUnit and ControlInfo
 * objects, and DecodeThread grabs a single frame into currentFrame.
 */
package com.epson.moverio.library.usb;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Video capture stream.
 */
public final class VideoStream extends AbstractStream {
    private static byte[] defaultExtensionGuid = {10, 62, 24, 116, -126, 84, 26, 72, -76, 2, 72, -72, -72, -60, -100, -56};

    /**
     * Serializes start and stop against each other; the worker threads never take this lock.
     */
    private Object lock = new Object();
    /**
     * Holds frames ready to be filled; created with capacity queueDepth on each start and set to
     * null by stop.
     */
    private ArrayBlockingQueue<StreamFrame> freeQueue;
    /**
     * Holds filled frames waiting for the output thread; since only queueDepth frames exist,
     * adding to it cannot exceed its capacity.
     */
    private ArrayBlockingQueue<StreamFrame> filledQueue;
    /**
     * Holds either a StreamReaderThread (hardware decode path) or a CaptureThread (raw path); it
     * is joined and cleared by stop.
     */
    private Thread readerThread;
    private Thread outputThread;

    int height;

    /**
     * Number of frame buffers allocated per start and the capacity of both queues; with 2, the
     * reader can fill one frame while the listener holds the other.
     */
    private int queueDepth = 2;

    /**
     * When false the output thread skips the listener, but frames are still recycled to the free
     * queue.
     */
    private boolean deliverFrames = true;
    /**
     * Copied from the onBoard argument of start before onBoard is rewritten; it selects how
     * StreamFrame buffers are sized and gates every recording path.
     */
    private boolean useDecoder = true;

    public StreamFrame currentFrame;
    public VideoFormat currentFormat;

    /**
     * When true the size getters report the started format and the reader threads feed the
     * recorder; when false configured sizes win and the output thread feeds the recorder instead.
     */
    private boolean autoSize = true;

    /**
     * Buffer width passed to start, raised to the decoder stride when that is larger.
     */
    private int width;

    private int mode = 1;

    /**
     * Non-null only between a successful hardware decoder start and stop.
     */
    private UvcH264Decoder decoder;
    /**
     * Passed to StreamFrame when useDecoder is set; only BMP24 changes the buffer size, and null
     * falls back to w*h*2.
     */
    private CodecUtils.ColorFormat pixelFormat;
    /**
     * Cached result of UsbJNI.getStatus; 0 means not read yet, so usesHardwareDecoder queries
     * again while it stays 0.
     */
    private int codecCaps;
    /**
     * Single input buffer reused by StreamReaderThread for every read; allocated only on the
     * hardware decode path.
     */
    private byte[] readBuffer;
    /**
     * Polled by every worker loop and by FrameDecoder.onFrame; once false, loops exit within one
     * 100 ms poll and errors are no longer reported.
     */
    public boolean running;
    public boolean enabled;
    public int rotation;
    public int captureColorMode;
    public boolean captureTwoFrames;
    /**
     * One-shot frame grab thread; stop interrupts and joins it, and DecodeThread clears it in its
     * finally block.
     */
    public Thread decodeThread;
    /**
     * Recording target, cast to UsbMediaRecorder where frames are encoded; stop detaches it first.
     */
    RecordingState renderer;
    public int flags;
    public int offset;
    public List<VideoUnit> units;

    /**
     * Receives frames and errors from the worker threads; set by start and cleared at the end of
     * stop.
     */
    private FrameListener frameListener;
    public int stride;

    /**
     * Per-codec cache entry; the Boolean fields stay null until queried, so null means unknown
     * rather than false.
     */
    private final class CodecSupport {
        Boolean hardwareSupported;
        Boolean softwareSupported;
    }

    /* Cached codec support per codec type. */
    private Map<CodecType, CodecSupport> supportCache = new HashMap<>(2);

    /**
     * When nonzero, start passes it to the decoder as requestedColorFormat before the decoder
     * starts.
     */
    private int decodeMode = 0;
    boolean sizeLocked = false;
    boolean sizeChanged = false;

    /**
     * Passed to FrameDecoder as passthrough and to the decoder; it also gates recording of decoded
     * frames in onFrame and in the output thread.
     */
    boolean forceDecode = true;

    /**
     * Package-private constructor; the stream is created with its device and interface index,
     * which the base class keeps.
     */
    VideoStream(UsbDeviceHandle device, int index) {
        super(device, index);
    }

    /**
     * Resets the stream and queued frames.
     * All queued descriptors, events and built-in controls are invalidated.
     */
    @Override
    final void resetStream() {
        // Stops first so that no worker thread reads units or the decoder while they are being
        // cleared.
        this.stop();
        if (this.units != null) {
            for (int i = 0; i < this.units.size(); i++) {
                VideoUnit u = this.units.get(i);
                // Clears each unit's id and controls in place, so any VideoUnit reference held by
                // a caller sees an empty unit after the reset.
                u.unitId = 0;
                u.controls.removeAll(u.controls);
            }
            this.units.removeAll(this.units);
            this.units = null;
        }
        // Watchers are dropped so that the next readDescriptors call can decide again whether to
        // create them.
        if (eventWatcher != null) {
            eventWatcher = null;
        }
        if (productWatcher != null) {
            productWatcher = null;
        }
        this.release();
    }

    @Override
    protected final void closeHandle(long handle) {
        UsbJNI.close(handle);
    }

    @Override
    protected final void claimInterface(long[] ptr, long handle, int index) throws UsbException {
        UsbJNI.openChannel(ptr, handle, index);
    }

    /**
     * Created by readDescriptors when its condition holds; each watcher only keeps a
     * back-reference to this stream.
     */
    private EventWatcher eventWatcher = null;
    private ProductWatcher productWatcher = null;

    private final class EventWatcher {
        VideoStream owner = null;

        private EventWatcher(VideoStream owner) {
            this.owner = owner;
        }
    }

    private final class ProductWatcher {
        private VideoStream owner = null;

        private ProductWatcher(VideoStream parent) {
            this.owner = parent;
        }
    }

    @Override
    public final StreamType getType() {
        return StreamType.VIDEO;
    }

    /**
     * Gets the configured buffer width.
     *
     * @return Active buffer width.
     */
    protected final int getBufferWidth() {
        // With auto sizing off and a positive configuredFrameWidth that value wins; otherwise it
        // returns the width from start, possibly enlarged to the decoder stride, or 0 before any
        // start.
        if (!this.autoSize && this.configuredFrameWidth > 0) return this.configuredFrameWidth;
        return width;
    }

    /**
     * Gets the configured capture width.
     *
     * @return Active capture width.
     */
    protected final int getWidth() {
        // For example, with autoSize false and configuredWidth 640 it returns 640; with autoSize
        // true it returns currentFormat.width, or 0 before the first start (stop does not clear
        // currentFormat).
        if (!this.autoSize && this.configuredWidth > 0) return this.configuredWidth;
        if (currentFormat == null) return 0;
        return currentFormat.width;
    }

    /**
     * Gets the configured capture height.
     *
     * @return Active capture height.
     */
    protected final int getHeight() {
        // Same rule as getWidth: a positive configuredHeight wins when auto sizing is off,
        // otherwise the started format's height or 0.
        if (!this.autoSize && this.configuredHeight > 0) return this.configuredHeight;
        if (currentFormat == null) return 0;
        return currentFormat.height;
    }

    /**
     * Configured capture width, used when auto sizing is off.
     */
    public int configuredWidth = 0;

    /**
     * Configured capture height, used when auto sizing is off.
     */
    public int configuredHeight = 0;

    /**
     * Configured buffer width, used when auto sizing is off.
     */
    int configuredFrameWidth = 0;

    /**
     * Exists only while DecodeThread waits for a frame; FrameDecoder reads it to learn that a
     * one-shot grab is pending and notifies on it after copying.
     */
    private Object syncLock = null;
    private boolean decodeDone = false;


    /**
     * Gets if the current stream is decoded with the hardware H.264 decoder.
     *
     * @return True if the hardware decoder is used.
     * @throws UsbException If the stream is not started.
     */
    public final boolean isDecodable() throws UsbException {
        // Fails unless start has completed and stop has not run; the answer comes from
        // usesHardwareDecoder and its cached status.
        if (!running || currentFormat == null) {
            throw new UsbException(ErrorCode.UNSUPPORTED_OPERATION);
        }
        return this.usesHardwareDecoder(this.currentFormat);
    }

    /**
     * Whether captured frames get a device timestamp.
     */
    public boolean captureTimestamps = false;

    /**
     * Starts streaming from this stream.
     *
     * @param frameListener The event listener for streaming frames.
     * @throws UsbException             If streaming is already started or the decoder cannot start.
     * @throws IllegalArgumentException If the format is incomplete or the buffer size is smaller than the format.
     */
    public final void start(VideoFormat format, int width, int height, boolean onBoard, FrameListener frameListener) throws UsbException {
        // The whole setup runs under the lock so that stop cannot interleave with a half-built
        // stream.
        synchronized (this.lock) {
            if (running) {
                throw new UsbException(ErrorCode.STREAMING_STARTED);
            }
            // Input is validated before any queue or native state is touched, so a rejected call
            // leaves the stream unchanged.
            if (format.codec == null || format.pixelFormat == null) {
                throw new IllegalArgumentException();
            }
            // The buffer must cover the format; for example, a 640x480 format with a 320x240
            // buffer is rejected.
            if (width < format.width || height < format.height) {
                throw new IllegalArgumentException();
            }
            // Queues are rebuilt on every start because stop sets them to null.
            freeQueue = new ArrayBlockingQueue<StreamFrame>(this.queueDepth);
            filledQueue = new ArrayBlockingQueue<StreamFrame>(this.queueDepth);
            useDecoder = onBoard;

            // The device does not decode when the hardware decoder handles the stream
            onBoard = usesHardwareDecoder(format) ? false : onBoard;

            // The device is configured before running is set, so no worker thread starts on an
            // unconfigured stream.
            UsbJNI.setVideoFormat(handle, format.codec.code, format.pixelFormat.code, format.width, format.height, width, height, format.flags, onBoard);
            this.width = width;
            this.height = height;
            // A copy is stored, so later changes to the caller's format object do not change
            // currentFormat.
            this.currentFormat = new VideoFormat(format.codec, format.pixelFormat, format.width, format.height, format.flags, format.frameRate, format.interval, format.depth);
            this.frameListener = frameListener;

            // running must be true before the threads start, or their loops would exit at once;
            // the decoder callback also checks it.
            this.running = true;
            if (usesHardwareDecoder(format) && useDecoder) {
                // Start decoder
                this.readerThread = this.new StreamReaderThread();
                // Input buffer sized at two fifths of the format's pixel count times two; for
                // example, 1920x1080 gives 829440 bytes.
                readBuffer = new byte[format.width * format.height * 2 / 5];
                {
                    // The FrameDecoder receives the encoded size and the output buffer size; with
                    // forceDecode it copies decoded bytes without conversion.
                    FrameDecoder f = new FrameDecoder(format.width, format.height, this.width, this.height, forceDecode);
                    this.decoder = new UvcH264Decoder(VideoStream.this, f, forceDecode);
                    try {
                        if (decodeMode != 0) {
                            this.decoder.requestedColorFormat = decodeMode;
                            this.decoder.updateColorConverter();
                        }
                        // stride and sliceHeight are only valid after start, so the buffer size
                        // can grow only after this call.
                        this.decoder.start();
                        int streamDecodableWidth = decoder.stride;
                        int streamDecodableHeight = decoder.sliceHeight;

                        // For example, a 1920x1080 buffer with a decoder slice height of 1088
                        // becomes 1920x1088, so frames hold the full decoder output.
                        if (streamDecodableWidth > this.width) {
                            this.width = streamDecodableWidth;
                        }
                        if (streamDecodableHeight > this.height) {
                            this.height = streamDecodableHeight;
                        }
                        int n = this.width;
                        int n2 = this.height;
                        // The conversion buffer is regrown only in converting mode and only when
                        // larger; 4:2:0 sizing gives 3133440 bytes for 1920x1088.
                        if (!f.passthrough && (n > f.bufferWidth || n2 > f.bufferHeight)) {
                            f.buffer = new byte[n * n2 * 3 / 2];
                        }
                        f.bufferWidth = n;
                        f.bufferHeight = n2;
                    } catch (UsbException e) {
                        this.stop();
                        throw e;
                    } catch (IOException e) {
                        this.stop();
                        throw new UsbException(ErrorCode.ERROR_DECODE, "Decoder start error.", e);
                    }
                }
            } else {
                // Start capture
                this.readerThread = this.new CaptureThread();
            }

            // With useDecoder set, frames use the possibly enlarged width and height and the pixel
            // format; otherwise they are sized from the codec and format dimensions.
            for (int i = 0; i < this.queueDepth; i++) {
                StreamFrame frame = this.useDecoder ? this.new StreamFrame(this.width, this.height, this.pixelFormat) : this.new StreamFrame(true, format);
                this.freeQueue.add(frame);
            }
            // Frames are queued before the reader starts, so its first poll finds one; the output
            // thread starts last.
            this.readerThread.start();
            this.outputThread = this.new FrameOutputThread();
            this.outputThread.start();
        }
    }


    /**
     * Stops streaming from this stream.
     */
    public final void stop() {
        synchronized (this.lock) {
            // Clearing running first makes every loop and onFrame leave at its next check;
            // detaching the renderer stops further encoding.
            this.running = false;
            this.renderer = null;
            // The native side is finished before the reader is joined, and a zero handle skips
            // every native call.
            if (handle != 0) {UsbJNI.finish(handle);}
            if (readerThread != null) {
                readerThread.interrupt();
                try {readerThread.join();}
                catch (InterruptedException e) {}
                readerThread = null;
            }
            if (this.decoder != null) {
                UvcH264Decoder d = this.decoder;
                // The static startTimeUs is reset here, so the value is shared by all decoder
                // instances.
                d.running = false;
                if (d.codec != null) {
                    d.stopRequested = true;
                    UvcH264Decoder.startTimeUs = -1L;
                    // Give the decoder time to drain before releasing the codec
                    synchronized (d.lock) {
                        try {
                            // Waits up to one second on the decoder lock and returns earlier if
                            // the decoder notifies it.
                            d.lock.wait(1000L);
                        } catch (InterruptedException e) {}
                    }
                    d.codec.stop();
                    d.codec.release();
                    d.codec = null;
                    // Resets the decoder's buffers and sizes so none of them carry over if the
                    // instance is reused.
                    d.colorConversion = null;
                    d.frameIntervalMs = 0;
                    d.lastOutputMs = 0L;
                    d.yuvBuffer = null;
                    d.rgbBuffer = null;
                    d.sliceHeight = 0;
                    d.stride = 0;
                }
                this.decoder = null;
                readBuffer = null;
            }
            // The native stream is stopped only after the decoder codec has been released.
            if (handle != 0) {UsbJNI.stop(handle);}
            // The output thread polls with a 100 ms timeout and checks running, so it ends soon
            // after the interrupt.
            if (outputThread != null) {
                outputThread.interrupt();
                try {
                    outputThread.join();
                } catch (InterruptedException e) {

                }
                outputThread = null;
            }
            // A pending DecodeThread may be waiting up to 10 seconds on syncLock; the interrupt
            // ends that wait early.
            if (decodeThread != null) {
                decodeThread.interrupt();
                try {
                    decodeThread.join();
                } catch (InterruptedException e) {

                }
                decodeThread = null;
            }
            // Frame buffers are dropped along with the queues; start allocates fresh ones.
            if (freeQueue != null) {
                for (StreamFrame f : freeQueue) {
                    freeQueue.remove(f);
                }
                freeQueue = null;
            }
            if (filledQueue != null) {
                for (StreamFrame f : filledQueue) {
                    filledQueue.remove(f);
                }
                filledQueue = null;
            }
            // The listener is cleared last, after every thread that could call it has been joined.
            this.frameListener = null;
        }
    }

    /**
     * Gets if the codec is supported by the device.
     *
     * @param codec The codec to test.
     * @return True if the codec is supported by the device.
     */
    public final boolean isCodecSupported(CodecType codec) {
        // Queries the device once per codec and caches the answer in supportCache; the handle must
        // be open for the query.
        CodecSupport support = supportFor(codec);
        if (support.hardwareSupported == null) {
            support.hardwareSupported = UsbJNI.isSupported(this.handle, codec.code);
        }
        return support.hardwareSupported;
    }

    /**
     * Gets if the codec is enabled. Same result as {@link #isCodecSupported(CodecType)}, cached separately.
     *
     * @param codec The codec to test.
     * @return True if the codec is enabled.
     */
    public final boolean isCodecEnabled(CodecType codec) {
        // Stores the isCodecSupported result in its own cache slot, so after the first call both
        // methods return the same value.
        CodecSupport support = supportFor(codec);
        if (support.softwareSupported == null) {
            support.softwareSupported = isCodecSupported(codec);
        }
        return support.softwareSupported;
    }

    /**
     * Reads the control units of the stream.
     *
     * @throws UsbException If the operation fails.
     */
    @Override
    protected final void readDescriptors() throws UsbException {
        // The native call fills the ByteReader's backing array; every VideoUnit and ControlInfo
        // then reads from the shared buffer position in strict order, so any layout change must
        // keep that order.
        ByteReader r = new ByteReader();
        UsbJNI.readFrame(handle, r.buffer.array());
        // The first byte gives the unit count, followed by that many unit records.
        byte unitCount = r.buffer.get();
        this.units = new ArrayList<VideoUnit>(unitCount);
        for (int i = 0; i < unitCount; i++) {
            this.units.add(new VideoUnit(r));
        }
        // An event watcher is attached only when the native layer reports the handle as closed.
        if (UsbJNI.isClosed(this.handle)) {
            eventWatcher = new EventWatcher(this);
        }
        // A product watcher is attached only for one specific vendor and product id pair.
        if (device.device.getProductId() == 61713 && device.device.getVendorId() == 9608) {
            productWatcher = new ProductWatcher(this);
        }
    }

    /**
     * Creates and stores an empty entry on first use, so callers never get null back.
     */
    private CodecSupport supportFor(CodecType codec) {
        CodecSupport support = supportCache.get(codec);
        if (support == null) {
            support = this.new CodecSupport();
            supportCache.put(codec, support);
        }
        return support;
    }

    /**
     * A frame buffer used by the stream.
     */
    public final class StreamFrame {
        /**
         * Records which constructor path built the frame.
         */
        private boolean raw;
        /**
         * The stream frame data.
         */
        public byte[] data;
        /**
         * The length of valid stream frame data.
         */
        public int length;

        /**
         * Stays -1 unless CaptureThread runs with captureTimestamps set.
         */
        public long timestamp = -1;

        private StreamFrame(int w, int h) {
            this(false, w, h, null);
        }

        public StreamFrame(int w, int h, CodecUtils.ColorFormat pf) {
            this(true, w, h, pf);
        }

        /**
         * For BMP24 each row is w*3 bytes plus w%4 padding bytes, times h, plus a 54-byte header;
         * for example, w=641 and h=2 give (1923+1)*2+54 = 3902 bytes. Any other or null format
         * gives w*h*2.
         */
        private StreamFrame(boolean createRaw, int w, int h, CodecUtils.ColorFormat pf) {
            int length = 0;
            if (pf != null) {
                switch (pf) {
                    case BMP24:
                        int align = w % 4;
                        length = w * 3 + align;
                        length = length * h + 54;
                        break;
                }
            }
            this.data = new byte[length == 0 ? w * h * 2 : length];
            raw = createRaw;
        }

        /**
         * Every codec gets width*height*2 bytes; for example, 1280x720 gives 1843200 bytes.
         */
        private StreamFrame(boolean s, VideoFormat format) {
            int length = 0;
            switch (format.codec) {
                case UNCOMPRESSED:
                case MJPEG:
                case H264:
                    length = format.width * format.height * 2;
                    break;
            }

            this.data = new byte[length];
            raw = s;
        }
    }

    /**
     * Receives decoded frames from the hardware decoder and converts them into stream frames.
     */
    private final class FrameDecoder implements UvcH264Decoder.FrameCallback {
        /**
         * The source size is the encoded frame size; the buffer size is the output size passed to
         * the native converter.
         */
        private int sourceWidth = 0;
        private int sourceHeight = 0;
        int bufferWidth = 0;
        int bufferHeight = 0;
        byte[] buffer = null;
        /**
         * Stays 0 until the first converted frame, then is fixed from the decoder's output color
         * mode.
         */
        private int conversionFormat = 0;
        boolean passthrough;

        private FrameDecoder(int sourceWidth, int sourceHeight, int bufferWidth, int bufferHeight, boolean passthrough) {
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.bufferWidth = bufferWidth;
            this.bufferHeight = bufferHeight;
            this.passthrough = passthrough;
            // In converting mode the staging buffer holds one 4:2:0 frame of buffer size,
            // width*height*3/2 bytes.
            if (!passthrough) {
                buffer = new byte[this.bufferWidth * this.bufferHeight * 3 / 2];
            }
        }

        @Override
        public final void onFrame(ByteBuffer decoded, int size) {
            // Blocks the decoder callback, polling every 100 ms, until a free frame appears or the
            // stream stops, so decoding stalls while the output side holds every frame.
            if (VideoStream.this.running && decoded != null) {
                while (VideoStream.this.running) {
                    try {
                        StreamFrame frame = freeQueue.poll(100, TimeUnit.MILLISECONDS);
                        if (frame == null) {
                            continue;
                        }
                        // Output larger than the frame is cut to the frame's capacity rather than
                        // overflowing it.
                        frame.length = size > frame.data.length ? frame.data.length : size;
                        if (passthrough) {
                            decoded.get(frame.data, 0, frame.length);
                        } else {
                            if (conversionFormat == 0) {
                                conversionFormat = decoder.decodeColorFormat == UvcH264Decoder.ColorMode.YUV420P
                                        ? CodecUtils.ColorFormat.YUV420P.code
                                        : CodecUtils.ColorFormat.YUV420SP.code;
                            }
                            int decodedStride = decoder.stride;
                            int decodedSliceHeight = decoder.sliceHeight;
                            // Decoded bytes are staged in buffer, then converted natively into
                            // frame.data using the decoder's stride and slice height.
                            decoded.get(buffer, 0, frame.length);
                            UsbJNI.runStreamTransfer(conversionFormat, sourceWidth, sourceHeight, decodedStride, decodedSliceHeight, buffer, bufferWidth, bufferHeight, frame.data);
                        }
                        // Snapshots are taken because DecodeThread sets currentFrame and syncLock
                        // to null in its finally block.
                        StreamFrame target = currentFrame;
                        Object sync = syncLock;
                        // While recording, decoded frames go to the encoder, and a pending
                        // one-shot grab is not served.
                        if (renderer != null && !CodecUtils.isPreNougat() && autoSize && useDecoder && renderer.isRecording() && forceDecode) {
                            try {
                                UsbMediaRecorder r = (UsbMediaRecorder) renderer;
                                if (r.encodeVideoFrame(frame.data, frame.length)) {
                                    r.requestVideoFrame();
                                }
                            } catch (IllegalStateException e) {
                                frameListener.onError(new UsbException(ErrorCode.CANNOT_USE_CODEC));
                            }
                        } else if (target != null && sync != null && !decodeDone) {
                            synchronized (sync) {
                                ByteBuffer.wrap(frame.data).get(target.data, 0, frame.length);
                                decodeDone = true;
                                sync.notifyAll();
                            }
                        }
                        // Every frame taken from the free queue goes to the filled queue, even
                        // when it was also recorded or copied.
                        filledQueue.add(frame);
                        return;
                    } catch (Throwable e) {
                        // Interrupts and errors raised after stop are not reported.
                        if (VideoStream.this.running && !(e instanceof InterruptedException)) {
                            frameListener.onError(e);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Raw capture loop: takes a free frame, reads into it synchronously, optionally stamps it, may
     * record it, and queues it for output.
     */
    private final class CaptureThread extends Thread {
        @Override
        public final void run() {
            try {
                while (VideoStream.this.running) {
                    StreamFrame frame = freeQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        frame.length = UsbJNI.readData(VideoStream.this.handle, frame.data);
                        if (VideoStream.this.captureTimestamps) {
                            frame.timestamp = UsbJNI.getValue(handle);
                        }
                        // This recording path needs autoSize; when autoSize is false the output
                        // thread records instead.
                        if (renderer != null && !CodecUtils.isPreNougat() && autoSize && useDecoder && renderer.isRecording()) {
                            try {
                                UsbMediaRecorder r = (UsbMediaRecorder) renderer;
                                if (r.encodeVideoFrame(frame.data, frame.length)) {
                                    r.requestVideoFrame();
                                }
                            } catch (IllegalStateException e) {
                                frameListener.onError(new UsbException(ErrorCode.CANNOT_USE_CODEC));
                            }
                        }
                        filledQueue.add(frame);
                    }
                }
            } catch (Throwable e) {
                if (VideoStream.this.running && !(e instanceof InterruptedException)) {
                    frameListener.onError(e);
                }
            }
        }
    }

    /**
     * Reads encoded data into the shared readBuffer and passes it to the decoder, which must
     * finish with those bytes before the next read overwrites them.
     */
    private final class StreamReaderThread extends Thread {
        @Override
        public final void run() {
            try {
                while (VideoStream.this.running) {
                    int read = UsbJNI.readData(VideoStream.this.handle, readBuffer);
                    VideoStream.this.decoder.queueFrame(readBuffer, read);
                }
            } catch (Throwable e) {
                if (VideoStream.this.running && !(e instanceof InterruptedException)) {
                    frameListener.onError(e);
                }
            }
        }
    }

    /**
     * Delivers filled frames to the listener, may record them, then returns them to the free pool,
     * which closes the frame cycle.
     */
    private final class FrameOutputThread extends Thread {
        @Override
        public final void run() {
            try {
                while (VideoStream.this.running) {
                    StreamFrame frame = filledQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        if (deliverFrames) {
                            frameListener.onFrame(frame);
                        }
                        RecordingState r = renderer;
                        // running is checked again because isDecodable throws once the stream has
                        // stopped.
                        if (running && r != null && useDecoder && !autoSize && r.isRecording()) {
                            // Before Nougat, frames are written natively; otherwise they are
                            // encoded only when the stream is not hardware decoded or forceDecode
                            // is set.
                            if (CodecUtils.isPreNougat()) {
                                UsbJNI.writeFrame(handle, frame.data);
                            } else if (!isDecodable() || forceDecode) {
                                try {
                                    UsbMediaRecorder r2 = (UsbMediaRecorder) renderer;
                                    if (r2.encodeVideoFrame(frame.data, frame.length)) {
                                        r2.requestVideoFrame();
                                    }
                                } catch (IllegalStateException e) {
                                    frameListener.onError(new UsbException(ErrorCode.CANNOT_USE_CODEC));
                                }
                            }
                        }

                        // Each frame goes back to the free queue whether or not the listener or
                        // recorder used it.
                        freeQueue.add(frame);
                    }
                }
            } catch (Throwable e) {
                if (VideoStream.this.running && !(e instanceof InterruptedException)) {
                    frameListener.onError(e);
                }
            }
        }
    }

    /**
     * One-shot grab into currentFrame that reports through frameCallback; the caller must set both
     * before starting it.
     */
    public final class DecodeThread extends Thread {
        @Override
        public final void run() {
            try {
                if (isDecodable()) {
                    // Wait for the decoder to copy the next decoded frame
                    syncLock = new Object();
                    synchronized (syncLock) {
                        decodeDone = false;
                        try {
                            // Waits up to 10 seconds; a timeout or interrupt leaves decodeDone
                            // false and produces a DECODING_DISABLED error.
                            syncLock.wait(10000);
                        } catch (InterruptedException e) {

                        }
                        if (decodeDone) {
                            frameCallback.onFrame(currentFrame);
                        } else {
                            frameCallback.onError(new UsbException(ErrorCode.DECODING_DISABLED));
                        }
                    }
                } else {
                    // Without hardware decoding the frame is read directly into currentFrame's
                    // buffer.
                    currentFrame.length = UsbJNI.readFrameInto(VideoStream.this.handle, currentFrame.data);
                    frameCallback.onFrame(currentFrame);
                }
            } catch (Throwable e) {
                frameCallback.onError(e);
            } finally {
                // The shared state is cleared even on failure, so the next grab starts clean.
                decodeThread = null;
                currentFrame = null;
                syncLock = null;
            }
        }
    }

    /**
     * Event listener for capturing frames from a video stream.
     */
    public interface FrameListener {
        /**
         * Called when a frame is received from the stream.
         *
         * @param frame The captured frame.
         * @throws UsbException If the frame cannot be processed.
         */
        void onFrame(StreamFrame frame) throws UsbException;

        /**
         * Called when an error occurs while streaming.
         *
         * @param e The Throwable that occurred.
         */
        void onError(Throwable e);
    }

    /**
     * List of USB-IF video class control unit types.
     */
    public enum UnitType {
        /**
         * These codes are matched against the type byte in each unit record.
         */
        InputTerminal(2),
        ProcessingUnit(5),
        ExtensionUnit(6);

        private int code;

        private UnitType(int code) {
            this.code = code;
        }
    }

    /**
     * List of USB-IF Camera control types.
     */
    public enum CameraControl implements ControlValue {
        /**
         * These codes are matched against control id bytes for InputTerminal units; an id with no
         * match leaves the control null.
         */
        SCANNING_MODE(1),
        AUTO_EXPOSURE_MODE(2),
        AUTO_EXPOSURE_PRIORITY(3),
        EXPOSURE_TIME_ABSOLUTE(4),
        EXPOSURE_TIME_RELATIVE(5),
        FOCUS_ABSOLUTE(6),
        FOCUS_RELATIVE(7),
        FOCUS_AUTO(8),
        IRIS_ABSOLUTE(9),
        IRIS_RELATIVE(10),
        ZOOM_ABSOLUTE(11),
        ZOOM_RELATIVE(12),
        PAN_TILT_ABSOLUTE(13),
        PAN_TILT_RELATIVE(14),
        ROLL_ABSOLUTE(15),
        ROLL_RELATIVE(16),
        PRIVACY(17);

        private int code;

        private CameraControl(int code) {
            this.code = code;
        }
    }

    /**
     * List of USB-IF Processing control types.
     */
    public enum ProcessingControl implements ControlValue {
        /**
         * These codes are matched against control id bytes for ProcessingUnit units.
         */
        BACKLIGHT_COMPENSATION(1),
        BRIGHTNESS(2),
        CONTRAST(3),
        GAIN(4),
        POWER_LINE_FREQUENCY(5),
        HUE(6),
        SATURATION(7),
        SHARPNESS(8),
        GAMMA(9),
        WHITE_BALANCE_TEMPERATURE(10),
        WHITE_BALANCE_TEMPERATURE_AUTO(11),
        WHITE_BALANCE_COMPONENT(12),
        WHITE_BALANCE_COMPONENT_AUTO(13),
        DIGITAL_MULTIPLIER(14),
        DIGITAL_MULTIPLIER_LIMIT(15),
        HUE_AUTO(16);

        private int code;

        private ProcessingControl(int code) {
            this.code = code;
        }
    }

    /**
     * Common type that lets a ControlInfo hold either an enum constant or an IntControlValue.
     */
    public interface ControlValue {

    }

    /**
     * Represents an integer control value.
     */
    public static final class IntControlValue implements ControlValue {
        /**
         * The integer value.
         */
        public int value;

        /**
         * Keeps an extension unit's raw control id; the byte is widened with its sign.
         */
        private IntControlValue(int code) {
            this.value = code;
        }

        @Override
        public final String toString() {
            return Integer.toString(value);
        }
    }

    /**
     * Information about a USB-IF video control.
     */
    public final class ControlInfo {
        public VideoUnit unit;
        public ControlValue control;
        public long id;
        public ControlValue[] values;

        public long minimum;
        public long maximum;
        public long step;
        public long defaultValue;
        public long resolution;
        public long currentValue;
        public int index;
        private int flags;

        /**
         * Reads in a fixed order: id, control byte, flags, index, then minimum, maximum, step and
         * resolution, one skipped byte, and two related ids. defaultValue and currentValue are not
         * read here and stay 0. If the unit type was not recognized it is null, and the switch
         * throws NullPointerException.
         */
        private ControlInfo(VideoUnit unit, ByteReader r) {
            this.unit = unit;
            id = r.buffer.getLong();
            byte controlId = r.buffer.get();
            ControlValue control = null;
            switch (this.unit.type) {
                case ExtensionUnit: // vendor specific, kept as the raw id
                    control = new IntControlValue(controlId);
                    break;
                case InputTerminal:
                    for (CameraControl c : CameraControl.values()) {
                        if (c.code == controlId) {
                            control = c;
                            break;
                        }
                    }
                    break;
                case ProcessingUnit:
                    for (ProcessingControl c : ProcessingControl.values()) {
                        if (c.code == controlId) {
                            control = c;
                            break;
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            this.control = control;
            flags = r.buffer.get();
            index = r.buffer.get();
            minimum = r.buffer.getLong();
            maximum = r.buffer.getLong();
            step = r.buffer.getLong();
            resolution = r.buffer.getLong();
            // The byte is read only to advance the position to the related ids.
            r.buffer.get();
            byte id1 = r.buffer.get();
            byte id2 = r.buffer.get();

            // A positive id1 creates a values array of one entry, or two when id2 is also
            // positive; reusing the local variable does not change this.control, which was already
            // assigned.
            if (id1 > 0) {
                values = new ControlValue[id2 > 0 ? 2 : 1];
                control = null;
                switch (this.unit.type) {
                    case ExtensionUnit: // vendor specific, kept as the raw id
                        control = new IntControlValue(id1);
                        break;
                    case InputTerminal:
                        for (CameraControl c : CameraControl.values()) {
                            if (c.code == id1) {
                                control = c;
                                break;
                            }
                        }
                        break;
                    case ProcessingUnit:
                        for (ProcessingControl c : ProcessingControl.values()) {
                            if (c.code == id1) {
                                control = c;
                                break;
                            }
                        }
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
                values[0] = control;

                if (id2 > 0) {
                    control = null;
                    switch (this.unit.type) {
                        case ExtensionUnit: // vendor specific, kept as the raw id
                            control = new IntControlValue(id2);
                            break;
                        case InputTerminal:
                            for (CameraControl c : CameraControl.values()) {
                                if (c.code == id2) {
                                    control = c;
                                    break;
                                }
                            }
                            break;
                        case ProcessingUnit:
                            for (ProcessingControl c : ProcessingControl.values()) {
                                if (c.code == id2) {
                                    control = c;
                                    break;
                                }
                            }
                            break;
                        default:
                            throw new IllegalArgumentException();
                    }
                    values[1] = control;
                }
            }
        }
    }

    /**
     * Information about a built-in USB-IF video control unit.
     */
    public final class VideoUnit {
        private byte[] extensionGuid;
        public UnitType type;
        public long unitId;
        public List<ControlInfo> controls;

        /**
         * Reads the unit id, the type byte, a 16-byte GUID, a short control count, then that many
         * controls. The GUID is always read to advance the position but is kept only for extension
         * units.
         */
        private VideoUnit(ByteReader r) {
            byte[] guid = new byte[16];
            unitId = r.buffer.getLong();
            byte typeId = r.buffer.get();
            for (UnitType t : UnitType.values()) {
                if (t.code == typeId) {
                    type = t;
                    break;
                }
            }
            r.readBytes(guid);
            if (type == UnitType.ExtensionUnit) {
                extensionGuid = guid;
            }
            short count = r.buffer.getShort();
            controls = new ArrayList<ControlInfo>(count);
            for (int i = 0; i < count; i++) {
                controls.add(new ControlInfo(this, r));
            }
        }
    }

    /**
     * Available USB-IF video codecs.
     */
    public enum CodecType {
        /**
         * The code is sent to the native format and support queries.
         */
        UNCOMPRESSED(1),
        MJPEG(2),
        H264(3);

        /**
         * Raw internal value.
         */
        public int code;

        private CodecType(int code) {
            this.code = code;
        }
    }

    /**
     * The code is passed to setVideoFormat; start rejects a null pixel format.
     */
    public enum PixelFormat {
        UNKNOWN(0),
        YUY2(1),
        UYVY(2),
        RGB565(3),
        GRAY8(4),
        GRAY10(5),
        I420(6),
        USER_UE(100);

        int code;

        private PixelFormat(int code) {
            this.code = code;
        }
    }

    /**
     * Describes a USB-IF video stream format.
     */
    public static final class VideoFormat {
        public CodecType codec;
        PixelFormat pixelFormat = PixelFormat.UNKNOWN;
        public int width;
        public int height;
        short frameRate = 0;
        int flags;
        int interval;
        int depth;

        public VideoFormat(CodecType codec, int w, int h, int flags) {
            this(codec, PixelFormat.UNKNOWN, w, h, flags);
        }

        private VideoFormat(CodecType codec, PixelFormat pixelFormat, int w, int h, int flags) {
            this(codec, pixelFormat, w, h, flags, (short) 0, 0, 0);
        }

        public VideoFormat(CodecType codec, PixelFormat pixelFormat, int w, int h, int flags, short frameRate, int interval, int depth) {
            this.codec = codec;
            this.pixelFormat = pixelFormat;
            this.width = w;
            this.height = h;
            this.flags = flags;
            this.frameRate = frameRate;
            this.interval = interval;
            this.depth = depth;
        }

        @Override
        public final boolean equals(Object obj) {
            // Compares codec, pixelFormat, size and flags, ignoring frameRate, interval and depth;
            // a non-VideoFormat argument falls back to identity.
            if (!(obj instanceof VideoFormat)) return super.equals(obj);
            VideoFormat comp = (VideoFormat) obj;
            return comp.codec == this.codec && comp.pixelFormat == this.pixelFormat && comp.width == this.width && comp.height == this.height && comp.flags == this.flags;
        }

        @Override
        public final String toString() {
            // For example, an H.264 1920x1080 format prints as H264/1920x1080.
            return codec + "/" + width + "x" + height;
        }
    }

    /**
     * The callback used only by DecodeThread for one-shot grabs.
     */
    public FrameListener frameCallback;

    /**
     * Only H.264 can use the hardware decoder; the native status is read lazily and cached, and
     * only one specific status value enables hardware decoding.
     */
    public final boolean usesHardwareDecoder(VideoFormat format) {
        if (format.codec == CodecType.H264) {
            if (codecCaps == 0) {
                codecCaps = UsbJNI.getStatus(handle);
            }
            if (codecCaps == 336) {
                return true;
            }
        }
        return false;
    }

}
