// Stand-in for the Epson Moverio BT-35E smart glasses, a USB device that can't be had here: the glasses on the USB bus
// (Robolectric's UsbManager lists them, permission granted; attach and detach are broadcast as Android does), their
// camera's state, which the driver's stand-in (UsbJNIShadow) answers from, and their controller's state, which the USB
// connection's stand-in (UsbConnectionShadow) answers from. Plugging them in also lists the phone's H.264 and AAC
// encoders (AvcEncoder, AacEncoder) that the SDK records their camera and the phone's microphone with, and gives that
// microphone its real-time pace (PhoneMicrophone).
package standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public final class Glasses {
    /** The colour (ARGB) of every picture the glasses' camera takes; the phone camera's stand-in gives black ones. */
    public static final int COLOR = 0xFFFF00FF;

    /** Behind the glasses' hub: the controller (CDC and HID, the SDK's 0x0483:0x5750) and the UVC camera (0x1BCF:0x2CAC). */
    public static final String CONTROLLER = "/dev/bus/usb/002/003";
    public static final String CAMERA = "/dev/bus/usb/002/004";

    static final Camera camera = new Camera();
    static final Controller controller = new Controller();
    private static boolean attached;

    private Glasses() {
    }

    /**
     * Plugs the glasses in (the camera powers up with its own settings): both devices are listed with the permission
     * granted, then each attach is broadcast.
     */
    public static void attach(Context context) {
        attached = true;
        AvcEncoder.install();
        AacEncoder.install();
        PhoneMicrophone.install();
        camera.reset();
        controller.reset();
        for (UsbDevice device : devices()) {
            usb(context).addOrUpdateUsbDevice(device, true);
            context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        }
    }

    /** Unplugs them: the devices leave the list, the camera stops, then each detach is broadcast. */
    public static void detach(Context context) {
        attached = false;
        camera.unplug();
        for (UsbDevice device : devices()) {
            usb(context).removeUsbDevice(device);
            context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        }
    }

    /** Whether a driver holds the camera open. */
    public static boolean cameraOpen() {
        return camera.open;
    }

    /** A fresh pair of glasses, unplugged (Robolectric keeps no device between tests either). */
    public static void reset() {
        attached = false;
        camera.unplug();
    }

    static boolean attached() {
        return attached;
    }

    private static ShadowUsbManager usb(Context context) {
        return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
    }

    private static List<UsbDevice> devices() {
        List<UsbDevice> list = new ArrayList<>();
        list.add(device(CONTROLLER, 0x0483, 0x5750, "BT-35E", 0,
                usbInterface(0, UsbConstants.USB_CLASS_COMM, 2),
                usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, 0, new UsbEndpoint(Controller.CDC_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                        new UsbEndpoint(Controller.CDC_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)),
                usbInterface(2, UsbConstants.USB_CLASS_HID, 0,
                        new UsbEndpoint(Controller.HID_IN, UsbConstants.USB_ENDPOINT_XFER_INT, 64, Controller.SENSOR_PERIOD_MS))));
        list.add(device(CAMERA, 0x1BCF, 0x2CAC, "BT-35E Camera", UsbConstants.USB_CLASS_MISC,
                usbInterface(0, UsbConstants.USB_CLASS_VIDEO, 1), usbInterface(1, UsbConstants.USB_CLASS_VIDEO, 2)));
        return list;
    }

    private static UsbInterface usbInterface(int id, int usbClass, int subclass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, usbClass, subclass, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    private static UsbDevice device(String name, int vendorId, int productId, String product, int usbClass, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, productId, usbClass, 0, 0, "EPSON", product, "1.00",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, usbClass == UsbConstants.USB_CLASS_MISC)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "X5A0000001";
                    }
                });
    }

    /**
     * The controller: the display's brightness (0-20, or 50 for automatic) and 2D/3D mode (0 or 1) and the volume
     * (0-15). Its CDC port answers the SDK's text commands: the command echoed, then for a read its value, then OK, or
     * NG and a code, each line ending in CR LF, as UsbCdcDevice's ResponseReader reads a reply. Its HID port sends a
     * report of each of its sensors in turn.
     */
    static final class Controller {
        static final int CDC_OUT = 0x01;
        static final int CDC_IN = 0x81;
        static final int HID_IN = 0x83;
        static final int SENSOR_PERIOD_MS = 10;
        int brightness;
        int displayMode;
        int volume;
        private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
        private long sensorDue;
        private int reports;

        /**
         * One report per sensor, in the layout that SensorData reads: a report id, two header bytes (a count here),
         * then 16-bit little-endian samples; the glasses lie still and level. Accelerometer (0.01 g, its sign turned by
         * the SDK): 0, 1 g, 0; magnetic field (0.1 µT): 20, 0, -40 µT; gyroscope: 0; light: 300 lx; gravity (0.01 g):
         * 0, 1 g, 0; linear acceleration: 0; rotation vector (0.01): 0, 0, 0, 1.
         */
        private static final short[][] SENSORS = {
                {2, 0, -100, 0}, {6, 200, 0, -400}, {4, 0, 0, 0}, {10, 300}, {14, 0, 100, 0}, {12, 0, 0, 0}, {8, 0, 0, 0, 100}};

        synchronized void reset() {
            brightness = 50;
            displayMode = 0;
            volume = 8;
            replies.clear();
        }

        /** A command line written to the CDC port. */
        synchronized void command(byte[] data, int length) {
            String line = new String(data, 0, length, StandardCharsets.US_ASCII).trim();
            String[] words = line.split(" ");
            Integer value = null;
            try {
                if (words.length == 2) value = Integer.valueOf(words[1]);
            } catch (NumberFormatException ignored) {
                // answered NG below
            }
            String answer;
            switch (words[0]) {
                case "getbright":
                    answer = brightness + "\r\nOK";
                    break;
                case "setbright":
                    answer = value != null && (value >= 0 && value <= 20 || value == 50) ? "OK" : "NG 1";
                    if (answer.equals("OK")) brightness = value;
                    break;
                case "get2d3d":
                    answer = displayMode + "\r\nOK";
                    break;
                case "set2d3d":
                    answer = value != null && (value == 0 || value == 1) ? "OK" : "NG 1";
                    if (answer.equals("OK")) displayMode = value;
                    break;
                case "getvol":
                    answer = volume + "\r\nOK";
                    break;
                case "setvol":
                    answer = value != null && value >= 0 && value <= 15 ? "OK" : "NG 1";
                    if (answer.equals("OK")) volume = value;
                    break;
                default:
                    answer = "NG 0";
            }
            replies.add((line + "\r\n" + answer + "\r\n").getBytes(StandardCharsets.US_ASCII));
            notifyAll();
        }

        /** Reads the CDC port: the next reply, or -1 if none comes within the timeout. */
        synchronized int reply(byte[] buffer, int timeoutMs) {
            long end = System.currentTimeMillis() + timeoutMs;
            try {
                while (replies.isEmpty() && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return -1;
            }
            byte[] reply = replies.poll();
            if (reply == null) return -1;
            int length = Math.min(reply.length, buffer.length);
            System.arraycopy(reply, 0, buffer, 0, length);
            return length;
        }

        /** Reads the HID port: the next sensor report when it is due (one every SENSOR_PERIOD_MS), or -1 on a timeout. */
        int sensorReport(byte[] buffer, int timeoutMs) {
            long wait;
            synchronized (this) {
                long now = System.nanoTime();
                if (sensorDue < now) sensorDue = now;
                wait = sensorDue - now;
                if (wait <= timeoutMs * 1000000L) sensorDue += SENSOR_PERIOD_MS * 1000000L;
            }
            try {
                Thread.sleep(Math.min(wait / 1000000, timeoutMs));
            } catch (InterruptedException e) {
                return -1;
            }
            if (wait > timeoutMs * 1000000L) return -1;
            short[] sensor = SENSORS[reports % SENSORS.length];
            ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) sensor[0]).putShort((short) reports++);
            for (int i = 1; i < sensor.length; i++) b.putShort(sensor[i]);
            return b.position();
        }
    }

    /** A UVC control of the camera: its unit, its selector (the USB video class codes), its range and its value. */
    static final class Control {
        final int unit;
        final int selector;
        final long min;
        final long max;
        final long step;
        final long initial;
        long value;

        Control(int unit, int selector, long min, long max, long step, long initial) {
            this.unit = unit;
            this.selector = selector;
            this.min = min;
            this.max = max;
            this.step = step;
            this.initial = initial;
            this.value = initial;
        }
    }

    /** The camera: its controls, and the frames it streams or takes as a picture, at the size last set. */
    static final class Camera {
        static final int INPUT_TERMINAL = 1;
        static final int PROCESSING_UNIT = 2;
        final List<Control> controls = new ArrayList<>();
        volatile boolean open;
        int width;
        int height;
        boolean decoded;
        long intervalNs;
        private boolean streaming;
        private long due;
        private long timestamp;
        int pictureWidth;
        int pictureHeight;
        boolean pictureDecoded;
        private byte[] frame = new byte[0];
        private String frameKey = "";

        Camera() {
            // camera terminal: auto-exposure mode (1 manual, 8 auto) and exposure time (100 µs units)
            controls.add(new Control(INPUT_TERMINAL, 2, 1, 8, 1, 8));
            controls.add(new Control(INPUT_TERMINAL, 4, 5, 2500, 1, 166));
            // processing unit: brightness, contrast, gain, power-line frequency (1 = 50 Hz), hue, saturation, sharpness,
            // gamma, white-balance temperature (K) and its auto switch
            controls.add(new Control(PROCESSING_UNIT, 2, -64, 64, 1, 0));
            controls.add(new Control(PROCESSING_UNIT, 3, 0, 64, 1, 32));
            controls.add(new Control(PROCESSING_UNIT, 4, 0, 100, 1, 0));
            controls.add(new Control(PROCESSING_UNIT, 5, 0, 2, 1, 1));
            controls.add(new Control(PROCESSING_UNIT, 6, -40, 40, 1, 0));
            controls.add(new Control(PROCESSING_UNIT, 7, 0, 128, 1, 64));
            controls.add(new Control(PROCESSING_UNIT, 8, 0, 6, 1, 3));
            controls.add(new Control(PROCESSING_UNIT, 9, 72, 500, 1, 100));
            controls.add(new Control(PROCESSING_UNIT, 10, 2800, 6500, 10, 4600));
            controls.add(new Control(PROCESSING_UNIT, 11, 0, 1, 1, 1));
        }

        void reset() {
            for (Control c : controls) c.value = c.initial;
        }

        Control control(long unit, long selector) {
            for (Control c : controls) {
                if (c.unit == unit && c.selector == selector) return c;
            }
            return null;
        }

        /**
         * The control descriptors in the layout that the SDK's VideoStream.readDescriptors reads (little-endian): a unit
         * count, then per unit its id (long), type (2 input terminal, 5 processing unit), 16 GUID bytes and a control
         * count (short), then per control its id (long), selector, flags and index (bytes), minimum, maximum, step and
         * resolution (longs), a spare byte and two related selectors (none here).
         */
        void describe(byte[] out) {
            ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) 2);
            for (int unit : new int[]{INPUT_TERMINAL, PROCESSING_UNIT}) {
                b.putLong(unit).put((byte) (unit == INPUT_TERMINAL ? 2 : 5)).put(new byte[16]);
                short count = 0;
                for (Control c : controls) if (c.unit == unit) count++;
                b.putShort(count);
                for (Control c : controls) {
                    if (c.unit != unit) continue;
                    // flags: GET and SET supported, as a UVC control's GET_INFO says
                    b.putLong(c.selector).put((byte) c.selector).put((byte) 3).put((byte) 0);
                    b.putLong(c.min).putLong(c.max).putLong(c.step).putLong(c.step);
                    b.put((byte) 0).put((byte) 0).put((byte) 0);
                }
            }
        }

        synchronized void start(int width, int height, long intervalNs, boolean decoded) {
            this.width = width;
            this.height = height;
            this.intervalNs = intervalNs;
            this.decoded = decoded;
            streaming = true;
            due = System.nanoTime();
        }

        synchronized void stop() {
            streaming = false;
            notifyAll();
        }

        synchronized void unplug() {
            open = false;
            stop();
        }

        /** Waits for the next frame of the stream and copies it into [buffer]: its length, or minus an error code. */
        synchronized int nextFrame(byte[] buffer) {
            try {
                long wait;
                while (streaming && (wait = due - System.nanoTime()) > 0) {
                    wait(wait / 1000000, (int) (wait % 1000000));
                }
            } catch (InterruptedException e) {
                return -UsbJNIShadow.STOPPED;
            }
            if (!streaming) return -UsbJNIShadow.STOPPED;
            due += intervalNs;
            timestamp = System.nanoTime() / 1000;
            return copyFrame(width, height, decoded, buffer);
        }

        synchronized long timestamp() {
            return timestamp;
        }

        /** One picture at the size and form that the still-image options last set. */
        synchronized int picture(byte[] buffer) {
            return copyFrame(pictureWidth, pictureHeight, pictureDecoded, buffer);
        }

        /**
         * A solid {@link Glasses#COLOR} frame: decoded by the driver, w×h RGB 5-6-5 pixels of two bytes, little-endian, as
         * the SDK's Bitmap.copyPixelsFromBuffer reads them for RGB_565; else the camera's own MJPEG frame, a JPEG.
         */
        private int copyFrame(int w, int h, boolean decoded, byte[] buffer) {
            String key = w + "x" + h + decoded;
            if (!key.equals(frameKey)) {
                frame = decoded ? rgb565(w, h) : jpeg(w, h);
                frameKey = key;
            }
            if (frame.length > buffer.length) return -UsbJNIShadow.TOO_SMALL_BUFFER_SIZE;
            System.arraycopy(frame, 0, buffer, 0, frame.length);
            return frame.length;
        }

        private static byte[] rgb565(int w, int h) {
            int pixel = ((COLOR >> 19 & 0x1F) << 11) | ((COLOR >> 10 & 0x3F) << 5) | (COLOR >> 3 & 0x1F);
            byte[] data = new byte[w * h * 2];
            for (int i = 0; i < data.length; i += 2) {
                data[i] = (byte) pixel;
                data[i + 1] = (byte) (pixel >> 8);
            }
            return data;
        }

        private static byte[] jpeg(int w, int h) {
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, COLOR);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }
    }
}
