/*
 * Records a VideoStream, with optional audio from a UsbCapture or AudioStream, to an MP4 file.
 * Below API 24 the constructor opens a native pair handle, and start and stop only drive that
 * handle. Otherwise start() configures an H.264 MediaCodec, an AAC codec when there is audio, and
 * a MediaMuxer at outputPath, then starts one worker thread per codec. Frames come in through
 * encodeVideoFrame and encodeAudioFrame. Each requestVideoFrame or requestAudioFrame call wakes a
 * worker for one drainCodec pass. The muxer starts only after the video format, and the audio
 * format if there is audio, have arrived; output that comes earlier is queued or blocks.
 */
package com.epson.moverio.library.usb;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

public final class UsbMediaRecorder implements RecordingState {
	/**
	 * Set only on the pre-API-24 path; 0 means no native pair is open, and both checkInitialized
	 * and finalize test for it.
	 */
	public long nativeHandle;
	/**
	 * Read only by start(), on the pre-API-24 path.
	 */
	public boolean fileOpened;					//false: file can not be opened.
	/**
	 * Set in drainCodec once all tracks are added. Until then, output buffers are queued or their
	 * writers block.
	 */
	private boolean muxerStarted = false;
	private int videoTrack = -1;
	private int audioTrack = -1;
	/**
	 * Pending drain requests, guarded by videoLock and audioLock. request* adds one and each
	 * worker pass takes one.
	 */
	private int videoRequests = 0;
	private int audioRequests = 0;
	/**
	 * These locks are static, so every recorder in the process shares them and their notifyAll
	 * calls.
	 */
	private static final Object videoLock = new Object();
	private static final Object audioLock = new Object();
	private static final Object muxerLock = new Object();
	/**
	 * stop() waits here after raising a stopping flag. Workers and encode calls notify it when
	 * they see the flag.
	 */
	private static final Object drainLock = new Object();
	private boolean audioStopping = false;
	private boolean videoStopping = false;
	/**
	 * True only after both codecs have started, so stop() skips MediaCodec.stop on codecs that
	 * were configured but never started, for example when start() failed midway.
	 */
	private boolean codecsStarted = false;
	public boolean recording;
	public String outputPath;
	private VideoStream source;
	private UsbHandle usbSource;
	private MediaCodec videoCodec;
	private MediaCodec.BufferInfo videoBufferInfo;
	private MediaCodec audioCodec;
	private MediaCodec.BufferInfo audioBufferInfo;
	private MediaFormat videoFormat;
	private MediaFormat audioFormat;
	private MediaMuxer muxer;
	/**
	 * Each pair of lists holds output indices and their BufferInfo in matching order while the
	 * muxer is not started. drainCodec replays them once it starts.
	 */
	private LinkedList<Integer> pendingAudioIndices;
	private LinkedList<Integer> pendingVideoIndices;
	private LinkedList<MediaCodec.BufferInfo> pendingAudioInfos;
	private LinkedList<MediaCodec.BufferInfo> pendingVideoInfos;
	public int bitrate = 1000000;
	/**
	 * 0 or less means the rate comes from the source format; a positive value also throttles
	 * incoming video frames.
	 */
	public int frameRate = 0;
	private CodecUtils.ColorConversion colorConversion;
	/**
	 * Holds width*height*3/2 bytes, the size of a 4:2:0 frame; for 640x480 that is 460800.
	 */
	private byte[] frameBuffer;
	/**
	 * Set to 1000/frameRate - 3; for frameRate 30 that is 33 - 3 = 30 ms.
	 */
	private int frameIntervalMillis = 0;
	private long lastFrameTime = 0;
	private int frameWidth;
	private int frameHeight;
	private int frameStride;
	/**
	 * Despite the name, this holds microseconds (nanoTime / 1000). Each instance has its own, and
	 * stop() sets it back to 0.
	 */
	private long startTimeNanos = 0;

	public UsbMediaRecorder(VideoStream source, UsbCapture mic) throws UsbException {
		// The cast picks the private constructor, which takes any UsbHandle as the audio source.
		this(source, (UsbHandle) mic);
	}

	private UsbMediaRecorder(VideoStream source, UsbHandle mic) throws UsbException {
		if (source == null)
			throw new IllegalArgumentException();
		
		this.source = source;
		
		if (CodecUtils.isPreNougat()) {
			// The native call writes the new handle into h[0]. A missing mic is passed as handle
			// 0.
			long[] h = new long[1];
			UsbJNI.openPair(h, source.handle, (mic != null) ? UsbJNI.getHandle(mic) : 0);
			nativeHandle = h[0];
			// Returning here leaves colorConversion and usbSource unset, so no MediaCodec setup
			// happens on this path.
			return;
		}

		// This default is replaced in start() by whatever selectColorFormat picks.
		colorConversion = CodecUtils.ColorConversion.RGB565_TO_YUV420P;
		if (mic != null)
			usbSource = mic;
	}
	
	/**
	 * Chooses a color format that is supported by the encoder.
	 */
	private int selectColorFormat(MediaCodecInfo codecInfo, String mime_type) {
		MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime_type);
		// Scans in the codec's own order and returns the first of five known formats, setting
		// colorConversion as a side effect. The planar format maps to YUV420P and the packed or
		// semi-planar ones map to YUV420SP. Returns 0 when none is known, and that 0 is then
		// written into KEY_COLOR_FORMAT.
		for (int i = 0; i < capabilities.colorFormats.length; i++) {
			int colorFormat = capabilities.colorFormats[i];
			boolean isOK = true;
			switch (colorFormat) {
			case 0x13: //MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				colorConversion = CodecUtils.ColorConversion.RGB565_TO_YUV420P;
				break;
			case 0x14: //MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
			case 0x15: //MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			case 0x27: //MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
			case 0x7F000100://MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
				colorConversion = CodecUtils.ColorConversion.RGB565_TO_YUV420SP;
				break;
			default:
				isOK = false;
				break;
			}
			
			if (isOK)
				return colorFormat;
		}
		
		return 0;
	}

	private void setupAudio() throws IOException, UsbException {
		MediaCodecInfo audioCodecInfo = CodecUtils.findEncoder("audio/mp4a-latm");
		if (audioCodecInfo == null)
			throw new UsbException("Error: can not get audio codec info.");
		
		// These defaults are used unchanged only when usbSource is neither a UsbCapture nor an
		// AudioStream.
		int sampleRate = 44100;
		int channelCount = 2;
		int bitRate = -1;
		int inputSize = 0;
		
		if (usbSource instanceof UsbCapture) {
			// Channel count is taken from the capture's audioFormat field, and its frameSize
			// becomes the maximum input size.
			sampleRate = ((UsbCapture) usbSource).sampleRate;
			channelCount = ((UsbCapture) usbSource).audioFormat;
			bitRate = 0x00020000;
			inputSize = ((UsbCapture) usbSource).frameSize;
		} else if (usbSource instanceof AudioStream) {
			// Holds sequence while the stream is running and 0 otherwise. The loop below matches
			// this value against each input format's interfaceId.
			sampleRate = (((AudioStream)usbSource).running) ? ((AudioStream)usbSource).sequence : 0;
			// On first use, the device reply is written into the ByteReader's array and read from
			// position zero: two count bytes, then that many UnitInfo records each. The lists are
			// cached on the stream, so later calls skip the query.
			if (((AudioStream)usbSource).inputFormats == null) {
				ByteReader r = new ByteReader();
				UsbJNI.writeData(((AudioStream)usbSource).handle, r.buffer.array());
				byte inputCount = r.buffer.get();
				byte outputCount = r.buffer.get();
				((AudioStream)usbSource).inputFormats = new ArrayList<>(inputCount);
				((AudioStream)usbSource).outputFormats = new ArrayList<>(outputCount);
				for (int i = 0; i < inputCount; i++)
					((AudioStream)usbSource).inputFormats.add(new AudioStream.UnitInfo(r));
				for (int i = 0; i < outputCount; i++)
					((AudioStream)usbSource).outputFormats.add(new AudioStream.UnitInfo(r));
			}
			// The first input format whose interfaceId equals sampleRate supplies channelCount. If
			// none matches, the default of 2 stays.
			for (AudioStream.UnitInfo f : ((AudioStream)usbSource).inputFormats) {
				if (f.interfaceId == sampleRate) {
					channelCount = f.subclass;
					break;
				}
			}
			bitRate = 0x0000e8e9;
			inputSize = 0x00004000;
		}
		
		// Only the UsbCapture branch can make this negative, through its frameSize.
		if (inputSize < 0)
			throw new IllegalStateException("Please start audio.");
		
		audioCodec = MediaCodec.createByCodecName(audioCodecInfo.getName());
		// These queues are created only here, so they exist only when audio is set up.
		pendingAudioIndices = new LinkedList<>();
		pendingAudioInfos = new LinkedList<>();
		MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputSize);
		format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
		// The codec is only configured here; start() starts it after the video codec.
		audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		audioBufferInfo = new MediaCodec.BufferInfo();
	}
	
	@Override
	public final boolean isRecording() {
		return recording;
	}
	
	protected final boolean encodeVideoFrame(byte[] frame, int size) throws UsbException {

		// After stop() raises videoStopping, this wakes the waiting stop() and returns false so
		// the caller stops feeding frames.
		if (videoStopping) {
			synchronized (drainLock) {
				drainLock.notifyAll();
				return false;
			}
		}

		// Drops frames that arrive within frameIntervalMillis of the last accepted one, but still
		// returns recording. With frameRate 30, a frame 20 ms after the last is dropped.
		if (frameRate > 0) {
			if (System.currentTimeMillis() - lastFrameTime < frameIntervalMillis)
				return recording;
			lastFrameTime = System.currentTimeMillis();
		}

		// Each attempt waits up to 10 ms. Failures at i = 0..10 retry and a failure at i = 11
		// breaks, so about 12 attempts (around 120 ms) pass before the frame is dropped. The loop
		// also ends when recording turns false.
		for (int i = 0; recording; i++) {
			int index = videoCodec.dequeueInputBuffer(10000); //10ms.
			if (index >= 0) {
				// The timestamp is taken when an input buffer is obtained, relative to
				// startTimeNanos.
				final long presentationTimeUs = elapsedMicros();
				final ByteBuffer buffer = videoCodec.getInputBuffer(index);
				buffer.clear();

				// Conversion writes into frameBuffer. With no frame or size <= 0, the previous
				// frameBuffer contents are put into the buffer instead.
				if (frame != null && size > 0) {
					CodecUtils.convertFrameSimple(colorConversion, frameWidth, frameHeight, frameStride, frame, frameWidth, frameBuffer);
				}
				
				buffer.put(frameBuffer);
				// The length is frameBuffer.length whatever size is. Size <= 0 queues zero bytes
				// with END_OF_STREAM.
				videoCodec.queueInputBuffer(index, 0, (size <= 0) ? 0 : frameBuffer.length, presentationTimeUs, (size <= 0) ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
				break;
			} else if (i > 10) {
				break;
			}
		}
		return recording;
	}
	
	protected final boolean encodeAudioFrame(byte[] frame, int size) {

		if (audioStopping) {
			synchronized (drainLock) {
				drainLock.notifyAll();
				return false;
			}
		}

		// Unlike video, this retries every 10 ms without limit until an input buffer is free or
		// recording ends.
		while (recording) {
			int index = audioCodec.dequeueInputBuffer(10000); //10ms.
			if (index >= 0) {
				final long presentationTimeUs = elapsedMicros();
				final ByteBuffer buffer = audioCodec.getInputBuffer(index);
				buffer.clear();
				// The whole frame array is copied, while size is only the length reported to the
				// codec; size <= 0 marks end of stream.
				if (frame != null) {
					buffer.put(frame);
				}
				audioCodec.queueInputBuffer(index, 0, (size <= 0) ? 0 : size, presentationTimeUs, (size <= 0) ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
				break;
			}
		}
		return recording;
	}

	public final void checkInitialized() throws UsbException {
		// From API 24 on, this check always passes.
		if (CodecUtils.isPreNougat()) {
			if (nativeHandle == 0)
				throw new UsbException(ErrorCode.INVALID_CALLING_SEQUENCE);
		}
	}

	public final void checkNotRecording() throws UsbException {
		checkInitialized();
		if (recording)
			throw new UsbException(ErrorCode.RECORDING_STARTED);
	}

	public final void start() throws UsbException {
		checkNotRecording();
		// Set before any check can fail; stop() sets it back to null.
		source.renderer = this;

		if (CodecUtils.isPreNougat()) {
			// The pre-API-24 path rejects decodable sources, requires an opened file, calls
			// queryInfo on the native handle and starts no threads.
			if (source.isDecodable())
				throw new UsbException(ErrorCode.UNSUPPORTED_OPERATION);
			if (!fileOpened)
				throw new UsbException(ErrorCode.FILE_NOT_OPENED);
			UsbJNI.queryInfo(nativeHandle);
		} else {
			// Decodable sources are rejected unless forceDecode is set.
			if (source.isDecodable() && !source.forceDecode)
				throw new UsbException(ErrorCode.UNSUPPORTED_OPERATION);

			try {
				// Clears track state left from an earlier session, so drainCodec waits for fresh
				// formats before starting the new muxer.
				muxerStarted = false;

				videoTrack = -1;
				audioTrack = -1;
				videoFormat = null;
				audioFormat = null;
				muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

				pendingVideoIndices = new LinkedList<>();
				pendingVideoInfos = new LinkedList<>();
				MediaCodecInfo videoCodecInfo = CodecUtils.findEncoder("video/avc");
				videoCodec = MediaCodec.createByCodecName(videoCodecInfo.getName());

				frameWidth = source.getWidth();
				frameHeight = source.getHeight();
				frameStride = source.getBufferWidth();
				frameBuffer = new byte[frameWidth * frameHeight * 3 / 2];

				MediaFormat format = MediaFormat.createVideoFormat("video/avc", frameWidth, frameHeight);
				format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

				// A local copy is used so the field keeps the caller's value. With no set rate,
				// 10000000 / interval is used; an interval of 333333 gives 30. With no format or
				// an interval of 0, the rate is 10.
				int frameRate = this.frameRate;
				if (this.frameRate <= 0)
					frameRate = (source.currentFormat != null) ? ((source.currentFormat.interval != 0) ? (10000000 / source.currentFormat.interval) : 10) : 10;
				else
					this.frameIntervalMillis = (1000 / this.frameRate - 3);

				format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
				// Besides returning the format, this sets colorConversion, which encodeVideoFrame
				// uses for every frame.
				format.setInteger(MediaFormat.KEY_COLOR_FORMAT, selectColorFormat(videoCodecInfo, "video/avc"));
				// Requests a key frame every second.
				format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
				videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				videoBufferInfo = new MediaCodec.BufferInfo();

				if (usbSource != null)
					setupAudio();

			} catch (UsbException e) {
				// Any setup failure stops, releasing whatever was created, and rethrows. Because
				// codecsStarted is still false, stop() releases the codecs without stopping them.
				stop();
				throw e;
			} catch (IOException e) {
				stop();
				throw new UsbException("start error", e);
			}

			// The codecs are started outside the try block, after both are configured.
			videoCodec.start();
			if (usbSource != null) {
				// Points the audio source's field at this recorder; stop() clears it again.
				if (usbSource instanceof AudioStream)
					((AudioStream) usbSource).inputFormatsUnused = this;
				else if (usbSource instanceof UsbCapture)
					((UsbCapture) usbSource).decoder = this;
				audioCodec.start();
			}
			// Presentation times are measured from here, so the base must be set before
			// recording is set and the workers start.
			startTimeNanos = System.nanoTime() / 1000;
			// Marks the codecs as started. The timestamp base set just above must be in place
			// before recording is set and the workers begin.
			codecsStarted = true;
		}
		// Set on both paths; checkNotRecording uses it to refuse a second start.
		recording = true;

		if (!CodecUtils.isPreNougat()) {
			// Cleared before the workers start, so a flag left from an earlier stop doesn't make
			// them exit at once.
			videoStopping = false;
			audioStopping = false;

			// One thread per codec. The audio thread runs only when there is an audio source.
			new Thread(new VideoWorker()).start();
			if (usbSource != null)
				new Thread(new AudioWorker()).start();
		}
	}

	public final void stop() {
		// Cleared first, so worker loops, encode loops and drainCodec stop. The notify wakes a
		// drainCodec waiting for the muxer to start.
		recording = false;
		synchronized (muxerLock) {
			muxerLock.notifyAll();
		}
		startTimeNanos = 0;
		source.renderer = null;

		if (usbSource != null) {
			if (usbSource instanceof AudioStream)
				((AudioStream)usbSource).inputFormatsUnused = null;
			else if (usbSource instanceof UsbCapture)
				((UsbCapture) usbSource).decoder = null;
		}

		// The pre-API-24 path only flushes the native handle; there are no codecs or threads.
		if (CodecUtils.isPreNougat()) {
			if (nativeHandle == 0) return;
			UsbJNI.flush(nativeHandle);
			return;
		}

		if (videoCodec != null) {
			// Raises the flag, then waits up to one second for a worker or encode call to notify
			// drainLock. An interrupt or timeout continues anyway, and a notify sent before the
			// wait begins is missed, so the full second passes.
			videoStopping = true;
			synchronized (drainLock) {
				try {
					drainLock.wait(1000);
				} catch (InterruptedException e) {}
			}
			pendingVideoIndices = null;
			pendingVideoInfos = null;
			videoTrack = -1;
			videoRequests = 0;
			videoFormat = null;

			// Holding videoLock, this stops the codec only if it was started, ignoring
			// IllegalStateException. It then releases the codec and wakes a worker blocked in
			// videoLock.wait.
			synchronized (videoLock) {
				try {
					if (codecsStarted)
						videoCodec.stop();
				} catch (IllegalStateException e) {}
				videoCodec.release();
				videoCodec = null;
				frameBuffer = null;
				videoLock.notifyAll();
			}
		}

		if (audioCodec != null) {
			// Same sequence as for video, with audioStopping, drainLock and audioLock.
			audioStopping = true;
			synchronized (drainLock) {
				try {
					drainLock.wait(1000);
				} catch (InterruptedException e) {}
			}
			pendingAudioIndices = null;
			pendingAudioInfos = null;
			audioTrack = -1;
			audioRequests = 0;
			audioFormat = null;

			synchronized (audioLock) {
				try {
					if (codecsStarted)
						audioCodec.stop();
				} catch (IllegalStateException e) {}

				audioCodec.release();
				audioCodec = null;
				audioBufferInfo = null;
				audioLock.notifyAll();
			}
		}
		codecsStarted = false;
		
		// Runs after both codecs are released. The muxer is stopped only if it was started, errors
		// are printed, and release always runs.
		if (muxer != null) {
			try {
				if (muxerStarted) {
					muxer.stop();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			muxer.release();
			muxerStarted = false;
			muxer = null;
		}
	}

	@Override
	protected final void finalize() {
		// The zero check and the reset keep the native pair from being closed twice.
		if (nativeHandle == 0)
			return;
		UsbJNI.closePair(nativeHandle);
		nativeHandle = 0;
	}

	private void writeVideoOutput(MediaCodec codec, int outputBufferIndex, MediaCodec.BufferInfo bufferInfo) {
		// Before the muxer starts, the index and info are queued and the buffer stays held by this
		// recorder until the replay in drainCodec.
		if (!muxerStarted) {
			pendingVideoInfos.add(bufferInfo);
			pendingVideoIndices.add(outputBufferIndex);
			return;
		}
		// Codec config buffers are released without being written.
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			codec.releaseOutputBuffer(outputBufferIndex, false);
			return;
		}
		final ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);
		if (bufferInfo.size != 0) {
			muxer.writeSampleData(videoTrack, outputBuffer, bufferInfo);
		}
		
		codec.releaseOutputBuffer(outputBufferIndex, false);
	}
	
	private void writeAudioOutput(MediaCodec codec, int outputBufferIndex, MediaCodec.BufferInfo bufferInfo) {
		// Returns without releasing the buffer when there is no audio source.
		if (usbSource == null)
			return;
		
		if (!muxerStarted) {
			pendingAudioInfos.add(bufferInfo);
			pendingAudioIndices.add(outputBufferIndex);
			return;
		}
		final ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);

		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			codec.releaseOutputBuffer(outputBufferIndex, false);
			return;
		}

		if (bufferInfo.size != 0) {
			muxer.writeSampleData(audioTrack, outputBuffer, bufferInfo);
		}
		
		codec.releaseOutputBuffer(outputBufferIndex, false);
	}
	
	private void drainCodec(MediaCodec codec, MediaCodec.BufferInfo bufferInfo, boolean isAudio) throws UsbException {
		if (codec == null) return;
		// Each call handles at most one output buffer. It returns after a data buffer or
		// INFO_TRY_AGAIN_LATER, and loops after a format change or another negative code.
		for (;;) {
			if (!recording)
				return;
			int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000); //10msec.
			
			if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// Sleeps 1 ms and returns. The worker calls again only after another request.
				try {
					Thread.sleep(1);
				} catch (InterruptedException ignored) {}
				return;
			} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// The format is stored under muxerLock. The muxer starts once the video format is
				// known and either there is no audio or the audio format is known. Video is added
				// as the first track, then any queued outputs are written through the normal write
				// methods.
				MediaFormat newFormat = codec.getOutputFormat();
				synchronized (muxerLock) {
				if (isAudio) audioFormat = newFormat; else videoFormat = newFormat;
				if (muxer != null && !muxerStarted && videoFormat != null && (usbSource == null || audioFormat != null)) {
					videoTrack = muxer.addTrack(videoFormat);
					if (usbSource != null) audioTrack = muxer.addTrack(audioFormat);
					
					muxer.start();
					muxerStarted = true;
					synchronized (muxerLock) {
						muxerLock.notifyAll();
					}
					
					MediaCodec.BufferInfo info;
					while ((info = pendingVideoInfos.poll()) != null) {
						int index = pendingVideoIndices.poll();
						writeVideoOutput(videoCodec, index, info);
					}
					if (usbSource != null) {
						while ((info = pendingAudioInfos.poll()) != null) {
							int index = pendingAudioIndices.poll();
							writeAudioOutput(audioCodec, index, info);
						}
					}
				}
				}
			} else if (outputBufferIndex < 0) {
				// Other negative codes are only logged, and the loop asks for output again.
				Log.d("UsbLib", "error audio output. " + outputBufferIndex);
			} else {
				// Config buffers are treated as empty, so they are released without reaching the
				// muxer.
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
					bufferInfo.size = 0;
				
				if (bufferInfo.size != 0) {
					// Blocks until the muxer starts or recording ends. An interrupt leaves the
					// loop, and if the muxer still isn't started the buffer is returned without
					// being released.
					if (!muxerStarted) {
						synchronized (muxerLock) {
							try {
								while (!muxerStarted && recording)
									muxerLock.wait();
							} catch (InterruptedException e) {
								break;
							}
						}
						if (!muxerStarted)
							return;
					}
					if (isAudio)
						writeAudioOutput(codec, outputBufferIndex, bufferInfo);
					else
						writeVideoOutput(codec, outputBufferIndex, bufferInfo);
				} else {
					codec.releaseOutputBuffer(outputBufferIndex, false);
				}
				return;
			}
		}
	}
	
	/**
	 * Microseconds since start(), since startTimeNanos is already in microseconds.
	 */
	private long elapsedMicros() {
		// With startTimeNanos at 5000000 and now at 5033000 (both in µs), the result is 33000.
		return System.nanoTime() / 1000 - startTimeNanos;
	}
	
	private final class VideoWorker implements Runnable {
		/**
		 * Each loop takes one pending request under videoLock. It leaves on videoStopping and
		 * waits on videoLock when no request is pending; otherwise it runs one drainCodec pass.
		 * Any UsbException or IllegalStateException ends the thread.
		 */
		@Override public final void run() {
			boolean requesting;
			
			while (recording) {
				synchronized (videoLock) {
					requesting = (videoRequests > 0);
					if (requesting) videoRequests--;
				}
				
				if (videoStopping) {
					synchronized (drainLock) {
						drainLock.notifyAll();
					}
					break;
				}
				
				if (!requesting) {
					synchronized (videoLock) {
						try {
							if (videoRequests == 0 && recording && !videoStopping)
								videoLock.wait();
						} catch (InterruptedException e) {
							break;
						}
					}
				} else {
					try {
						drainCodec(videoCodec, videoBufferInfo, false);
					} catch (UsbException e) {
						e.printStackTrace();
						break;
					} catch (IllegalStateException e) {
						break;
					}
				}
			}
			// Notifies again after the loop, covering an exit caused by recording turning false
			// rather than by the stopping flag.
			if (videoStopping) {
				synchronized (drainLock) {
					drainLock.notifyAll();
				}
			}
		}
	}

	private final class AudioWorker implements Runnable {
		/**
		 * Same loop as VideoWorker, but with audioRequests, audioLock and audioStopping.
		 */
		@Override public final void run() {
			boolean requesting;
			
			while (recording) {
				synchronized (audioLock) {
					requesting = (audioRequests > 0);
					if (requesting) audioRequests--;
				}
				
				if (audioStopping) {
					synchronized (drainLock) {
						drainLock.notifyAll();
					}
					break;
				}
				
				if (!requesting) {
					synchronized (audioLock) {
						try {
							if (audioRequests == 0 && recording && !audioStopping)
								audioLock.wait();
						} catch (InterruptedException e) {
							break;
						}
					}
				} else {
					try {
						drainCodec(audioCodec, audioBufferInfo, true);
					} catch (UsbException e) {
						e.printStackTrace();
						break;
					} catch (IllegalStateException e) {
						break;
					}
				}
			}
			// Notifies stop() when the loop ended through a path other than the audioStopping
			// check.
			if (audioStopping) {
				synchronized (drainLock) {
					drainLock.notifyAll();
				}
			}
		}
	}

	protected final boolean requestVideoFrame() {
		// Each successful call adds one request and wakes VideoWorker for one drainCodec pass.
		// Returns false when not recording so the caller can stop.
		synchronized (videoLock) {
			if (!recording)
				return false;
			videoRequests++;
			videoLock.notifyAll();
		}
		return true;
	}
	
	protected final boolean requestAudioFrame() {
		// Same as requestVideoFrame, but for the audio queue and AudioWorker.
		synchronized (audioLock) {
			if (!recording)
				return false;
			audioRequests++;
			audioLock.notifyAll();
		}
		return true;
	}
}
