package com.epson.moverio.library;

import com.epson.moverio.library.usb.CodecUtils;
import com.epson.moverio.library.usb.UsbException;
import com.epson.moverio.library.usb.UsbJNI;
import com.epson.moverio.library.usb.UsbMediaRecorder;

/**
 * Camera connector connects a video capture object and an optional microphone capture object to a media recorder.<br>
 * If you don't want to capture audio pass null as the microphone.<br>
 * 
 * @see com.epson.moverio.library.UvcCameraControls
 */
public final class CameraConnector
{
    /**
     * Media recorder for the connected camera and microphone.
     */
    public UsbMediaRecorder mediaRecorder;
    
    /**
     * Constructor of CameraConnector instance.  CameraConnector is used to connect video capture object and audio capture object to a media recorder.
     * @param camera Video capture object.  If null, throw IllegalArgumentException.
     * @param microphone Audio capture object.  Pass null to disable audio capture.
     * @throws LibraryException if the recorder cannot be set up.
     * @see com.epson.moverio.library.AudioCapture
     */
    public CameraConnector(UvcCameraControls camera, AudioCapture microphone) throws LibraryException
    {
        // A camera is required; only the microphone may be null, in which case video is recorded
        // without audio.
        if (camera == null)
        {
            throw new IllegalArgumentException();
        }
        try
        {
            mediaRecorder = new UsbMediaRecorder(camera.usbCamera, microphone == null ? null : microphone.usbAudio);
            UsbMediaRecorder rec = mediaRecorder;
            // Pre-Nougat and later platforms configure the recorder differently; only the later
            // branch sets a bitrate here.
            if (CodecUtils.isPreNougat())
            {
                // The not-recording check runs before the native call on the recorder's handle.
                rec.checkNotRecording();
                UsbJNI.setDefaultTimeout(rec.nativeHandle);
            }
            else
            {
                // Fixed bitrate of 5,000,000, not derived from the camera's size or frame rate.
                rec.bitrate = 5000000;
            }
        }
        catch (UsbException e)
        {
            // Setup errors reach the caller as a LibraryException wrapping the UsbException.
            throw new LibraryException(e);
        }
    }

    public final void setOutputFile(String path) throws LibraryException
    {
        try
        {
            mediaRecorder.checkNotRecording();
            if (CodecUtils.isPreNougat())
            {
                UsbJNI.setPath(mediaRecorder.nativeHandle, path);
            }
            mediaRecorder.outputPath = path;
            mediaRecorder.fileOpened = true;
        }
        catch (UsbException e)
        {
            throw new LibraryException(e);
        }
    }

    public final void setFrameRate(int frameRate)
    {
        mediaRecorder.frameRate = frameRate;
    }

    public final void start() throws LibraryException
    {
        try
        {
            mediaRecorder.start();
        }
        catch (UsbException e)
        {
            throw new LibraryException(e);
        }
    }
}
