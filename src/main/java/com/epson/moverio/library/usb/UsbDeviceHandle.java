/*
 * Wraps one Android UsbDevice. The constructor scans its interfaces and creates an audio or video
 * stream object for each matching one. open obtains a connection, hands its file descriptor to the
 * native layer and opens every stream, while close resets the streams and releases the native
 * handle. The manager is shared state: a successfully opened handle adds itself to the manager's
 * openDevices list, and close removes it. Handles compare equal by device name, which lets the
 * manager match its stored handles against the system's current device list.
 */
package com.epson.moverio.library.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import java.util.ArrayList;

/**
 *    USBデバイスのハンドルクラス
 *
 *
 */

public final class UsbDeviceHandle
{
    /**
     * True when assertions are disabled for this class; cleanup errors in open are logged only
     * when assertions are enabled.
     */
    private static final boolean assertionsDisabled = !UsbDeviceHandle.class.desiredAssertionStatus();

    /**
     * ＵＳＢデバイス
     */
    public UsbDevice device;

    private                     UsbDeviceConnection    connection;
    /**
     * デバイスが保持するインターフェース一覧
     */
    public                      AbstractStream.StreamList   interfaces;
    UsbDeviceManager manager;

    /**
     * ネイティブハンドル
     */
    long                        handle;

    // コンストラクタ
    UsbDeviceHandle(UsbDeviceManager deviceManager, UsbDevice usbDevice)
    {
        interfaces = new AbstractStream.StreamList();
        manager = deviceManager;
        device = usbDevice;
        int prevInterface = -1;
        // When the system reports no interfaces for a device with a nonzero class on API 21 or
        // later, one video stream with placeholder id -1 is created. open later replaces that id
        // with one read from the native layer.
        if(device.getInterfaceCount() == 0 && Build.VERSION.SDK_INT >= 21 && 0 != device.getDeviceClass())
        {
            interfaces.add(new VideoStream(this, -1));
        }
        else
        {
            for(int i = 0; i < device.getInterfaceCount(); ++i)
            {
                UsbInterface usbInterface = device.getInterface(i);
                int interfaceId = usbInterface.getId();
                // Consecutive interface entries that share an id, as alternate settings do, are
                // processed once. prevInterface holds only the last id, so only adjacent repeats
                // are skipped.
                if(interfaceId != prevInterface)
                {
                    switch(usbInterface.getInterfaceClass())
                    {
                        case android.hardware.usb.UsbConstants.USB_CLASS_AUDIO:
                            // A stream is added only when the manager reports the type as not
                            // enabled and the subclass is 1; other interface classes are ignored.
                            if(!manager.isTypeEnabled(StreamType.AUDIO) && 1 == usbInterface.getInterfaceSubclass())
                            {
                                interfaces.add(new AudioStream(this, interfaceId));
                            }
                            break;
                        case android.hardware.usb.UsbConstants.USB_CLASS_VIDEO:
                            if(!manager.isTypeEnabled(StreamType.VIDEO) && 1 == usbInterface.getInterfaceSubclass())
                            {
                                interfaces.add(new VideoStream(this, interfaceId));
                            }
                            break;
                    }
                }
                prevInterface = interfaceId;
            }
        }
    }

    final void open() throws UsbException
    {
        // openDevice returns null on failure, for example without permission, and that case
        // becomes FAILED_OPEN_DEVICE.
        connection = manager.usbManager.openDevice(device);
        if(connection == null)
        {
            throw new UsbException(ErrorCode.FAILED_OPEN_DEVICE);
        }
        try
        {
            long[] result = new long[1];
            UsbJNI.openDevices(result, connection.getFileDescriptor());
            handle = result[0];
            int[] avSwitch;
            if (Build.VERSION.SDK_INT >= 21) {
                // Resolves the placeholder id set by the constructor before any stream claims its
                // interface.
                if(interfaces.size() == 1 && interfaces.get(0).interfaceId == -1)
                {
                    avSwitch = new int[1];
                    UsbJNI.readIntArray(handle, avSwitch);
                    interfaces.get(0).interfaceId = avSwitch[0];
                }
            }
            // Each stream must be opened before readDescriptors, because decoding reads through
            // the native handle that open stores.
            for(AbstractStream aStream : interfaces)
            {
                aStream.open();
                aStream.readDescriptors();
            }
            // コントローラー側に登録
            manager.openDevices.add(this);
            manager.opened = true;
        }
        catch(Throwable ex)
        {
            // Undoes whatever succeeded: the connection, each stream's native handle (release
            // skips zero handles) and the device handle. The original Throwable is rethrown
            // afterwards.
            try
            {
                connection.close();
                connection = null;
                for(AbstractStream stream : interfaces)
                {
                    stream.release();
                }
                if(handle != 0)
                {
                    UsbJNI.releaseHandle(handle);
                    handle = 0;
                }
            }
            catch (Exception unused)
            {
                // A failure during cleanup is logged only when assertions are enabled and never
                // replaces the original error.
                if(!assertionsDisabled)
                {
                    CodecUtils.logError("error", unused);
                }
            }
            throw ex;
        }
    }

    final void close()
    {
        // Returns at once when the handle was never opened or is already closed, so a second close
        // does nothing.
        if(connection == null)
        {
            return;
        }
        for(AbstractStream aStream : interfaces)
        {
            // Each reset also releases that stream's native handle, and all of this happens before
            // the device handle itself is released.
            aStream.resetStream();
        }
        // Because the handle removes itself here, UsbDeviceManager.release iterates over a copy of
        // openDevices.
        manager.openDevices.remove(this);
        connection.close();
        connection = null;
        if(handle != 0)
        {
            UsbJNI.releaseHandle(handle);
            handle = 0;
        }
    }

    final boolean hasPermission()
    {
        return manager.usbManager.hasPermission(device);
    }

    @Override
    public final boolean equals(Object other)
    {
        // Equality and hashCode both use only the device name, keeping them consistent for list
        // and set lookups.
        return this.device.getDeviceName().equals(((UsbDeviceHandle) other).device.getDeviceName());
    }

    @Override
    public final int hashCode()
    {
        return this.device.getDeviceName().hashCode();
    }

    /**
     * DeviceList
     */
    public static final class DeviceList extends ArrayList<UsbDeviceHandle>
    {
        /**
         * リストの作成
         * @param capacity
         */
        public DeviceList(int capacity)
        {
            super(capacity);
        }
    }
}
