/*
 * Represents one audio-class USB interface on top of the native layer. UsbDeviceHandle.open claims
 * it through claimInterface, which stores the native handle, and then calls readDescriptors. That
 * method pulls a descriptor block into a ByteReader, decodes the input and output units with their
 * controls, keeps the volume controls of feature units and reads each one's current value.
 * FeatureControl is an inner class that queries through the outer handle, so values can only be
 * read while the stream is open. resetStream stops the input and output threads in two passes,
 * clears the counters and finally releases the native handle.
 */
package com.epson.moverio.library.usb;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

public final class AudioStream extends AbstractStream implements UsbHandle
{
  ArrayList<UnitInfo> inputFormats;
  ArrayList<UnitInfo> outputFormats;
  int sequence;
  private List<UnitDescriptor> inputUnits;
  private List<UnitDescriptor> outputUnits;
  private List<FeatureControl> inputVolumes = new ArrayList<>(3);
  private List<FeatureControl> outputVolumes = new ArrayList<>(3);
  private Thread inputThread;
  private Thread outputThread;
  private int timeout = 10;
  private boolean stopping;
  private int pendingCount;
  private int activeIndex = -1;
  RecordingState inputFormatsUnused;
  boolean running;

  AudioStream(UsbDeviceHandle deviceHandle, int interfaceId)
  {
    super(deviceHandle, interfaceId);
  }

  /**
   * Interrupts and joins the input thread, then drops the reference. It does nothing when no
   * thread exists or while running or stopping is set. An interrupt arriving during join is
   * swallowed, so the reference is cleared even if the thread has not yet finished.
   */
  private void stopInputThread()
  {
    if(inputThread != null && !running && !stopping)
    {
      inputThread.interrupt();
      try
      {
        inputThread.join();
      }
      catch(InterruptedException ignored)
      {
      }
      inputThread = null;
    }
  }

  /**
   * Same rule as stopInputThread, applied to the output thread.
   */
  private void stopOutputThread()
  {
    if(outputThread != null && !running && !stopping)
    {
      outputThread.interrupt();
      try
      {
        outputThread.join();
      }
      catch(InterruptedException ignored)
      {
      }
      outputThread = null;
    }
  }

  @Override
  public final StreamType getType()
  {
    return StreamType.AUDIO;
  }

  /**
   * audioStreamの参照を破棄します。
   *
   * @param handle The stream handle.
   */
  @Override
  protected final void closeHandle(long handle)
  {
    UsbJNI.reset(handle);
  }

  /**
   * AudioStreamのhandleを開きます。
   *
   * @param out       出力引数(result)
   * @param device    The device handle.
   * @param interfaceId The interface id.
   * @throws UsbException Failed to open device.
   */
  @Override
  protected final void claimInterface(long[] out, long device, int interfaceId) throws UsbException
  {
    UsbJNI.openDevicesAt(out, device, interfaceId);
  }

  /**
   * Reset the stream.
   */
  @Override
  final void resetStream()
  {
    // Cleared first because both stop helpers skip their thread while running is true.
    running = false;
    // Each native call is guarded because the handle is zero when the stream was never opened or
    // was already released.
    if(handle != 0)
    {
      UsbJNI.setOption(handle, 0);
    }
    stopInputThread();
    if(handle != 0)
    {
      UsbJNI.setMode(handle, 0);
    }
    stopOutputThread();
    // Clearing stopping between the two passes lets the second pass stop a thread that the first
    // pass skipped because stopping was set. A thread already stopped in the first pass is null by
    // now, so for it the repeat does nothing.
    stopping = false;
    if(handle != 0)
    {
      UsbJNI.setOption(handle, 1);
    }
    stopInputThread();
    if(handle != 0)
    {
      UsbJNI.setMode(handle, 1);
    }
    stopOutputThread();
    sequence = 0;
    pendingCount = 0;
    // release closes the native handle through closeHandle, zeroes it and marks the stream
    // released, so a second reset skips every native call.
    release();
  }

  @Override
  protected final void readDescriptors() throws UsbException
  {
    ByteReader rr = new ByteReader();
    ((Buffer) rr.buffer).reset();
    // writeChunk fills the reader's backing array from the native handle, and the values are then
    // read in order: two count bytes, all input units, then all output units.
    UsbJNI.writeChunk(handle, rr.buffer.array());
    // Counts are signed bytes, so a value above 127 reads as negative and the ArrayList
    // constructor then throws IllegalArgumentException.
    byte inputCount = rr.buffer.get();
    byte outputCount = rr.buffer.get();
    inputUnits = new ArrayList<>(inputCount);
    outputUnits = new ArrayList<>(outputCount);
    for(int i = 0; i < inputCount; ++i)
    {
      inputUnits.add(new UnitDescriptor(rr, (byte)0));
    }
    for(int i = 0; i < outputCount; ++i)
    {
      outputUnits.add(new UnitDescriptor(rr, (byte)0));
    }

    // Only feature units contribute, and of their controls only VOLUME is kept. An unknown unit
    // code gives a null type, and switching on null throws NullPointerException, either here or in
    // FeatureControl's own switch.
    for(UnitDescriptor unit : inputUnits)
    {
      switch(unit.unitType)
      {
        default:
          break;
        case FeatureUnit:
          for(FeatureControl control : unit.controls)
          {
            if(control.controlType == ControlType.VOLUME)
            {
              inputVolumes.add(control);
            }
          }
          // continue and break have the same effect here because the switch is the last statement
          // of the loop body.
          continue;
      }
    }

    for(UnitDescriptor unit : outputUnits)
    {
      switch(unit.unitType)
      {
        default:
          break;
        case FeatureUnit:
          for(FeatureControl control : unit.controls)
          {
            if(control.controlType == ControlType.VOLUME)
            {
              outputVolumes.add(control);
            }
          }
          continue;
      }
    }
    // Reads and caches each volume's current value; a UsbException from the native query
    // propagates out of readDescriptors.
    for(FeatureControl control : inputVolumes)
    {
      control.getValue();
    }
    for(FeatureControl control : outputVolumes)
    {
      control.getValue();
    }
  }

  /**
   * Unit
   */
  private final class UnitDescriptor
  {
    long descriptorId;
    List<FeatureControl> controls;
    UnitType unitType;

    /**
     * The header is an 8-byte id, a 1-byte type code, a 16-byte identifier that is discarded and a
     * 2-byte control count, 27 bytes in all. Each control follows inline, so a unit with two
     * controls consumes 27 + 2 × 46 = 119 bytes.
     */
    private UnitDescriptor(ByteReader rr)
    {
      descriptorId = rr.buffer.getLong();
      unitType = UnitType.fromCode(rr.buffer.get());
      byte[] guid = new byte[16];
      rr.readBytes(guid);
      short cc = rr.buffer.getShort();
      controls = new ArrayList<>(cc);

      for(int i = 0; i < cc; i++)
      {
        controls.add(new FeatureControl(this, rr, (byte)0));
      }
    }

    UnitDescriptor(ByteReader rr, byte b)
    {
      this(rr);
    }
  }

  /**
   * Control
   */
  private final class FeatureControl
  {
    private long unitId;
    private int flags;
    private int channel;
    private long minValue;
    private long maxValue;
    private long resolution;
    private long currentValue;
    ControlKind controlType;
    private UnitDescriptor unit;

    /**
     * Reads an 8-byte unit id, a control code, a channel, one ignored byte, the minimum, maximum
     * and resolution as longs, one ignored long, a flags byte and two ignored bytes: 46 bytes in
     * all.
     */
    private FeatureControl(UnitDescriptor parent, ByteReader rr)
    {
      unit = parent;
      unitId = rr.buffer.getLong();
      byte controlCode = rr.buffer.get();
      // Input terminals carry no control type. Feature units map the code through
      // ControlType.fromValue, which gives null for codes other than 1 and 2. Any other unit type
      // throws IllegalArgumentException.
      switch(parent.unitType)
      {
        case InputTerminal:
          controlType = null;
          break;
        case FeatureUnit:
          ControlType type = ControlType.fromValue(controlCode);
          controlType = type;
          break;
        default:
          throw new IllegalArgumentException();
      }
      channel = rr.buffer.get();
      // skipped byte
      rr.buffer.get();
      minValue = rr.buffer.getLong();
      maxValue = rr.buffer.getLong();
      resolution = rr.buffer.getLong();
      // skipped long
      rr.buffer.getLong();
      flags = rr.buffer.get();
      // two skipped bytes
      rr.buffer.get();
      rr.buffer.get();
    }

    FeatureControl(UnitDescriptor parent, ByteReader rr, byte b)
    {
      this(parent, rr);
    }

    /**
     * Queries the native layer with the outer stream handle, the unit's descriptor id and this
     * control's unit id, caches the result in currentValue and returns it.
     */
    final long getValue() throws UsbException
    {
      long[] result = new long[1];
      UsbJNI.queryMap(handle, unit.descriptorId, unitId, result);
      currentValue = result[0];
      return currentValue;
    }
  }

  private enum UnitType
  {
    InputTerminal(2),
    FeatureUnit(6);

    private int code;

    UnitType(int s)
    {
      code = s;
    }

    public static UnitType[] all()
    {
      return UnitType.values().clone();
    }

    /**
     * Linear search over the constants: code 2 gives InputTerminal, 6 gives FeatureUnit and any
     * other code gives null.
     */
    static UnitType fromCode(int v)
    {
      for(UnitType val : all())
      {
        if(val.code == v)
        {
          return val;
        }
      }
      return null;
    }
  }

  private interface ControlKind
  {
  }

  private enum ControlType implements ControlKind
  {
    MUTE(1),
    VOLUME(2);

    private int code;

    ControlType(int s)
    {
      code = s;
    }

    /**
     * Returns MUTE for 1, VOLUME for 2 and null for anything else.
     */
    static ControlType fromValue(int v)
    {
      for(ControlType val : ControlType.values().clone())
      {
        if(val.code == v)
        {
          return val;
        }
      }
      return null;
    }
  }

  /**
   * UnitInfo
   */
  public static final class UnitInfo
  {
    int interfaceId;
    int subclass;
    private int rangeMin;
    private int rangeMax;

    /**
     * Reads a 4-byte interface id, a subclass byte and a range byte. When the id is 0, both range
     * fields keep their default of 0. Otherwise rangeMax stores the raw signed byte and rangeMin
     * is derived from it by CodecUtils.
     */
    UnitInfo(ByteReader rr)
    {
      interfaceId = rr.buffer.getInt();
      subclass = rr.buffer.get();
      byte range = rr.buffer.get();
      if(interfaceId == 0)
      {
        return;
      }
      rangeMin = CodecUtils.toBitsPerSampleIndex(range);
      rangeMax = range;
    }
  }
}
