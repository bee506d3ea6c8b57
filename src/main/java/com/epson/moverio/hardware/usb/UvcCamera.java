/*
 * Wraps a USB video-class camera for an Android app. A broadcast receiver follows USB permission,
 * attach and detach events and finds a device whose vendor and product IDs match a SupportedDevice
 * entry. openUvcDevice then opens a session whose stream object, uvcDevice, carries every later
 * camera call. startCapture starts optional audio and a frame stream whose callback feeds
 * dataCallback and, while previewing is set, draws to previewHolder; takePicture and startRecord
 * work only on that running stream. Teardown always runs stopRecord, stopPreview, stopCapture in
 * that order, whether from closeUvcDevice, a detach or a stream failure.
 */
package com.epson.moverio.hardware.usb;

import android.Manifest.permission;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.epson.moverio.hardware.camera.CaptureDataCallback;
import com.epson.moverio.hardware.camera.CaptureStateCallback;
import com.epson.moverio.library.AudioCapture;
import com.epson.moverio.library.CameraConnector;
import com.epson.moverio.library.DeviceManager;
import com.epson.moverio.library.ErrorCode;
import com.epson.moverio.library.LibraryException;
import com.epson.moverio.library.UvcCameraControls;
import com.epson.moverio.library.VideoSession;
import com.epson.moverio.library.usb.UsbJNI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class UvcCamera {
	public final String tag = getClass().getSimpleName();
	public final String logTag = tag;
	/**
	 * The receiver treats a broadcast carrying this action as the answer to a USB permission
	 * request and opens the device if permission was granted.
	 */
	private final String usbPermissionAction = "com.android.example.USB_PERMISSION";

	private String[] recordPermissions = { permission.WRITE_EXTERNAL_STORAGE,
			permission.RECORD_AUDIO, permission.MODIFY_AUDIO_SETTINGS };

	/**
	 * startCapture checks these and, if any is missing, requests them with request code 0x1031
	 * instead of starting.
	 */
	private String[] capturePermissions = { permission.WRITE_EXTERNAL_STORAGE,
			permission.RECORD_AUDIO };

	public String[] cameraPermissions = { permission.CAMERA };

	private final int initialIntValue = 0;
	private final int invalidIndex = -1;

	/**
	 * Holds {width, height, fps}. It is cloned into previewSize, so the setters never change the
	 * defaults that initUvcProperties restores.
	 */
	private final int[] defaultPreviewSize = { 640, 480, 30 };
	/**
	 * Each constant lists frame modes as {width, height, fps} and pixel-format names. findDevice
	 * and the USB receiver match devices only by vendorId and productId.
	 */
	public enum SupportedDevice {
		UVC_PROPERTY_BT35E("BT-35E", new ArrayList<int[]>(Arrays.asList(
																new int[]{640, 480, 60},
																new int[]{640, 480, 30},
																new int[]{640, 480, 15},
																new int[]{1280, 720, 60},
																new int[]{1280, 720, 30},
																new int[]{1280, 720, 15},
																new int[]{1920, 1080, 30},
																new int[]{1920, 1080, 15},
																new int[]{2592, 1944, 15} )),
																new ArrayList<String>(Arrays.asList("rgb565" )) );

		private SupportedDevice(String modelName, List<int[]> frameSizes, List<String> pixelFormats) {
			this.modelName = modelName;
			this.frameSizes = frameSizes;
			this.pixelFormats = pixelFormats;
		}
		private String modelName;
		private int flags = 0;
		public List<int[]> frameSizes;
		public List<String> pixelFormats;
		/**
		 * These are per-instance fields, so every constant carries the same pair unless code
		 * changes them at runtime.
		 */
		public int vendorId = 7119;
		public int productId = 11436;
	}

	public Context context = null;
	public UsbManager usbManager = null;
	public UsbDevice usbDevice = null;
	private BroadcastReceiver usbReceiver = null;
	public UsbCdcListener captureConfig = null;
	public CaptureStateCallback stateCallback = null;
	public CaptureDataCallback dataCallback = null;
	public SurfaceHolder previewHolder = null;
	private final int zeroValue = 0;
	private final int sampleRate = 44100;
	/**
	 * Selects the boolean passed to startStreaming and startCapture and how frames are decoded:
	 * "rgb565" means true and RGB_565 bitmaps, anything else means false and raw bytes.
	 */
	public String pixelFormat = "rgb565";
	public boolean previewing = false;
	/**
	 * Set by startCapture; null when audio could not start. startRecord attaches it only when
	 * usbAudio.ready is true.
	 */
	private AudioCapture camcorder = null;
	/**
	 * Non-null means a device is open; every getter and setter throws IOException while it is
	 * null.
	 */
	public UvcCameraControls uvcDevice = null;
	private VideoSession uvcSession = null;
	/**
	 * Non-null only while a recording is running; stopRecord clears it.
	 */
	CameraConnector recorder = null;

	/**
	 * closeUvcDevice uses this as its "device is open" marker.
	 */
	public DeviceManager usbSession = null;
	Bitmap previewBitmap = null;
	/**
	 * Layout is [width, height, fps]; setPreviewSize and setFrameRate refuse changes while
	 * capturing.
	 */
	public int[] previewSize = defaultPreviewSize.clone();

	/**
	 * Holds the last mode name passed to setWhiteBalanceMode, so getWhiteBalanceModeName can
	 * report "manual" even when the temperature matches a preset.
	 */
	private String whiteBalanceMode = "Unknown";
	private final long initialTimestamp = 0;

	/**
	 * Period in milliseconds of the record timer's storage and duration check.
	 */
	private long recordCheckInterval = 10000;
	private final int maxRecordDurationMs = 7200000; // 120min
	private final float minFreeSpacePercent = 10;

	/**
	 * startRecord creates this only when it is null; stopRecord cancels it and sets it back to
	 * null.
	 */
	private Timer recordTimer = null;
	long recordStartTime = 0;

	/**
	 * Registers the receiver for permission, attach and detach actions, then looks for an already
	 * attached device. It does not open the device; that happens on a granted permission broadcast
	 * or a direct openUvcDevice call.
	 */
	public UvcCamera( Context context ){
		this.context = context;
		usbManager = (UsbManager)this.context.getSystemService(Context.USB_SERVICE);
		IntentFilter usbFilter = new IntentFilter( usbPermissionAction );
		usbFilter.addAction( "android.hardware.usb.action.USB_DEVICE_ATTACHED" );
		usbFilter.addAction( "android.hardware.usb.action.USB_DEVICE_DETACHED" );
		usbReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// usbDevice is refreshed from the current device list on every broadcast, before
				// the action is examined.
				findDevice();
				// Only broadcasts whose extra device matches a supported vendor/product pair go
				// further; the rest are ignored.
				UsbDevice detectedDevice = intent.getParcelableExtra( UsbManager.EXTRA_DEVICE );
				boolean detected = false;
				if ( detectedDevice != null ){
					for ( SupportedDevice supported : SupportedDevice.values() ){
						if ( supported.vendorId == detectedDevice.getVendorId() && supported.productId == detectedDevice.getProductId() ){
							detected = true;
							break;
						}
					}
				}
				if ( detected ){
					if ( usbPermissionAction.equals(action) ){
						Log.d(tag, "Usb permission check.");
						// Opening also requires that the device found by findDevice actually has
						// permission.
						if ( usbDevice != null && usbManager.hasPermission(usbDevice) ){
							openUvcDevice();
						}
					} else if ( UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) ){
						// An attach only logs; opening waits for a permission broadcast.
						Log.d(tag, "Usb device attached.");
					} else if ( UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) ){
						Log.d(tag, "Usb device detached.");
						// Passing true makes stopRecord skip mediaRecorder.stop, because the
						// device has gone.
						closeUvcDevice(true);
					}
				}
			}
		};
		this.context.registerReceiver( usbReceiver, usbFilter );
		findDevice();
	}

	/**
	 * The results equal 10,000,000 / fps, consistent with UVC frame intervals in 100-nanosecond
	 * units: 30 fps gives 10,000,000 / 30 = 333333. Entries exist for 60, 30, 15, 1 and 0; any
	 * other rate falls back to the 30 fps interval.
	 */
	private static int toFrameInterval(int fps) {
		switch (fps) {
			case 60:
				return 166666;
			case 30:
				return 333333;
			case 15:
				return 666666;
			case 1:
				return 1000000;
			case 0:
				return 2000000;
		}
		return 333333;
	}

	/**
	 * The parameter shadows the field. The message is logged at error level, followed by the
	 * current control values. A LibraryException is printed and not rethrown, so logging never
	 * aborts openUvcDevice.
	 */
	private void logDeviceState(String tag) {
		try {
			Log.e(this.tag, tag);
			Log.d(this.tag, "brightness:" + uvcDevice.getBrightness() + ",contrast:" + uvcDevice.getValue(UvcCameraControls.ProcessingUnitControl.CONTRAST) + ",saturation:" + uvcDevice.getValue(UvcCameraControls.ProcessingUnitControl.SATURATION));
			Log.d(this.tag, "hue:" + uvcDevice.getValue(UvcCameraControls.ProcessingUnitControl.HUE) + ",gain:" + uvcDevice.getValue(UvcCameraControls.ProcessingUnitControl.GAIN) + ",gamma:" + uvcDevice.getValue(UvcCameraControls.ProcessingUnitControl.GAMMA));
			Log.d(this.tag, "sharpness:" + uvcDevice.getSharpness() + ",exposure:" + uvcDevice.getExposureTimeAbsolute() + ",exposure mode:" + uvcDevice.getAutoExposureMode());
			Log.d(this.tag, "wb:" + uvcDevice.getWhiteBalanceTemperature() + ",wb mode:" + uvcDevice.getWhiteBalanceTemperatureAuto() + ",power line freq:" + uvcDevice.getPowerLineFrequency());
		} catch (LibraryException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Receives audio-capture errors. Only a LibraryException with CANNOT_USE_CODEC while a
	 * recording exists stops the recording; every other error is just printed.
	 */
	private final class CaptureErrorHandler implements AudioCapture.ErrorListener {
		@Override
		public void onError(Throwable ex) {
			ex.printStackTrace();
			if ((ex instanceof LibraryException) && (ErrorCode.CANNOT_USE_CODEC == ((LibraryException) ex).code) && (UvcCamera.this.recorder != null)) {
				UvcCamera.this.stopRecord(false);
			}

		}
	}

	 /**
	  * Handles each streamed frame. Data goes to dataCallback first, then the frame is drawn if a
	  * preview is active.
	  */
	 private final class CaptureCallback implements UvcCameraControls.StreamCallback {
		@Override
		public void onFrame(UvcCameraControls.Frame frame) throws LibraryException {
			if (UvcCamera.this.dataCallback != null) {
				// The timestamp is -1 when the frame has no underlying frame or its owner is no
				// longer streaming.
				long timestamp = (frame.frame != null) && (frame.owner.streaming) ? frame.frame.timestamp : -1;
				UvcCamera.this.dataCallback.onCaptureData(timestamp, frame.getData());
			}

			if ((UvcCamera.this.previewHolder != null) && (UvcCamera.this.previewing)) {
				switch (UvcCamera.this.pixelFormat) {
					case "rgb565":
						// A new bitmap is made for every frame. The data must hold width × height
						// × 2 bytes; for example, 640 × 480 needs 614400 bytes, or
						// copyPixelsFromBuffer throws.
						UvcCamera.this.previewBitmap = Bitmap.createBitmap(UvcCamera.this.previewSize[0], UvcCamera.this.previewSize[1], Bitmap.Config.RGB_565);
						UvcCamera.this.previewBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame.getData()));
						break;
					case "Unknown":
					default:
						UvcCamera.this.previewBitmap = null;
				}
				// Formats other than "rgb565" produce no bitmap and so no preview.
				if (UvcCamera.this.previewBitmap == null) {
					return;
				}

				// lockCanvas returns null when the surface is not available; the frame is then
				// skipped.
				Canvas canvas = UvcCamera.this.previewHolder.lockCanvas();
				if (canvas == null) {
					Log.w(UvcCamera.this.tag, "Can not lock canvas. Probably activity is paused.");
					return;
				}
				// The bitmap is stretched to the surface's full size without filtering, so the
				// aspect ratio is not kept.
				Bitmap convertedBitmap = Bitmap.createScaledBitmap(UvcCamera.this.previewBitmap, UvcCamera.this.previewHolder.getSurfaceFrame().width(), UvcCamera.this.previewHolder.getSurfaceFrame().height(), false);
				canvas.drawBitmap(convertedBitmap, 0.0F, 0.0F, null);
				UvcCamera.this.previewHolder.unlockCanvasAndPost(canvas);
			}
		}

		@Override
		public void onFailure() {
			UvcCamera.this.postFailureTeardown();
		}

		private CaptureCallback() {}
	}

	/**
	 * A single-use stream callback that writes the received frame to the given file and then
	 * reports completion.
	 */
	private final class PictureCallback implements UvcCameraControls.StreamCallback
	{
		private String prefix = "";
		private String suffix = "";
		private File file = null;

		@Override
		public void onFrame(UvcCameraControls.Frame frame) throws LibraryException {
			try {
				// Opening the stream creates or truncates the file before any format handling.
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				try {
				switch (UvcCamera.this.pixelFormat) {
					case "rgb565":
						Bitmap bitmap = Bitmap.createBitmap(UvcCamera.this.previewSize[0], UvcCamera.this.previewSize[1], Bitmap.Config.RGB_565);
						bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame.getData()));
						// The bitmap is encoded as a JPEG at quality 100.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
						break;
					case "Unknown":
					default:
						// Raw bytes are written as they are; when frame.frame is null the length
						// is 0 and the file stays empty.
						fileOutputStream.write(frame.getData(), 0 , frame.frame == null ? 0 : frame.frame.length);
						break;
				}
				} finally {
					// The finally block closes the stream even if compress or write throws.
					fileOutputStream.close();
				}

				// onPictureCompleted fires only after the file was written and closed; an
				// IOException skips it.
				if (UvcCamera.this.stateCallback != null) {
					UvcCamera.this.stateCallback.onPictureCompleted();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onFailure() {
			UvcCamera.this.postFailureTeardown();
		}

		private PictureCallback(File file) {
			this.file = file;
		}
	}

	/**
	 * A stream's failure is reported on the stream's own thread, which stopCapture joins, so the
	 * teardown is posted to the main looper, as the record timer's stopRecord is. It does nothing
	 * if capture has already stopped, e.g. after a detach.
	 */
	private void postFailureTeardown() {
		new Handler(this.context.getMainLooper()).post(new Runnable()
		{
			public void run() {
				if (!UvcCamera.this.isCapturing()) return;
				// stopCapture would also stop a recording, but stopping it first here lets
				// mediaRecorder.stop run before the stream ends.
				UvcCamera.this.stopRecord(false);
				UvcCamera.this.stopPreview();
				UvcCamera.this.stopCapture();
			}
		});
	}

	/**
	 * The device is closed with usb_error false, so a running recording is stopped properly. The
	 * receiver is unregistered once; the null check makes later calls do nothing.
	 */
	private void unregisterUsbReceiver(){
		closeUvcDevice(false);
		if ( usbReceiver != null ){
			context.unregisterReceiver( usbReceiver );
			usbReceiver = null;
		}
	}

	/**
	 * Returns 0 once a one-shot capture has started, not once the file exists; completion arrives
	 * through onPictureCompleted. The file must not exist yet, must end in ".jpg", its parent
	 * directory must exist, and the camera must be streaming. Any failure returns -1.
	 */
	public final int takePicture(File outPutFile) {
		if (outPutFile == null) {
			Log.e(this.tag, "Argument error.(" + outPutFile + ")");
			return -1;
		}

		if (outPutFile.exists()) {
			Log.e(this.tag, "Argument error. Already file exists.");
			return -1;
		}

		if (outPutFile.isDirectory()) {
			Log.e(this.tag, "Argument error. " + outPutFile.getPath() + " is directory.");
			return -1;
		}

		if (!outPutFile.getPath().endsWith(".jpg")) {
			Log.e(this.tag, "Argument error. " + outPutFile.getPath() + " is invalid extension.");
			return -1;
		}

		if (!outPutFile.getParentFile().exists()) {
			Log.e(this.tag, "Argument error. " + outPutFile.getParentFile() + " is not exists.");
			return -1;
		}
		if ((this.uvcDevice == null) || ((this.uvcDevice != null) && (!this.uvcDevice.isStreaming()))) {
			Log.e(this.tag, "Can not take picture.");
			return -1;
		}
		int ret = -1;
		// With less than 10% free space on the target filesystem, nothing is captured and -1 is
		// returned.
		if (!hasLowStorage(outPutFile)) {
			try {
				switch (this.pixelFormat) {
					case "rgb565":
						// The preview width and height are passed as both source and output size.
						this.uvcDevice.startCapture(this.previewSize[0], this.previewSize[1], this.previewSize[0], this.previewSize[1], true, new PictureCallback(outPutFile));
						break;
					case "Unknown":
					default:
						this.uvcDevice.startCapture(this.previewSize[0], this.previewSize[1], this.previewSize[0], this.previewSize[1], false, new PictureCallback(outPutFile));
				}
				// The PictureCallback is registered by startCapture before this call triggers the
				// capture.
				this.uvcDevice.startCaptueJPEG();
				ret = 0;
			} catch (LibraryException ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Changes made while capturing are only logged and dropped, but passing the current value is
	 * allowed. The rate is not checked here; toFrameInterval maps unknown rates when streaming
	 * starts.
	 */
	public final void setFrameRate(int frameRate) {
		if ((isCapturing()) && (frameRate != this.previewSize[2])) {
			Log.e(this.tag, "Can not set property. Because capture started.");
		}
		else {
			this.previewSize[2] = frameRate;
		}
	}

	/**
	 * Same rule as setFrameRate: while capturing, only the current width and height are accepted.
	 */
	public final void setPreviewSize(int width, int height) {
		if ((isCapturing()) && ((width != this.previewSize[0]) || (height != this.previewSize[1]))) {
			Log.e(this.tag, "Can not set property. Because capture started.");
		}
		else {
			this.previewSize[0] = width;
			this.previewSize[1] = height;
		}
	}

	/**
	 * Maps "auto" to control value 8 and "manual" to 1; getExposureMode uses the same mapping.
	 * Other strings change nothing and raise no error.
	 */
	public final void setExposureMode(String mode) throws IOException {
		if (this.uvcDevice == null) {
			throw new IOException();
		}
		try {
			switch (mode) {
				case "auto":
					this.uvcDevice.setAutoExposureMode(8);
					break;
				case "manual":
					this.uvcDevice.setAutoExposureMode(1);
					break;
				case "Unknown":
				default:
			}
		}
		catch (LibraryException ex) {
			ex.printStackTrace();
			throw new IOException();
		}
	}

	/**
	 * Does nothing unless a session is open. Stopping happens before releasing the session, so the
	 * stream and recorder are never used on a released session. After it, openUvcDevice can open
	 * the device again.
	 */
	public final void closeUvcDevice(boolean usb_error)
	{
		Log.d(this.tag, "closeUvcDevice()");
		if (this.usbSession != null) {
			// When true, the recorder is dropped without calling mediaRecorder.stop.
			stopRecord(usb_error);
			stopPreview();
			stopCapture();

			this.usbSession.release();
			// dispose reads the session's context, so it must run before usbSession is cleared.
			UsbJNI.dispose(this.usbSession.usbService.context);
			this.usbSession = null;
			this.uvcSession = null;
			this.uvcDevice = null;
			this.whiteBalanceMode = "Unknown";
		}
	}

	 /**
	  * context must be an Activity, or the cast throws ClassCastException. The platform delivers
	  * the result to that activity's onRequestPermissionsResult.
	  */
	 public final void requestPermissions(String[] permissions, int requestCode){
		 if ( !checkPermissions(permissions) ){
			 ActivityCompat.requestPermissions( (Activity)context, permissions, requestCode );
		 }
	 }

	/**
	 * Returns false when no device or manager is known, when already open, or when the library
	 * fails. A failure in initUvcProperties is only printed and still returns true.
	 */
	public final boolean openUvcDevice(){
		if ((this.usbDevice == null) || (this.usbManager == null)) {
			Log.e(this.tag, "Not found USB Device or Manager.");
			return false;
		}

		if ((this.uvcSession == null) && (this.uvcDevice == null)) {
			try {
				this.usbSession = DeviceManager.getInstance(this.context);
				UsbJNI.releaseObject(this.usbSession.usbService.context);
				this.uvcSession = this.usbSession.getSession((ContextWrapper)this.context);

				// The session's stream object is the control and streaming interface for every
				// later call.
				this.uvcDevice = this.uvcSession.stream;
				if ((this.uvcDevice == null) || (this.uvcSession == null)) {
					Log.e(this.tag, "Can not get UvcDevice.");
					return false;
				}
			} catch (LibraryException ex) {
				ex.printStackTrace();
				return false;
			}
		}
		else {
			Log.w(this.tag, "Already init.");
			return false;
		}

		try {
			logDeviceState("## init uvc property start ##");
			// Logging before and after shows how the defaults changed the control values.
			initUvcProperties();
			logDeviceState("## init uvc property end ##");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Every listed permission must be granted. An empty array counts as fully permitted and
	 * returns true.
	 */
	public final boolean checkPermissions(String[] permissions){
		LinkedList<String> permitted = new LinkedList<String>();
		for ( String permissionName : permissions ){
			if ( ContextCompat.checkSelfPermission( context, permissionName ) == PackageManager.PERMISSION_GRANTED ){
				permitted.add(permissionName);
			}
		}
		if ( permitted.size() != permissions.length ){
			Log.d(tag, "Not permitted." + permitted.size() + "," + permissions.length);
			return false;
		}
		Log.d(tag, "Permitted.");
		return true;
	}

	/**
	 * Checks in order: non-null path, file not existing, not a directory, ".mp4" extension, a
	 * running stream and no active recording. Each failure returns -1. Free storage is not checked
	 * here, but the timer's first run is immediate.
	 */
	public final int startRecord(File outPutFile) {
		if (outPutFile == null) {
			Log.e(this.tag, "Argument error.(" + outPutFile + ")");
			return -1;
		}

		if (outPutFile.exists()) {
			Log.e(this.tag, "Argument error. Already file exists.");
			return -1;
		}

		if (outPutFile.isDirectory()) {
			Log.e(this.tag, "Argument error. " + outPutFile.getPath() + " is directory.");
			return -1;
		}

		if (!outPutFile.getPath().endsWith(".mp4")) {
			Log.e(this.tag, "Argument error. " + outPutFile.getPath() + " is invalid extension.");
			return -1;
		}

		if ((this.uvcDevice == null) || ((this.uvcDevice != null) && (!this.uvcDevice.isStreaming()))) {
			Log.e(this.tag, "Can not start record.");
			return -1;
		}

		if ((this.recorder != null) && (this.recorder.mediaRecorder.recording)) {
			Log.e(this.tag, "Already start record.");
			return -1;
		}

		try {
			// Audio is muxed only when audio capture exists and reports ready; otherwise the
			// recording is video-only.
			if ((this.camcorder != null) && (this.camcorder.usbAudio.ready)) {
				this.recorder = new CameraConnector(this.uvcDevice, this.camcorder);
			}
			else {
				this.recorder = new CameraConnector(this.uvcDevice, null);
			}
			this.recorder.setOutputFile(outPutFile.getPath());
			// The recorder uses the same fps as the stream.
			this.recorder.setFrameRate(this.previewSize[2]);
			this.recorder.start();

			if (this.recordTimer == null) {
				this.recordTimer = new Timer(true);
				// Periodically stops recording when storage runs low or the maximum duration is exceeded
				TimerTask recordTask = new TimerTask()
				{
					public void run() {
						// The TimerTask runs on the timer's thread, so the check is posted to the
						// main looper, where stopRecord and the other lifecycle calls run.
						Handler handler = new Handler(UvcCamera.this.context.getMainLooper());
						handler.post(new Runnable()
						{
							public void run() {
								// With a delay of 0 and a period of 10,000 ms, the first check
								// runs at once. A recording that has run 7,200,001 ms is stopped
								// at the next check.
								if ((UvcCamera.this.hasLowStorage(outPutFile)) || (7200000L < System.currentTimeMillis() - UvcCamera.this.recordStartTime)){
									UvcCamera.this.stopRecord(false);
								}
							}
						});
					}
				};
				// The start time is set just before scheduling, so the first check sees about 0 ms
				// elapsed.
				this.recordStartTime = System.currentTimeMillis();
				this.recordTimer.schedule(recordTask, 0L, this.recordCheckInterval);
			}

			if (this.stateCallback != null) {
				this.stateCallback.onRecordStarted();
			}
			return 0;
		} catch (LibraryException ex) {
			ex.printStackTrace();
			return -1;
		}
	}

	/**
	 * Takes the first attached device that matches any supported entry, trying entries in
	 * declaration order, or null if none matches. A new iterator is made per entry because the
	 * previous scan used it up.
	 */
	public final void findDevice(){
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		UsbDevice device = null;
		for ( SupportedDevice supported : SupportedDevice.values() ){
			while ( deviceIterator.hasNext() ){
				device = deviceIterator.next();
				if ( supported.vendorId == device.getVendorId() && supported.productId == device.getProductId() ){
					usbDevice = device;
					return;
				}
			}
			deviceIterator = deviceList.values().iterator();
		}
		usbDevice = null;
	}

	/**
	 * A value outside the device's reported min..max, or any value while the mode reads "auto", is
	 * only logged; no exception is thrown. Both min and max themselves are accepted.
	 */
	public final void setWhiteBalance(int value) throws IOException {
		if (this.uvcDevice == null) {
			throw new IOException();
		}
		try {
			this.uvcDevice.getWhiteBalanceTemperature();
			int min = (int)this.uvcDevice.getWhiteBalanceTemperatureMin();
			int max = (int)this.uvcDevice.getWhiteBalanceTemperatureMax();
			this.uvcDevice.getStep(UvcCameraControls.ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE);
			// The mode lookup can throw IOException itself.
			if ((value < min) || (max < value) || (getWhiteBalanceModeName().equals("auto"))) {
				Log.e(this.tag, "Argument error.(" + value + ")");
			}
			else {
				this.uvcDevice.setWhiteBalanceTemperature((long)value);
			}
		} catch (LibraryException ex) {
			ex.printStackTrace();
			throw new IOException();
		}
	}

	/**
	 * The name is stored before any device call, so it stays stored even if the call then fails.
	 * Each preset turns auto off and sets a fixed temperature; "manual" only turns auto off.
	 * Unknown names are stored but change nothing on the device.
	 */
	public final void setWhiteBalanceMode(String mode) throws IOException {
		if (this.uvcDevice == null) {
			throw new IOException();
		}
		try {
			this.whiteBalanceMode = mode;
			switch (mode) {
				case "auto":
					this.uvcDevice.setWhiteBalanceTemperatureAuto(1L);
					break;
				case "incandescent":
					this.uvcDevice.setWhiteBalanceTemperatureAuto(0L);
					this.uvcDevice.setWhiteBalanceTemperature(3200L);
					break;
				case "twilight":
					this.uvcDevice.setWhiteBalanceTemperatureAuto(0L);
					this.uvcDevice.setWhiteBalanceTemperature(3500L);
					break;
				case "fluorescent":
					this.uvcDevice.setWhiteBalanceTemperatureAuto(0L);
					this.uvcDevice.setWhiteBalanceTemperature(4200L);
					break;
				case "daylight":
					this.uvcDevice.setWhiteBalanceTemperatureAuto(0L);
					this.uvcDevice.setWhiteBalanceTemperature(5500L);
					break;
				case "cloudy-daylight":
					this.uvcDevice.setWhiteBalanceTemperatureAuto(0L);
					this.uvcDevice.setWhiteBalanceTemperature(6000L);
					break;
				case "manual":
					this.uvcDevice.setWhiteBalanceTemperatureAuto(0L);
					break;
				case "Unknown":
				default:
			}
		}	catch (LibraryException ex) {
			ex.printStackTrace();
			throw new IOException();
		}
	}

	/**
	 * With usb_error true, mediaRecorder.stop is skipped. The recorder and timer are cleared in
	 * either case, and onRecordStopped fires.
	 */
	public final void stopRecord(boolean usb_error) {
		if (this.recorder == null) {
			Log.w(this.tag, "Already stop record.");
			return;
		}

		if ( !usb_error )
			this.recorder.mediaRecorder.stop();

		this.recorder = null;
		if (this.recordTimer != null) {
			this.recordTimer.cancel();
			this.recordTimer = null;
		}

		if (this.stateCallback != null) {
			this.stateCallback.onRecordStopped();
		}
	}

	/**
	 * Missing permissions trigger a request and return 0 without starting, so the caller must call
	 * again after they are granted. It returns -1 with no session or when already capturing. Audio
	 * is tried with setVoiceSource(false), then true; if both fail, capture goes on video-only.
	 */
	public final int startCapture() {
		if ( !checkPermissions(capturePermissions) ){
			requestPermissions(capturePermissions, 0x1031);
			Log.w(tag, "Note:It has not been permitted capture yet. Be sure to permit it.");
			return 0;
		}

		// A non-null usbSession is taken to mean uvcDevice is usable; openUvcDevice sets both.
		if (this.usbSession == null) {
			Log.e(this.tag, "Can not start capture.");
			return -1;
		}

		int ret = -1;

		if (isCapturing()) {
			Log.w(this.tag, "Already capture started.");
		}
		else {
			try {
				CaptureErrorHandler errorHandler = new CaptureErrorHandler();

				this.camcorder = new AudioCapture();
				this.camcorder.setVoiceSource(false);
				this.camcorder.usbAudio.useAltSource = true;
				try {
					this.camcorder.start(errorHandler);
				} catch (LibraryException ex) {
					Log.w(this.tag, "restart camcorder");
					this.camcorder.setVoiceSource(true);
					try {
						this.camcorder.start(errorHandler);
					} catch (LibraryException inner_ex) {
						inner_ex.printStackTrace();
						this.camcorder.stop();
						this.camcorder = null;
					}
				}

				switch (this.pixelFormat) {
					case "rgb565":
						// The fps is turned into a frame interval; for example, 15 becomes 666666.
						this.uvcDevice.startStreaming(this.previewSize[0], this.previewSize[1], toFrameInterval(this.previewSize[2]), this.previewSize[0], this.previewSize[1], true, new CaptureCallback());
						break;
					case "Unknown":
					default:
						this.uvcDevice.startStreaming(this.previewSize[0], this.previewSize[1], toFrameInterval(this.previewSize[2]), this.previewSize[0], this.previewSize[1], false, new CaptureCallback());
				}

				if (this.stateCallback != null) {
					this.stateCallback.onCaptureStarted();
				}
				ret = 0;
			} catch (LibraryException ex) {
				// On a streaming failure, audio that did start is stopped, so no audio runs
				// without video.
				ex.printStackTrace();
				if (this.camcorder != null) {
					this.camcorder.stop();
					this.camcorder = null;
				}
			}
		}
		return ret;
	}

	/**
	 * Free space is available / total bytes × 100 for the parent directory's filesystem. Example:
	 * 5 GB free of 64 GB gives 7.8%, which is below 10, so the method returns true.
	 */
	final boolean hasLowStorage(File outPutFile) {
		StatFs stat = new StatFs(outPutFile.getParentFile().getAbsolutePath());
		float freePercent = (float)stat.getAvailableBytes() / stat.getTotalBytes() * 100.0F;
		if (freePercent < 10.0F) {
			Log.e(this.tag, "Storage is low space. (less than " + freePercent + "[%])");
			return true;
		}
		Log.d(this.tag, "Storage space is " + freePercent + "[%])");
		return false;
	}

	/**
	 * Stops in order: recording, then audio, then the stream, then notifies. It returns early when
	 * nothing is streaming.
	 */
	public final void stopCapture() {
		if (!isCapturing()) {
			Log.d(this.tag, "Already stopped capture.");
			return;
		}

		if (this.recorder != null) {
			stopRecord(false);
		}

		if (this.camcorder != null) {
			this.camcorder.stop();
			this.camcorder = null;
		}

		this.uvcDevice.stop();

		if (this.stateCallback != null)
			this.stateCallback.onCaptureStopped();
	}

	public final boolean isCapturing()
	{
		return (this.uvcDevice != null) && (this.uvcDevice.isStreaming());
	}

	/**
	 * Only clears the flag; CaptureCallback stops drawing from the next frame on.
	 */
	public final void stopPreview() {
		if (this.previewing) {
			Log.d(this.tag, "Stop preview.");
			this.previewing = false;
			if (this.stateCallback != null)
				this.stateCallback.onPreviewStopped();
		}
		else {
			Log.d(this.tag, "Already stopped preview.");
		}
	}

	/**
	 * The receiver is unregistered in finally, so it runs even if super.finalize throws. This
	 * happens only when the garbage collector finalizes the object.
	 */
	@Override
	protected final void finalize()
			throws Throwable
	{
		try
		{
			super.finalize();
		} finally {
			unregisterUsbReceiver();
		}
	}

	/**
	 * Returns a new two-element array of width and height, without the fps, so caller changes
	 * never reach previewSize.
	 */
	public final int[] getPreviewSize()
	{
		int[] size = new int[2];

		size[0] = this.previewSize[0];
		size[1] = this.previewSize[1];
		return size;
	}

	/**
	 * The device value is narrowed to int.
	 */
	public final int getExposure() throws IOException {
		if (this.uvcDevice == null) {
			throw new IOException();
		}
		try {
			return(int) this.uvcDevice.getExposureTimeAbsolute();
		}	catch (LibraryException ex) {
			ex.printStackTrace();
			throw new IOException();
		}

	}

	/**
	 * Control value 1 reads as "manual" and 8 as "auto"; anything else is "Unknown".
	 */
	public final String getExposureMode() throws IOException {
		if (this.uvcDevice == null) {
			throw new IOException();
		}

		String mode = "Unknown";
		try {
			switch ((int) this.uvcDevice.getAutoExposureMode()) {
				case 1:
					mode = "manual";
					break;
				case 8:
					mode = "auto";
			}
		} catch (LibraryException ex) {
			ex.printStackTrace();
			throw new IOException();
		}
		return mode;
	}

	/**
	 * Like the other getters, it throws IOException when no device is open or the library call
	 * fails.
	 */
	public final int getBrightness() throws IOException {
		if (this.uvcDevice == null) {
			throw new IOException();
		}
		try {
			return(int) this.uvcDevice.getBrightness();
		}	catch (LibraryException ex) {
			ex.printStackTrace();
			throw new IOException();
		}
	}

	public final int getSharpness()
			throws IOException
	{
		if (this.uvcDevice == null) {
			throw new IOException();
		}
		try {
			return (int)this.uvcDevice.getSharpness();
		} catch (LibraryException ex) {
			ex.printStackTrace();
			throw new IOException();
		}
	}

	public final int getWhiteBalance()
			throws IOException
	{
		if (this.uvcDevice == null) {
			throw new IOException();
		}
		try {
			return(int) this.uvcDevice.getWhiteBalanceTemperature();
		}	catch (LibraryException ex) {
			ex.printStackTrace();
			throw new IOException();
		}
	}

	/**
	 * When auto is off, it reports "manual" if that was the last requested mode. Otherwise it maps
	 * an exact preset temperature back to its name, for example 4200 to "fluorescent"; any other
	 * temperature gives "Unknown".
	 */
	public final String getWhiteBalanceModeName() throws IOException {
		if (this.uvcDevice == null) {
			throw new IOException();
		}
		String mode = "Unknown";
		try {
			switch ((int) this.uvcDevice.getWhiteBalanceTemperatureAuto()) {
				case 0:
					if (this.whiteBalanceMode.equals("manual")) {
						mode = "manual";
					} else {
						int temperature = (int)this.uvcDevice.getWhiteBalanceTemperature();
						if (temperature == 3200)
							mode = "incandescent";
						else if (temperature == 3500)
							mode = "twilight";
						else if (temperature == 4200)
							mode = "fluorescent";
						else if (temperature == 5500)
							mode = "daylight";
						else if (temperature == 6000)
							mode = "cloudy-daylight";
					}
					break;
				case 1:
					mode = "auto";
			}
		} catch (LibraryException ex) {
			ex.printStackTrace();
			throw new IOException();
		}
		return mode;
	}

	/**
	 * Control value 1 reads as "50Hz" and 2 as "60Hz"; anything else is "Unknown".
	 */
	public final String getPowerLineFrequency() throws IOException {
		if (this.uvcDevice == null) {
			throw new IOException();
		}
		String mode = "Unknown";
		try {
			switch ((int) this.uvcDevice.getPowerLineFrequency()) {
				case 1:
					mode = "50Hz";
					break;
				case 2:
					mode = "60Hz";
			}
		} catch (LibraryException ex) {
			ex.printStackTrace();
			throw new IOException();
		}
		return mode;
	}

	/**
	 * Resets every control to the device default. It switches exposure and white balance to manual
	 * first, writes the absolute value, then restores the default auto setting. Because of the
	 * setWhiteBalanceMode call, whiteBalanceMode afterwards holds "manual".
	 */
	public final void initUvcProperties()
			throws IOException
	{
		if (this.uvcDevice == null) {
			throw new IOException();
		}
		try {
			long defaultValue =uvcDevice.getDefaultValue(UvcCameraControls.ProcessingUnitControl.BRIGHTNESS);
			this.uvcDevice.setBrightness(defaultValue);

			defaultValue = this.uvcDevice.getDefaultValue(UvcCameraControls.ProcessingUnitControl.CONTRAST);
			this.uvcDevice.setControl(UvcCameraControls.ProcessingUnitControl.CONTRAST, defaultValue);

			defaultValue = this.uvcDevice.getDefaultValue(UvcCameraControls.ProcessingUnitControl.SATURATION);
			this.uvcDevice.setControl(UvcCameraControls.ProcessingUnitControl.SATURATION, defaultValue);

			defaultValue = this.uvcDevice.getDefaultValue(UvcCameraControls.ProcessingUnitControl.HUE);
			this.uvcDevice.setControl(UvcCameraControls.ProcessingUnitControl.HUE, defaultValue);

			defaultValue = this.uvcDevice.getDefaultValue(UvcCameraControls.ProcessingUnitControl.GAIN);
			this.uvcDevice.setControl(UvcCameraControls.ProcessingUnitControl.GAIN, defaultValue);

			defaultValue = this.uvcDevice.getDefaultValue(UvcCameraControls.ProcessingUnitControl.GAMMA);
			this.uvcDevice.setControl(UvcCameraControls.ProcessingUnitControl.GAMMA, defaultValue);

			defaultValue = this.uvcDevice.getDefaultValue(UvcCameraControls.ProcessingUnitControl.SHARPNESS);
			this.uvcDevice.setSharpness(defaultValue);

			// UVC devices accept an absolute exposure time only outside full auto mode, so manual
			// mode is set before writing it.
			setExposureMode("manual");

			defaultValue = this.uvcDevice.getDefaultValue(UvcCameraControls.CameraTerminalControl.EXPOSURE_TIME_ABSOLUTE);
			this.uvcDevice.setExposureTimeAbsolute(defaultValue);

			defaultValue = this.uvcDevice.getDefaultValue(UvcCameraControls.CameraTerminalControl.AUTO_EXPOSURE_MODE);
			this.uvcDevice.setAutoExposureMode(defaultValue);

			setWhiteBalanceMode("manual");

			defaultValue = this.uvcDevice.getWhiteBalanceTemperatureDefault();
			this.uvcDevice.setWhiteBalanceTemperature(defaultValue);

			defaultValue = this.uvcDevice.getDefaultValue(UvcCameraControls.ProcessingUnitControl.WHITE_BALANCE_TEMPERATURE_AUTO);
			this.uvcDevice.setWhiteBalanceTemperatureAuto(defaultValue);

			defaultValue = this.uvcDevice.getDefaultValue(UvcCameraControls.ProcessingUnitControl.POWER_LINE_FREQUENCY);
			this.uvcDevice.setPowerLineFrequency(defaultValue);

			// The preview size and fps go back to 640×480 at 30 fps only when not streaming,
			// because the setters reject changes during capture.
			if (!isCapturing()) {
				setPreviewSize(this.defaultPreviewSize[0], this.defaultPreviewSize[1]);
				setFrameRate(this.defaultPreviewSize[2]);
			}

		} catch (LibraryException ex) {
			ex.printStackTrace();
			throw new IOException();
		}
	}
}
