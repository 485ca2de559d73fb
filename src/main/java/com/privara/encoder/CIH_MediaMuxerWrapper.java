package com.privara.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One output file, named from the time, that its encoders write into. The MediaMuxer starts once
 * every encoder has added its track, and is stopped and released when the last encoder ends.
 */
public class CIH_MediaMuxerWrapper {
	private static final String TAG = "CIH_MediaMuxerWrapper";

	private final String mOutputPath;
	private final MediaMuxer mMediaMuxer;
	private final List<CIH_MediaEncoder> mEncoders = new ArrayList<CIH_MediaEncoder>();
	private int mTrackCount = 0;
	private int mRunningCount = 0;
	private boolean mIsStarted = false;

	public CIH_MediaMuxerWrapper(Context context, String extension, String folder) throws IOException {
		File dir = new File(folder);
		dir.mkdirs();
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		mOutputPath = new File(dir, name + extension).getPath();
		mMediaMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	public String getOutputPath() {
		return mOutputPath;
	}

	public void prepare() throws IOException {
		for (CIH_MediaEncoder encoder : mEncoders) {
			encoder.prepare();
		}
	}

	public synchronized void startRecording() {
		mRunningCount = mEncoders.size();
		for (CIH_MediaEncoder encoder : mEncoders) {
			encoder.startRecording();
		}
	}

	public void stopRecording() {
		for (CIH_MediaEncoder encoder : mEncoders) {
			encoder.stopRecording();
		}
	}

	synchronized void addEncoder(CIH_MediaEncoder encoder) {
		mEncoders.add(encoder);
	}

	/** Adds an encoder's track; the muxer starts with the last one. */
	synchronized int addTrack(MediaFormat format) {
		int track = mMediaMuxer.addTrack(format);
		if (++mTrackCount == mEncoders.size()) {
			mMediaMuxer.start();
			mIsStarted = true;
		}
		return track;
	}

	/** Samples that come before every track is there are dropped. */
	synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
		if (mIsStarted) {
			mMediaMuxer.writeSampleData(track, data, info);
		}
	}

	/** Called by each encoder as it ends; the last one closes the file. */
	synchronized void encoderStopped() {
		if (--mRunningCount > 0) {
			return;
		}
		try {
			if (mIsStarted) {
				mMediaMuxer.stop();
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "stop:", e);
		}
		mIsStarted = false;
		mMediaMuxer.release();
	}
}
