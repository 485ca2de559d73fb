package com.privara.encoder;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The shared part of the encoders: each drains its MediaCodec into the muxer on its own thread,
 * and ends the stream on stop without waiting forever for the codec.
 */
public abstract class CIH_MediaEncoder implements Runnable {
	private static final String TAG = "CIH_MediaEncoder";
	protected static final int TIMEOUT_USEC = 10000;	// 10ms
	private static final int MAX_EOS_WAITS = 100;		// 1s at most for the end of the stream

	public interface MediaEncoderListener {
		void onPrepared(CIH_MediaEncoder encoder);
		void onStopped(CIH_MediaEncoder encoder);
	}

	protected final CIH_MediaMuxerWrapper mMuxer;
	protected final MediaEncoderListener mListener;
	protected MediaCodec mMediaCodec;
	protected volatile boolean mIsCapturing = false;
	private volatile boolean mRequestStop = false;
	private final Object mInputSync = new Object();
	private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	private int mTrackIndex = -1;
	private long mStartNanos;

	public CIH_MediaEncoder(CIH_MediaMuxerWrapper muxer, MediaEncoderListener listener) {
		mMuxer = muxer;
		mListener = listener;
		muxer.addEncoder(this);
	}

	/** Creates and configures mMediaCodec. */
	abstract void createCodec() throws IOException;

	/** Feeds the codec from this encoder's own source, on its thread. */
	protected void feed() {
	}

	void prepare() throws IOException {
		createCodec();
		if (mListener != null) mListener.onPrepared(this);
	}

	void startRecording() {
		mMediaCodec.start();
		mStartNanos = System.nanoTime();
		mIsCapturing = true;
		new Thread(this, getClass().getSimpleName()).start();
	}

	void stopRecording() {
		mRequestStop = true;
	}

	@Override
	public void run() {
		try {
			while (!mRequestStop) {
				feed();
				drain(false);
			}
			synchronized (mInputSync) {
				mIsCapturing = false;
			}
			queueEndOfStream();
			drain(true);
			mMediaCodec.stop();
		} catch (RuntimeException e) {
			Log.e(TAG, "encoding:", e);
		}
		mIsCapturing = false;
		mMediaCodec.release();
		onEnded();
		if (mListener != null) mListener.onStopped(this);
		mMuxer.encoderStopped();
	}

	/** Frees this encoder's source once the codec is released. */
	protected void onEnded() {
	}

	/** Queues one input buffer; a frame that finds no free buffer is dropped. */
	protected void queueInput(byte[] data, int length) {
		synchronized (mInputSync) {
			if (!mIsCapturing) return;
			int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
			if (index < 0) return;
			ByteBuffer buffer = mMediaCodec.getInputBuffer(index);
			buffer.clear();
			buffer.put(data, 0, length);
			mMediaCodec.queueInputBuffer(index, 0, length, (System.nanoTime() - mStartNanos) / 1000, 0);
		}
	}

	private void queueEndOfStream() {
		for (int i = 0; i < MAX_EOS_WAITS; i++) {
			int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
			if (index >= 0) {
				mMediaCodec.queueInputBuffer(index, 0, 0, (System.nanoTime() - mStartNanos) / 1000,
						MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				return;
			}
		}
	}

	/** Writes what the codec has ready; at the end of the stream, until its last buffer. */
	private void drain(boolean endOfStream) {
		int waits = 0;
		while (true) {
			int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!endOfStream || ++waits > MAX_EOS_WAITS) return;
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				mTrackIndex = mMuxer.addTrack(mMediaCodec.getOutputFormat());
			} else if (index >= 0) {
				// codec config data goes to the muxer with the format
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) mBufferInfo.size = 0;
				if (mBufferInfo.size > 0 && mTrackIndex >= 0) {
					mMuxer.writeSampleData(mTrackIndex, mMediaCodec.getOutputBuffer(index), mBufferInfo);
				}
				mMediaCodec.releaseOutputBuffer(index, false);
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
			}
		}
	}
}
