package com.epson.moverio.library.usb;

import java.util.ArrayList;

/**
 * Abstractストリームクラス
 *
 */
public abstract class AbstractStream
{
  /**
   * インタフェースID
   */
  int interfaceId;

  /**
   * ネイティブハンドル
   */
  public long handle;

  /**
   * リリースしますか
   */
  private boolean released;

  /**
   * デバイスハンドル
   */
  UsbDeviceHandle device;

  /**
   * handle stays 0 until open() succeeds.
   */
  AbstractStream(UsbDeviceHandle parent, int interfaceId)
  {
    this.device = parent;
    this.interfaceId = interfaceId;
  }

  /**
   * Get stream type.
   *
   * @return type
   */
  public abstract StreamType getType();

  /**
   * Close a stream.
   *
   * @param handle The stream handle.
   */
  protected abstract void closeHandle(long handle);

  /**
   * Open a stream.
   *
   * @param out The output.
   * @param handle    The device handle.
   * @param interfaceId The interface id.
   * @throws UsbException Failed to open device.
   */
  protected abstract void claimInterface(long[] out, long handle, int interfaceId) throws UsbException;

  /**
   * Reset a stream.
   */
  abstract void resetStream();

  /**
   * Read descriptors from device.
   *
   * @throws UsbException Read error.
   */
  protected abstract void readDescriptors() throws UsbException;

  /**
   * ストリームを開きます。
   */
  final void open() throws UsbException
  {
    // Claims the interface on the device's native handle, so the device must be opened first.
    long[] result = new long[1];
    claimInterface(result, device.handle, interfaceId);
    handle = result[0];
  }

  /**
   * ストリームのネイティブオブジェクトを解放します。
   */
  final void release()
  {
    // Safe to call repeatedly, since closeHandle runs at most once per handle. released is set
    // even if the stream was never opened.
    if(handle != 0)
    {
      closeHandle(handle);
      handle = 0;
    }
    released = true;
  }

  /**
   * StreamList
   */
  public static final class StreamList     extends ArrayList<AbstractStream>
  {
    public StreamList()
    {
      super(2);
    }
  }
}
