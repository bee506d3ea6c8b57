/*
 * Locates a supported USB HID device by vendor and product ID, opens it through UsbManager and
 * claims the interface that owns its interrupt IN endpoint. The constructor registers a broadcast
 * receiver for a custom action plus attach and detach events, then runs findDevice so device is
 * set early. connect() works on the device field, so it depends on findDevice having run. When the
 * custom action names a matching device, the receiver connects; on a matching detach it
 * disconnects and notifies listener; every broadcast ends with a fresh findDevice scan, and
 * finalize disconnects and unregisters the receiver.
 */
package com.epson.moverio.hardware.usb;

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
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public final class UsbHidDevice {
	public final String tag = getClass().getSimpleName();
	public final String logTag = tag;

	public Context context = null;
	public UsbManager usbManager = null;
	/**
	 * Set only by findDevice and cleared by disconnect; connect and getProductEndpoints read it.
	 */
	public UsbDevice device = null;
	/**
	 * connect closes any previous connection before opening a new one, and each failure after
	 * opening closes and nulls it.
	 */
	public UsbDeviceConnection connection = null;
	/**
	 * Set by connect from the scanned HID interface and cleared by disconnect.
	 */
	public UsbEndpoint interruptEndpoint = null;

	/**
	 * Supported devices, keyed by the vendor and product IDs that findDevice, getProductEndpoints
	 * and the receiver match against; productName only selects the endpoint list.
	 */
	protected enum UsbHidProperty {
		USB_HID_PROPERTY_BT35E(0, 0x0483, 0x5750, "BT-35E"),
		USB_HID_PROPERTY_BT30C(1, 0x04b8, 0x0C0C, "Moverio BT-30C HID-CDC");

		@SuppressWarnings("unused")
		private int index;
		int vendorId;
		int productId;
		private String productName;
		/**
		 * Chosen by product name in the constructor; the two known lists differ only in whether 5
		 * is included, and any other name falls back to the list that includes 5.
		 */
		int[] endpoints;
		
		private UsbHidProperty(int index, int vendorId, int productId, String productName) {
			this.index = index;
			this.vendorId = vendorId;
			this.productId = productId;
			this.productName = productName;
			
			if(this.productName.equals("BT-35E")){
				this.endpoints = new int[]{ 1, 2, 4, 5, 9, 10, 11};
			}else if(this.productName.equals("Moverio BT-30C HID-CDC")){
				this.endpoints =  new int[]{ 1, 2, 4, 9, 10, 11};
			}else{	// default
				this.endpoints = new int[]{ 1, 2, 4, 5, 9, 10, 11};
			}
		}
	}
	
	/**
	 * Broadcast action that triggers connect() for a matching device; it is also the filter's base
	 * action.
	 */
	private final String permissionAction = "com.android.example.USB_PERMISSION";
	private final int permissionRequestCode = 1000;
	private final int noneValue = 0;
	private final int invalidId = -1;
	
	private BroadcastReceiver receiver = null;
	/**
	 * Notified only when a matching device detaches, after disconnect has run.
	 */
	public UsbCdcListener listener = null;
	
	public UsbHidDevice(Context context) {
		this.context = context;
		
		usbManager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
		
		IntentFilter filter = new IntentFilter(permissionAction);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		receiver = new BroadcastReceiver() {
			public void onReceive(android.content.Context context, android.content.Intent intent) {
				String action = intent.getAction();
				// The intent's device decides whether the event concerns a supported product; a
				// missing device or unmatched IDs skip all three action branches but still rescan
				// below.
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				
				boolean isAttachedFlag = false;
				if(null != device){
					for(UsbHidProperty hidInfo : UsbHidProperty.values()){
						if((hidInfo.vendorId == device.getVendorId()) && (hidInfo.productId == device.getProductId())){
							isAttachedFlag = true;
							break;
						}
					}
				}else{
					isAttachedFlag = false;
				}
				
				if(isAttachedFlag){
					if (permissionAction.equals(action)) {
						try {
							// Failures from connect, including the IllegalArgumentException for a
							// missing HID interface or interrupt endpoint, are printed and
							// swallowed so the receiver keeps running.
							connect();
						} catch (IOException | IllegalArgumentException e) {
							e.printStackTrace();
						}
					} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
						Log.d(tag, "Usb device attached.");
					} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
						Log.d(tag, "Usb device detached.");
						disconnect();
						if (listener != null) {
							listener.notifyChanged();
						}
					}
				}
				// Rescanning after every event keeps device in step with what is attached; after a
				// detach it ends null unless another supported device is still present.
				findDevice();
			}
		};
		// Registered here and unregistered only through releaseReceiver, which finalize calls.
		context.registerReceiver(receiver, filter);
		
		findDevice();
	}
	
	/**
	 * Disconnects before unregistering; nulling receiver makes a repeat call skip
	 * unregisterReceiver, which throws for a receiver that is no longer registered.
	 */
	private void releaseReceiver() {
		disconnect();
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	/**
	 * Also clears device, so connect returns false until findDevice runs again.
	 */
	public final void disconnect() {
		interruptEndpoint = null;
		device = null;

		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
	
	/**
	 * Returns the endpoint list of the property whose IDs match the current device, or null when
	 * no device is set or none match.
	 */
	public final int[] getProductEndpoints(){
		int[] endpoints = null;
		
		if(null == device){
			Log.e(tag, "Not found USB Device.");
		}else{
			for(UsbHidProperty hidInfo : UsbHidProperty.values()){
				if ((hidInfo.vendorId == device.getVendorId()) && (hidInfo.productId == device.getProductId())) {
					endpoints = hidInfo.endpoints;
				}
			}
		}
		
		return endpoints;
	}

	/**
	 * Returns false without throwing when there is no device, no manager, or openDevice yields
	 * null; throws when the opened device lacks a usable HID interrupt IN endpoint or its
	 * interface cannot be claimed.
	 */
	public final boolean connect() throws IOException {
		UsbInterface iface = null;
		if((device != null) && (usbManager != null)){
			// The old handle is closed before the field is overwritten on the next line, so it is
			// not left open.
			if (connection != null) {
				connection.close();
			}
			connection = usbManager.openDevice(device);
			if(null != connection){
		        // Only the first HID-class interface is scanned, because of the break after its
		        // loop. If it has several interrupt IN endpoints, the last one wins.
		        for (int i = 0; i < device.getInterfaceCount(); i++) {
		            iface = device.getInterface(i);

		            // ignore non-HID interfaces
		            if (UsbConstants.USB_CLASS_HID != iface.getInterfaceClass()) {
		                continue;
		            }

		            int ifaceCount = iface.getEndpointCount();
		            for (int e = 0; e < ifaceCount; e++) {
		                UsbEndpoint endpoint = iface.getEndpoint(e);
		                final int type = endpoint.getType();
		                switch (type) {
		                case UsbConstants.USB_ENDPOINT_XFER_BULK:
		                    break;
		                case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
		                    break;
		                case UsbConstants.USB_ENDPOINT_XFER_INT:
		                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
		                        interruptEndpoint = endpoint;
		                    }
		                    break;
		                case UsbConstants.USB_ENDPOINT_XFER_ISOC:
		                    break;
		                default:
		                	Log.e(tag, "Unknown.....");
		                }
		            }
		            break;
		        }

		        // the first interface that owns the interrupt endpoint
		        UsbInterface hid_iface = null;
		        for (int i = 0; i < device.getInterfaceCount(); i++) {
		            final UsbInterface current_iface = device.getInterface(i);
		            for (int e = 0; e < current_iface.getEndpointCount(); e++) {
		                UsbEndpoint current_endpoint = current_iface.getEndpoint(e);
		                // The endpoint's address identifies which interface has to be claimed.
		                if (interruptEndpoint != null && current_endpoint.getAddress() == interruptEndpoint.getAddress()) {
		                    hid_iface = current_iface;
		                    break;
		                }
		            }
		            if (hid_iface != null) {
		                break;
		            }
		        }

		        // Both checks close and null the connection before throwing, so a failed lookup
		        // leaves no open handle.
		        if (hid_iface == null && interruptEndpoint != null) {
		            connection.close();
		            connection = null;
		            throw new IllegalArgumentException("Device has no HID interface");
		        }

		        if (interruptEndpoint == null) {
		            connection.close();
		            connection = null;
		            throw new IllegalArgumentException("Device has no INTERRUPT IN endpoint " +
		                    "(type USB_ENDPOINT_XFER_INT, direction USB_DIR_IN");
		        }
		        
		        // Passing true as force makes Android detach any kernel driver bound to the
		        // interface before claiming it.
		        if (!connection.claimInterface(hid_iface, true)) {
		            connection.close();
		            connection = null;
		            throw new IOException("Failed to claim HID interface");
		        }
		        
		        return true;
			}else{
				Log.e(tag, "Could not connect UsbHidDevice.");
				return false;
			}
		}else{
			Log.e(tag, "Not found USB Device or Manager.");
			return false;
		}
	}
	
	/**
	 * Picks a device in enum order: every attached device is checked against the first property
	 * before the second is tried, so with both products attached the first constant's device wins;
	 * device is reset first, so it ends null when nothing matches.
	 */
	public final void findDevice() {
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		device = null;

		UsbDevice tmpDevice;
		UsbHidProperty[] ref = UsbHidProperty.values();
		for(UsbHidProperty prop : ref){
			while (deviceIterator.hasNext()) {
				tmpDevice = deviceIterator.next();
				if((prop.vendorId == tmpDevice.getVendorId())
				&&(prop.productId == tmpDevice.getProductId())){
					device = tmpDevice;
					break;
				}
			}
			
			if(null != device){
				break;
			}else{
				// Each pass exhausts the iterator, so a fresh one is taken before the next
				// property is checked.
				deviceIterator = deviceList.values().iterator();
			}
		}
	}
    
    HidState hidState = null;

	/**
	 * Calls releaseReceiver in finally so the receiver is unregistered and the connection closed
	 * even if the superclass finalizer throws; it runs only when the garbage collector finalizes
	 * the object, so its timing is not fixed.
	 */
	@Override
	protected final void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			releaseReceiver();
		}
	}
}
