package com.privara.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * AAC sound from the microphone, read through AudioRecord on the encoder's thread.
 */
public class CIH_MediaAudioEncoder extends CIH_MediaEncoder {
	private static final String MIME_TYPE = "audio/mp4a-latm";
	private static final int SAMPLE_RATE = 44100;
	private static final int BIT_RATE = 64000;
	private static final int SAMPLES_PER_READ = 1024;

	private AudioRecord mAudioRecord;
	private final byte[] mPcm = new byte[SAMPLES_PER_READ * 2];

	public CIH_MediaAudioEncoder(CIH_MediaMuxerWrapper muxer, MediaEncoderListener listener) {
		super(muxer, listener);
	}

	@Override
	void createCodec() throws IOException {
		MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

		int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, mPcm.length * 4));
	}

	@Override
	void startRecording() {
		mAudioRecord.startRecording();
		super.startRecording();
	}

	@Override
	protected void feed() {
		int length = mAudioRecord.read(mPcm, 0, mPcm.length);
		if (length > 0) queueInput(mPcm, length);
	}

	@Override
	protected void onEnded() {
		mAudioRecord.stop();
		mAudioRecord.release();
	}
}
