package com.privara.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * H.264 video at the given size and frame rate, fed with the camera's NV21 preview frames.
 */
public class CIH_MediaVideoEncoder extends CIH_MediaEncoder {
	private static final String MIME_TYPE = "video/avc";

	private final int mWidth;
	private final int mHeight;
	private final int mFrameRate;
	private byte[] mFrame;

	public CIH_MediaVideoEncoder(CIH_MediaMuxerWrapper muxer, MediaEncoderListener listener,
			int width, int height, int frameRate) {
		super(muxer, listener);
		mWidth = width;
		mHeight = height;
		mFrameRate = frameRate;
	}

	@Override
	void createCodec() throws IOException {
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * mFrameRate / 4);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	/** Takes one preview frame (NV21); the codec wants its chroma bytes the other way round (NV12). */
	public void encodeFrame(byte[] nv21) {
		if (!mIsCapturing) return;
		if (mFrame == null || mFrame.length != nv21.length) mFrame = new byte[nv21.length];
		int ySize = Math.min(mWidth * mHeight, nv21.length);
		System.arraycopy(nv21, 0, mFrame, 0, ySize);
		for (int i = ySize; i + 1 < nv21.length; i += 2) {
			mFrame[i] = nv21[i + 1];
			mFrame[i + 1] = nv21[i];
		}
		queueInput(mFrame, nv21.length);
	}
}
