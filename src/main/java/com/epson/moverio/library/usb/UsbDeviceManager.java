/*
 * Tracks the USB devices the system reports and opens one chosen by a caller-supplied selector.
 * openDevice refreshes the device list, asks the DeviceSelector for a handle, obtains user
 * permission through a broadcast if needed and opens the handle under permissionLock; on success
 * the handle adds itself to openDevices. release closes every open handle under the same lock and
 * calls UsbJNI.initialize if anything was opened. UsbDeviceHandle consults the enabled stream
 * types while building its stream list, so a type enabled later does not change handles already
 * built.
 */
package com.epson.moverio.library.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * デバイスマネージャー
 *
 */
public final class UsbDeviceManager
{
    /**
     * デバイス選定オブジェクト
     */
    public interface DeviceSelector
    {
        /**
         * デバイスを選定します。
         *
         * @param devices DeviceList
         * @return UsbDeviceHandle
         */
        public UsbDeviceHandle select(UsbDeviceHandle.DeviceList devices);
    }

    /**
     * サポートしているタイプ群
     */
    private                     HashSet<StreamType>         supportedTypes;

    /**
     * UsbDeviceManager
     */
    public static UsbDeviceManager instance;

    /**
     * コンテキスト
     */
    public                      Context context;

    /**
     * USB管理ユーティリティ
     */
    UsbManager                  usbManager;

    /**
     * デバイスのオープン・解放用ロックオブジェクト
     */
    private Object              permissionLock;

    /**
     * デバイスリストを保持します。
     */
    private                     UsbDeviceHandle.DeviceList  devices;

    /**
     * オープンしているデバイスを保持します。
     */
    UsbDeviceHandle.DeviceList  openDevices;

    /**
     * 許可モニター
     */
    Object                      permissionMonitor;

    /**
     * 許可状態
     */
    boolean                     permissionGranted = false;

    /**
     * オープンしていますか
     */
    boolean                     opened = false;

    private UsbConstants        usbConstants;

    /**
     * コンストラクター
     *
     * @param appContext Context
     * @param manager UsbManager
     */
    public              UsbDeviceManager(Context appContext, UsbManager manager)
    {
        supportedTypes = new HashSet<>();
        permissionLock = new Object();
        devices = new UsbDeviceHandle.DeviceList(2);

        openDevices = new UsbDeviceHandle.DeviceList(2);
        permissionMonitor = new Object();
        context = appContext;
        usbManager = manager;

        usbConstants = new UsbConstants();
        if(CodecUtils.isNativeSupported())
        {
            // AUDIO is enabled before enumeration so that the handles built now see it.
            enableType(StreamType.AUDIO);
        }
        // The returned list is not stored, so devices stays the empty list created above until
        // openDevice calls refreshDevices.
        enumerateDevices();
    }

    /**
     * 列挙可能なデバイスをリストします。
     *
     * @return UsbDeviceHandle.DeviceList
     */
    private UsbDeviceHandle.DeviceList enumerateDevices()
    {
        // 一時デバイズリスト
        UsbDeviceHandle.DeviceList deviceList = new UsbDeviceHandle.DeviceList(3);
        ArrayList<UsbDeviceHandle> openableDevices = new ArrayList<>(3);
        // USBListを取得します。
        HashMap<String, UsbDevice> usbList = usbManager.getDeviceList();

        // devices配下にあるデバイスを、openableDevicesに追加し、usbListから削除する
        Iterator<String> iterator = usbList.keySet().iterator();
        // Removes from usbList every device that already has a handle and collects those handles.
        // The final loop therefore creates handles only for newly attached devices.
        while(iterator.hasNext())
        {
            String key = iterator.next();
            for(UsbDeviceHandle currentDevice : devices)
            {
                if(currentDevice.device.getDeviceName().equals(key))
                {
                    iterator.remove();
                    openableDevices.add(currentDevice);
                    break;
                }
            }
        }

        // openableDevicesに含まれない、devices配下のデバイス情報をクローズ
        Iterator<UsbDeviceHandle> deviceIterator = devices.iterator();
        while(deviceIterator.hasNext())
        {
            UsbDeviceHandle deviceHandle = deviceIterator.next();
            // contains relies on UsbDeviceHandle.equals, which compares device names. A known
            // handle whose device is gone is closed, and close does nothing if that handle was
            // never opened.
            if (openableDevices.contains(deviceHandle))
            {
                deviceList.add(deviceHandle);
            }
            else
            {
                deviceHandle.close();
            }
        }

        // 新しく接続されたデバイズを取得
        for(UsbDevice usbDevice : usbList.values())
        {
            // Example: with known handles for A and B and a system list of A and C, A is reused, B
            // is closed and a new handle is built for C, giving [A, C].
            deviceList.add(new UsbDeviceHandle(this, usbDevice));
        }
        return deviceList;
    }

    /**
     * リソースをリフレッシュします。
     *
     * @return UsbDeviceHandle.DeviceList
     */
    private UsbDeviceHandle.DeviceList refreshDevices()
    {
        // Replaces the stored list, so handles dropped by enumerateDevices are forgotten after
        // being closed.
        devices = enumerateDevices();
        return devices;
    }

    /**
     * デバイス選定デリゲートを使ってデバイスを開きます。
     *
     * @param context ContextWrapper
     * @param selector DeviceSelector
     * @return UsbDeviceHandle
     * @throws UsbException
     */
    public final UsbDeviceHandle openDevice(ContextWrapper context, DeviceSelector selector) throws UsbException
    {
        //　デバイスの更新
        UsbDeviceHandle.DeviceList deviceList = refreshDevices();

        // 一個もデバイスが見つからなかった場合
        if (deviceList.isEmpty())
        {
            throw new UsbException(ErrorCode.NO_DEVICE_FOUND);
        }

        // deviceList配下でアクティブな、ひとつのデバイスを取得し、deviceに代入
        final UsbDeviceHandle device = selector.select(deviceList);

        // デバイス取得できなかった場合
        if (device == null)
        {
            // With no selection, a native layer that is not ready reports its own error message,
            // which yields a USER_SPECIFIC exception; otherwise the result is NO_DEVICE_SELECTED.
            if (!UsbJNI.isReady())
            {
                throw new UsbException(UsbJNI.errorMessage);
            }
            throw new UsbException(ErrorCode.NO_DEVICE_SELECTED);
        }

        // デバイスのパーミッション要求
        if(!device.hasPermission())
        {
            int pollCount = 0;
            permissionGranted = false;
            BroadcastReceiver br = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // The flag is set for any broadcast with the permission action, whether
                    // permission was granted or denied; the hasPermission checks below decide the
                    // outcome.
                    if(!"infinitegra.usb.USB_PERMISSION".equals(intent.getAction()))
                    {
                        return;
                    }
                    synchronized(permissionMonitor)
                    {
                        permissionGranted = true;
                        permissionMonitor.notify();
                    }
                }
            };
            // The receiver is registered on the caller's context and unregistered on the interrupt
            // path and in the finally block below.
            context.registerReceiver(br, new IntentFilter("infinitegra.usb.USB_PERMISSION"));

            // The PendingIntent is built from this.context, the manager's stored context, not from
            // the context parameter.
            PendingIntent pi = PendingIntent.getBroadcast(
                this.context, 0, new Intent("infinitegra.usb.USB_PERMISSION"), 0);

            device.manager.usbManager.requestPermission(device.device, pi);
            // Waits without a timeout until the receiver sets permissionGranted. The loop covers
            // spurious wakeups, and because the flag stays set, a notify sent before wait begins
            // is not lost.
            synchronized(permissionMonitor)
            {
                while (!permissionGranted)
                {
                    try
                    {
                        permissionMonitor.wait();
                    }
                    catch(InterruptedException e)
                    {
                        // An interrupt while waiting unregisters the receiver and reports
                        // INTERRUPTED.
                        context.unregisterReceiver(br);
                        throw new UsbException(ErrorCode.INTERRUPTED);
                    }
                }
            }
            try
            {
                // The permission state may lag the broadcast, so it is polled up to 20 times at
                // 100 ms, about 2 seconds in all.
                while(pollCount < 20 && !device.hasPermission())
                {
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch(InterruptedException e)
                    {
                        throw new UsbException(ErrorCode.INTERRUPTED);
                    }
                    ++pollCount;
                }
            }
            finally
            {
                context.unregisterReceiver(br);
            }
            if(!device.hasPermission())
            {
                // Permission still missing, as after a denial, is reported as FAILED_OPEN_DEVICE.
                throw new UsbException(ErrorCode.FAILED_OPEN_DEVICE);
            }
        }
        // Opening holds permissionLock, the same lock that release takes, so on one manager
        // opening and releasing cannot interleave.
        synchronized (permissionLock)
        {
            device.open();
        }
        return device;
    }

    /**
     * USBマネージャーのリソースを破棄します。
     */
    public final void release()
    {
        synchronized (permissionLock)
        {
            // オープンしているデバイスをクローズ
            if (!openDevices.isEmpty())
            {
                // Copied first because UsbDeviceHandle.close removes the handle from openDevices,
                // which would break iteration over the live list.
                ArrayList<UsbDeviceHandle> deviceList = new ArrayList<>(openDevices.size());
                deviceList.addAll(openDevices);

                for (UsbDeviceHandle device : deviceList)
                {
                    device.close();
                }
            }

            // opened is set by UsbDeviceHandle.open, so the native layer is reinitialized only if
            // some device was opened since the last release.
            if (opened)
            {
                opened = false;
                UsbJNI.initialize();
            }
        }
        // Clears the shared instance outside the lock, even when nothing was open.
        UsbDeviceManager.instance = null;
    }

    /**
     * ストリームタイプを有効にします。
     *
     * @param type StreamType
     */
    public final void enableType(StreamType type)
    {
        // Adding a type that is already enabled has no effect, and existing handles keep the
        // stream list built when they were created.
        supportedTypes.add(type);
    }

    /**
     * ストリームタイプが有効かどうかを調べます。
     *
     * @param type StreamType
     * @return boolean
     */
    public final boolean isTypeEnabled(StreamType type)
    {
        return supportedTypes.contains(type);
    }

    /**
     * ガベージコレクタによるJavaリソースの解放
     */
    @Override
    protected final void finalize()
    {
        // Runs release when the collector finalizes the manager, closing any handles still open.
        release();
    }
}
