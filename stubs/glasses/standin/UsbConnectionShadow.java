// Stand-in for the glasses' side of Android's USB host connection (android.hardware.usb.UsbDeviceConnection), which has
// no device behind it here: the transfers that the SDK's UsbCdcDevice and UsbHidDevice make on the glasses' controller,
// answered from the stand-in glasses' state (Glasses.Controller). A Robolectric shadow, registered in
// src/test/resources/robolectric.properties; it replaces Robolectric's own, which only loops bulk data back.
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class UsbConnectionShadow {
    @RealObject
    private UsbDeviceConnection connection;

    private boolean controller() {
        UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
        return Glasses.attached() && device != null && Glasses.CONTROLLER.equals(device.getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return controller();
    }

    /** The CDC port's line settings: taken as they come. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controller() ? length : -1;
    }

    /** The CDC port takes a command and gives its reply; the HID port gives sensor reports. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (!controller()) return -1;
        switch (endpoint.getAddress()) {
            case Glasses.Controller.CDC_OUT:
                Glasses.controller.command(buffer, length);
                return length;
            case Glasses.Controller.CDC_IN:
                return Glasses.controller.reply(buffer, timeout);
            case Glasses.Controller.HID_IN:
                return Glasses.controller.sensorReport(buffer, timeout);
            default:
                return -1;
        }
    }
}
