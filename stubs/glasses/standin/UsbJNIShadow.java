// Stand-in for the glasses' native USB driver (libiftusb700 with libiftc++ and libiftcutils), which is absent here: the
// native entry points of com.epson.moverio.library.usb.UsbJNI that the camera path calls, answering from the stand-in
// glasses' state (Glasses), and the frame conversion that the camera's recorder calls. A Robolectric shadow, registered
// in src/test/resources/robolectric.properties with com.epson.moverio instrumented. The library loading: Robolectric
// makes System.loadLibrary a no-op in instrumented classes, so UsbJNI's static block runs as written and loads nothing.
// Entry points that no path calls are left out.
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.epson.moverio.library.usb.UsbJNI", isInAndroidSdk = false)
public class UsbJNIShadow {
    // status codes, as UsbJNI's error table reads them
    static final int STOPPED = 0x0d;
    static final int INVALID_VALUE = 0x12;
    static final int INVALID_CALLING_SEQUENCE = 0x16;
    static final int TOO_SMALL_BUFFER_SIZE = 0x17;
    static final int DEVICE_DISCONNECTED = 0x1a;
    private static final int MJPEG = 2;
    // CodecUtils.ColorFormat's codes
    private static final int RGB565 = 1;
    private static final int YUV420P = 20;
    private static final int YUV420SP = 21;

    private static long lastHandle = 0x1000;
    private static long device;
    private static long stream;

    private static Glasses.Camera camera() {
        return Glasses.camera;
    }

    /** The driver's set-up: nothing to prepare. */
    @Implementation
    protected static int n001(Object context) {
        return 0;
    }

    /** Opens the glasses' camera (the connection's file descriptor is the device's; there is one camera). */
    @Implementation
    protected static synchronized int n100(long[] handles, int fileDescriptor) {
        if (!Glasses.attached()) return DEVICE_DISCONNECTED;
        device = handles[0] = ++lastHandle;
        camera().open = true;
        return 0;
    }

    @Implementation
    protected static synchronized void n101(long handle) {
        if (handle != device) return;
        device = 0;
        camera().open = false;
    }

    /** Claims the video control interface on the open device: the stream's handle. */
    @Implementation
    protected static synchronized int n500(long[] handles, long parent, int interfaceId) {
        if (parent != device || device == 0) return INVALID_CALLING_SEQUENCE;
        stream = handles[0] = ++lastHandle;
        return 0;
    }

    @Implementation
    protected static synchronized void n501(long handle) {
        if (handle == stream) stream = 0;
    }

    /** 1 while the stream is open; 0 once it is closed. */
    @Implementation
    protected static synchronized int n523(long handle) {
        return handle == stream && stream != 0 ? 1 : 0;
    }

    /** The camera's control descriptors. */
    @Implementation
    protected static int n510(long handle, byte[] buffer) {
        if (handle != stream) return DEVICE_DISCONNECTED;
        camera().describe(buffer);
        return 0;
    }

    /** Reads a control's current value. */
    @Implementation
    protected static int n508(long handle, long unit, long selector, long[] values) {
        if (handle != stream) return DEVICE_DISCONNECTED;
        Glasses.Control control = camera().control(unit, selector);
        if (control == null) return INVALID_VALUE;
        values[0] = control.value;
        return 0;
    }

    /** Sets a control's value; the camera refuses one outside its range. */
    @Implementation
    protected static int n507(long handle, long unit, long selector, long value) {
        if (handle != stream) return DEVICE_DISCONNECTED;
        Glasses.Control control = camera().control(unit, selector);
        if (control == null || value < control.min || value > control.max) return INVALID_VALUE;
        control.value = value;
        return 0;
    }

    /** Starts streaming at the size given, one frame per interval (100 ns units, as the SDK gives it), decoded if asked. */
    @Implementation
    protected static int n502(long handle, int codec, int pixelFormat, int width, int height, int bufferWidth, int bufferHeight,
                              int interval, boolean decode) {
        if (handle != stream) return DEVICE_DISCONNECTED;
        if (width <= 0 || height <= 0) return INVALID_VALUE;
        camera().start(width, height, interval * 100L, decode);
        return 0;
    }

    /** The next frame of the stream: its length, or minus the status. */
    @Implementation
    protected static int n504(long handle, byte[] buffer) {
        if (handle != stream) return -DEVICE_DISCONNECTED;
        return camera().nextFrame(buffer);
    }

    /** The last frame's time stamp (µs). */
    @Implementation
    protected static long n541(long handle) {
        return camera().timestamp();
    }

    @Implementation
    protected static void n517(long handle) {
        if (handle == stream) camera().stop();
    }

    @Implementation
    protected static void n503(long handle) {
        if (handle == stream) camera().stop();
    }

    /** Whether the camera takes still pictures in this codec: in its MJPEG. */
    @Implementation
    protected static int n515(long handle, int codec) {
        return codec == MJPEG ? 1 : 0;
    }

    /** The still picture's options: its size, and whether the driver decodes it (the SDK's rgb565 path asks so). */
    @Implementation
    protected static int n514(long handle, int codec, int width, int height, int rotation, int colorMode, boolean decode,
                              boolean still) {
        if (handle != stream) return DEVICE_DISCONNECTED;
        if (width <= 0 || height <= 0) return INVALID_VALUE;
        camera().pictureWidth = width;
        camera().pictureHeight = height;
        camera().pictureDecoded = decode;
        return 0;
    }

    /** Takes the still picture: its length, or minus the status. */
    @Implementation
    protected static int n516(long handle, byte[] buffer) {
        if (handle != stream) return -DEVICE_DISCONNECTED;
        return camera().picture(buffer);
    }

    /**
     * Converts a frame for the recorder's encoder: RGB 5-6-5 pixels (two bytes, little-endian; [stride] pixels a row) to
     * YUV 4:2:0 (BT.601, studio range), [targetWidth] wide, planar (Y, U, V) or semi-planar (Y, then U and V
     * interleaved), each chroma sample taken from the top-left pixel of its 2×2 block.
     */
    @Implementation
    protected static int n200(int source, int width, int height, int stride, byte[] in, int target, int targetWidth, byte[] out) {
        if (source != RGB565 || (target != YUV420P && target != YUV420SP)) return INVALID_VALUE;
        int lumaSize = targetWidth * height, chromaWidth = targetWidth / 2;
        if (in.length < stride * height * 2 || out.length < lumaSize * 3 / 2) return TOO_SMALL_BUFFER_SIZE;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = (y * stride + x) * 2, pixel = (in[i] & 0xff) | (in[i + 1] & 0xff) << 8;
                int r = (pixel >> 11 & 0x1f) * 255 / 31, g = (pixel >> 5 & 0x3f) * 255 / 63, b = (pixel & 0x1f) * 255 / 31;
                out[y * targetWidth + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 != 0 || x % 2 != 0) continue;
                byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                int c = (y / 2) * chromaWidth + x / 2;
                if (target == YUV420P) {
                    out[lumaSize + c] = u;
                    out[lumaSize + lumaSize / 4 + c] = v;
                } else {
                    out[lumaSize + 2 * c] = u;
                    out[lumaSize + 2 * c + 1] = v;
                }
            }
        }
        return 0;
    }
}
