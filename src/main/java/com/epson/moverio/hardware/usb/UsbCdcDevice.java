/*
 * Drives a supported USB serial device: it finds an attached device whose vendor/product pair
 * matches a DeviceProperty entry, opens a connection, writes the line coding, and sends
 * newline-terminated text commands whose replies are read on a single worker thread. Callers open
 * a ControlType first. Without USB permission, open only marks that type as requested, and the
 * broadcast receiver set up in the constructor finishes the open once permission is granted. The
 * static stateMap holds opened/requested flags per type and is shared by all instances. The
 * connection is torn down only when a close leaves no type opened. sendCommand relies on a prior
 * successful initUsbCdcDevice for its connection, endpoints and executor.
 */
package com.epson.moverio.hardware.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * USB-CDCデバイスの制御
 */
public final class UsbCdcDevice {
    /// Tag
    public final String logTag = getClass().getSimpleName();
    /// 許可アクションを定数化
    private final String permissionAction = "com.android.example.USB_PERMISSION";
    /// リトライ数
    private final int retryCount = 3;
    /// BulkTransferタイムアウト時間
    private final int readTimeoutMs = 250;
    /// コマンド実行間隔(ms)
    private final int pollIntervalMs = 16;
    /// コマンドタイムアウト時間
    private final int commandTimeoutMs = 750;
    /// 初期値
    private final int initialValue = 0;
    /// デフォルト値
    private final int defaultValue = -1;
    /// デバイスの状態を保存するステートマップ
    private static HashMap<ControlType, Boolean[]> stateMap = new HashMap<>();
    /// Context
    private Context context = null;
    /// UsbManager
    private UsbManager usbManager = null;
    /// UsbDevice
    public UsbDevice usbDevice = null;
    /// UsbDeviceConnection
    private UsbDeviceConnection connection = null;
    /// CDC inEndPoint
    private UsbEndpoint inEndpoint = null;
    /// CDC OutEndPoint
    private UsbEndpoint outEndpoint = null;
    /// 別スレッドで実行するエグゼキューター
    private ExecutorService executor = null;
    /// 別スレッドからの受信
    private Future<String> pendingResponse = null;
    /// コマンド実行の返信を待つ別スレッドのクラス
    private ResponseReader responseReader = null;
    /// UsbBroadcastReceiver
    private BroadcastReceiver usbReceiver = null;
    /// UsbCdcListener
    private UsbCdcListener listener = null;
    /// オープン状態のインデックス
    private final int stateClosed = 0;
    /// 要求した状態
    private final int stateRequested = 1;

    static {
        // Seeds every control type with {false, false}, so open, close and the receiver can index
        // the arrays without null checks.
        ControlType[] controlTypes = ControlType.values();
        for (ControlType type : controlTypes) {
            stateMap.put(type, new Boolean[]{false, false});
        }
    }

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public UsbCdcDevice(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        // One receiver handles the permission reply as well as attach and detach. The permission
        // action must be the same string used for the Intent built in open, or the reply never
        // reaches this receiver.
        final IntentFilter filter = new IntentFilter(permissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Every broadcast refreshes usbDevice first. After a detach it becomes null if no
                // supported device remains, and on a permission reply it points at the current
                // device.
                findDevice();
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Broadcasts about an unsupported device, or with no device extra, are ignored.
                if (!isSupportedDevice(device)) {
                    return;
                }
                if (permissionAction.equals(action)) {
                    Log.d(logTag, "Usb permission check.");
                    if (usbDevice != null && usbManager.hasPermission(usbDevice)) {
                        if (!initUsbCdcDevice()) {
                            Log.e(logTag, "Failure initUsbCdcDevice.");
                            return;
                        }
                        // One grant covers the whole device, so every type that open left as
                        // requested is promoted to opened together.
                        for (Map.Entry<ControlType, Boolean[]> st : stateMap.entrySet()) {
                            if (st.getValue()[stateRequested]) {
                                st.getValue()[stateClosed] = true;
                                st.getValue()[stateRequested] = false;
                            }
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    Log.d(logTag, "Usb device attached.");
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    Log.d(logTag, "Usb device detached.");
                    // Closing each type clears all flags, so the last close releases the
                    // connection and endpoints.
                    ControlType[] controlTypes = ControlType.values();
                    for (ControlType type : controlTypes) {
                        close(type);
                    }
                }
            }
        };
        // The receiver stays registered until release runs from finalize.
        this.context.registerReceiver(usbReceiver, filter);
        findDevice();
        responseReader = new ResponseReader();
    }

    /**
     * エンドポイントからインターフェースを検索する
     *
     * @param endpoint UsbEndpoint
     * @return インターフェース
     */
    private UsbInterface findInterface(UsbEndpoint endpoint) {
        int interfaceCount = usbDevice.getInterfaceCount();
        for (int iIndex = 0; iIndex < interfaceCount; iIndex++) {
            UsbInterface usbInterface = usbDevice.getInterface(iIndex);
            int endPointCount = usbInterface.getEndpointCount();
            for (int eIndex = 0; eIndex < endPointCount; eIndex++) {
                UsbEndpoint targetEndPoint = usbInterface.getEndpoint(eIndex);
                // Endpoints are matched by address rather than by object identity. The first
                // interface holding that address is returned, or null if none does.
                if (targetEndPoint.getAddress() == endpoint.getAddress()) {
                    return usbInterface;
                }
            }
        }
        return null;
    }

    /**
     * デバイスがサポートされているか否か
     *
     * @param device UsbDevice
     * @return 結果
     */
    static boolean isSupportedDevice(UsbDevice device) {
        boolean result = false;
        if (device == null) {
            return result;
        }
        // A device is supported only when both its vendor and product IDs equal those of one
        // entry. A null device is never supported.
        for (DeviceProperty enumValue : DeviceProperty.values()) {
            if (enumValue.vendorId == device.getVendorId() && enumValue.productId == device.getProductId()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * USB接続用デバイスを初期化する
     *
     * @return 処理結果
     */
    private synchronized boolean initUsbCdcDevice() {
        if (usbDevice == null || usbManager == null) {
            Log.e(logTag, "Not found USB Device or Manager.");
            return false;
        }
        // Re-initialising discards the previous worker and connection, so a repeated open or
        // permission grant starts from fresh state.
        if (executor != null) {
            executor.shutdown();
        }
        if (connection != null) {
            connection.close();
        }
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            Log.e(logTag, "Could not connect UsbCdcDevice.");
            return false;
        }
        // Every interface is scanned, but only bulk endpoints are kept. If several exist in one
        // direction, the last one found wins.
        for (int iIndex = 0; iIndex < usbDevice.getInterfaceCount(); iIndex++) {
            UsbInterface usbInterface = usbDevice.getInterface(iIndex);
            for (int eIndex = 0; eIndex < usbInterface.getEndpointCount(); eIndex++) {
                UsbEndpoint usbEndPoint = usbInterface.getEndpoint(eIndex);
                int type = usbEndPoint.getType();
                switch (type) {
                    case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_BULK:
                        if (usbEndPoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            inEndpoint = usbEndPoint;
                        } else {
                            outEndpoint = usbEndPoint;
                        }
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_INT:
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_ISOC:
                        break;
                    default:
                        Log.e(logTag, "Unknown.....");
                        break;
                }

            }
        }
        // The rate stays -1 if no entry matches, which puts four 0xFF bytes in the rate field.
        // Every current entry gives 9600.
        int baudRate = defaultValue;
        if (usbDevice == null) {
            Log.e(logTag, "Not found USB Device.");
        } else {
            for (DeviceProperty enumValue : DeviceProperty.values()) {
                if (enumValue.vendorId == usbDevice.getVendorId() && enumValue.productId == usbDevice.getProductId()) {
                    baudRate = enumValue.baudRate;
                }
            }
        }
        // ボーレート(リトルエンディアン)、ストップビット、パリティ、データビット
        byte[] message = new byte[]{(byte) (baudRate & 0xFF),
                (byte) ((baudRate >> 8) & 0xFF),
                (byte) ((baudRate >> 16) & 0xFF),
                (byte) ((baudRate >> 24) & 0xFF),
                0,
                0,
                8
        };
        // Sends a class request to interface 0 carrying the 7-byte block, with a 5-second timeout.
        // For 9600 (0x2580) the rate bytes are 0x80, 0x25, 0, 0, followed by 0, 0 and 8.
        connection.controlTransfer(0x21, 0x22, 1, 0, message, 7, 5000);

        // A single thread keeps reply reads one at a time. sendCommand submits to it, and close
        // shuts it down.
        executor = Executors.newSingleThreadExecutor();

        return true;
    }

    /**
     * オープン状態か否か
     *
     * @param controlType 対象のコントロール
     * @return boolean
     */
    public static boolean isOpened(ControlType controlType) {
        // Matches by typeCode rather than by key identity and returns slot 0, the opened flag. A
        // type absent from the map reads as not opened.
        for (Map.Entry<ControlType, Boolean[]> st : stateMap.entrySet()) {
            if (st.getKey().typeCode == controlType.typeCode) {
                return st.getValue()[0];
            }
        }
        return false;
    }

    /**
     * リソースの解放
     */
    private void release() {
        // Closing every type drops the shared connection. The receiver is then unregistered and
        // its field cleared, so a second call skips the unregister.
        ControlType[] controlTypes = ControlType.values();
        for (ControlType type : controlTypes) {
            close(type);
        }
        if (usbReceiver != null) {
            context.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    /**
     * CDC通信にてコマンドを送信する
     *
     * @param command 送信するコマンド
     * @return 送信したコマンドの返信
     */
    public synchronized String sendCommand(String command) {
        String ret = null;
        // The device reads one command per line, so a newline is appended. The bare command is
        // kept separately as the echo marker.
        String commandLine = command + "\n";

        Log.d(logTag, "sendUsbCdcCommand():" + commandLine);
        // Null is returned for missing endpoints, a claim failure, a failed send, or a reply that
        // does not arrive in time.
        if (connection == null || outEndpoint == null || inEndpoint == null) {
            Log.e(logTag, "Not found UsbCdcEndpoint");
            return ret;
        }
        // The reader is queued before the write, so reading can begin as soon as the command goes
        // out.
        pendingResponse = executor.submit(responseReader);
        // getBytes uses the platform default charset.
        byte[] buffer = new byte[commandLine.getBytes().length];
        System.arraycopy(commandLine.getBytes(), 0, buffer, 0, buffer.length);

        UsbInterface usbInterface = findInterface(outEndpoint);
        // The interface is claimed with force=true on every command, which detaches any kernel
        // driver bound to it.
        if (usbInterface == null || !connection.claimInterface(usbInterface, true)) {
            Log.e(logTag, "Could not claim usbInterface.");
            return ret;
        }
        Log.d(logTag, "########### cdc start:" + command + " ############");
        // The reader compares received text against this command to tell whether the device's echo
        // is present.
        responseReader.responseMarker = command;

        // The read timeout is also used here as the send timeout in milliseconds.
        int sent = connection.bulkTransfer(outEndpoint, buffer, buffer.length, readTimeoutMs);
        if (sent < initialValue) {
            Log.e(logTag, "Failed to send command.(" + sent + ")");
        } else {
            try {
                // Waits up to 750 ms, the same as the reader's three 250 ms reads. On timeout or
                // error, ret stays null.
                ret = pendingResponse.get(commandTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        }
        try {
            // Every command, successful or not, ends with a 16 ms pause. Because the method is
            // synchronized, this spaces consecutive commands.
            Thread.sleep(pollIntervalMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(logTag, "########### cdc end:" + ret + " ############");
        return ret;
    }

    /**
     * 接続済みデバイスからの応答を別スレッドで受信する為のクラス
     * （非同期で実行）
     */
    private final class ResponseReader implements Callable<String> {
        /**
         * sendCommand sets this before each send. While it is empty, str.contains("") is always
         * true, so only the OK/NG tokens can trigger parsing.
         */
        private String responseMarker = "";

        @Override
        public String call() throws Exception {
            String ret = null;
            // The buffer is reused across retries; only the bytes read are appended to the
            // received text.
            byte[] buffer = new byte[256];
            StringBuilder received = new StringBuilder();
            if (connection == null || inEndpoint == null) {
                Log.e(logTag, "Not found UsbCdcDeviceConnection");
                return ret;
            }
            // Makes up to three reads of at most 256 bytes, each waiting 250 ms. A negative
            // result, from a timeout or error, just moves on to the next try.
            for (int i = initialValue; i < retryCount; i++) {
                int transfer = connection.bulkTransfer(inEndpoint, buffer, buffer.length, readTimeoutMs);
                if (transfer >= initialValue) {
                    received.append(new String(buffer, 0, transfer));
                    String str = received.toString();
                    String[] lines = null;
                    // Parsing starts once the accumulated text holds OK, NG 0 to NG 4, or no
                    // longer contains the marker.
                    if (str.contains("OK")
                        || str.contains("NG 0")
                        || str.contains("NG 1")
                        || str.contains("NG 2")
                        || str.contains("NG 3")
                        || str.contains("NG 4")
                        || !str.contains(responseMarker)) {
                        lines = str.split("\n");
                        // At least two lines are needed. The reply is taken from the text just
                        // after the first newline, bounded by the lengths of the first two lines.
                        // With a single line, the loop keeps reading.
                        if (1 < lines.length) {
                            ret = str.substring(lines[0].length() + 1, lines[0].length() + lines[1].length());
                            Log.d(logTag, i + ":ret=" + ret);
                            break;
                        }
                    }
                }
                // Logged only when the last try ends without a parsed reply, since a successful
                // parse breaks out first.
                if (retryCount - 1 <= i) {
                    Log.w(logTag, "bulkTransfer is timeout...");
                }
            }
            return ret;
        }
    }


    /**
     * 接続済みデバイスの再検索
     */
    public final void findDevice() {
        UsbDevice foundDevice = null;
        HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        // Entries are tried in declaration order, each over the whole device list, so BT-35E is
        // preferred when both models are attached. With no match, usbDevice becomes null.
        for (DeviceProperty enumValue : DeviceProperty.values()) {
            while (foundDevice == null && deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                if (enumValue.vendorId == device.getVendorId() && enumValue.productId == device.getProductId()) {
                    foundDevice = device;
                }
            }
            if (foundDevice != null) {
                break;
            }
            // A fresh iterator lets the next entry scan the full list again.
            deviceIterator = deviceList.values().iterator();
        }
        usbDevice = foundDevice;
    }

    /**
     * 外部からの開放
     *
     * @param controlType 対象のコントロール
     * @throws IOException IOException
     */
    public final void open(ControlType controlType) throws IOException {
        Log.d(logTag, "openUsbCdcDevice()");
        Context context = this.context;
        // On API 31 and later a PendingIntent must declare its mutability. FLAG_MUTABLE lets the
        // system add the device and grant extras to the permission reply.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(permissionAction),
                Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        // Opening a type that is already opened throws. A type that is only requested may be
        // opened again.
        if (stateMap.get(controlType)[stateClosed]) {
            Log.w(logTag, "Already opened. " + controlType.label);
            throw new IOException();
        }
        findDevice();
        UsbDevice targetDevice = this.usbDevice;
        if (targetDevice == null) {
            Log.w(logTag, "Moverio not found.");
            throw new IOException();
        }

        // If permission is already held, the connection is set up at once and the type is marked
        // opened. Otherwise the type is marked requested and the receiver completes the open.
        if (this.usbManager.hasPermission(targetDevice)) {
            if (!initUsbCdcDevice()) {
                throw new IOException();
            }
            stateMap.put(controlType, new Boolean[]{true, false});
        } else {
            this.usbManager.requestPermission(this.usbDevice, pendingIntent);
            stateMap.put(controlType, new Boolean[]{false, true});
        }
    }

    /**
     * CDC通信の開放
     *
     * @param controlType 対象のコントロール
     */
    public final synchronized void close(ControlType controlType) {
        Log.d(logTag, "closeUsbCdcDevice()");
        // This type is reset first, so the loop below only sees whether other types still use the
        // connection.
        stateMap.put(controlType, new Boolean[]{false, false});

        // The connection is shared, so it stays up while any type remains opened.
        for (Map.Entry<ControlType, Boolean[]> st : stateMap.entrySet()) {
            if (st.getValue()[0]) {
                Log.d(logTag, "It ended normally. However UsbCdcControl is still in use.");
                return;
            }
        }
        //Executorの終了
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        executor = null;
        pendingResponse = null;
        inEndpoint = null;
        outEndpoint = null;
        // With usbDevice cleared, a later open must look the device up again, which open does
        // through findDevice.
        usbDevice = null;
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        // release runs in the finally block, so it happens even if the superclass finalizer
        // throws. When it runs depends on garbage collection.
        try {
            super.finalize();
        } finally {
            release();
        }
    }

    /**
     * USB-CDCデバイスのVID-PID
     */
    public enum DeviceProperty {
        USB_CDC_PROPERTY_BT35E(0, 0x0483, 0x5750, "BT-35E"),
        USB_CDC_PROPERTY_BT30C(1, 0x04B8, 0x0C0C, "Moverio BT-30C HID-CDC");

        private int index;
        public int vendorId;
        public int productId;
        public String displayName;
        int baudRate;

        DeviceProperty(int index, int vendorId, int productId, String displayName) {
            this.index = index;
            this.vendorId = vendorId;
            this.productId = productId;
            this.displayName = displayName;
            // Every entry uses 9600, the rate that initUsbCdcDevice writes into the line coding.
            baudRate = 9600;
        }
    }

    /**
     * ControlType
     */
    public enum ControlType {
        /**
         * ディスプレイ制御
         */
        USB_CDC_CONTROL_TYPE_DISPLAY(1, "display"),
        /**
         * オーディオ制御
         */
        USB_CDC_CONTROL_TYPE_AUDIO(0, "audio");

        /**
         * isOpened compares on typeCode. The label appears only in the already-opened log message.
         */
        int typeCode;
        String label;

        ControlType(int typeCode, String label) {
            this.typeCode = typeCode;
            this.label = label;
        }
    }
}
