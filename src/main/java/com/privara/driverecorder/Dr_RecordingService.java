package com.privara.driverecorder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.privara.encoder.CIH_MediaAudioEncoder;
import com.privara.encoder.CIH_MediaEncoder;
import com.privara.encoder.CIH_MediaMuxerWrapper;
import com.privara.encoder.CIH_MediaVideoEncoder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Background recording: records as the recording screen does, with kind 2 records, its preview in
 * a small overlay window. Started and stopped by the main menu; nothing binds to it.
 */
public class Dr_RecordingService extends Service implements SensorEventListener, LocationListener {
	private static final String TAG = "Dr_RecordingService";
	private static final int KIND_BACKGROUND = 2;
	private static final int KIND_EMERGENCY = 3;
	private static final long EMERGENCY_DELAY = 20000;	// ms from a shock to its kind 3 record

	private DriveRecorderData mDrSqlData;
	private WindowManager mWindowManager;
	private Dr_CameraGLView mCameraView;
	private CIH_MediaMuxerWrapper mMuxer;
	private Timer mTimer;
	private final Handler mHandler = new Handler();
	private SensorManager mSensorManager;
	private LocationManager mLocationManager;
	private final ArrayList<Dr_GpsDataItem> mGpsDataArray = new ArrayList<Dr_GpsDataItem>();
	private long mRecFileStartTime;
	private int mRecCode;
	private int mSubNo;
	private int mVideoWidth = 320;
	private int mVideoHeight = 240;
	private int mFrameRate;
	private long mRecEmergencyTime = 0;
	private boolean mDoRecEmergency = false;
	private float mEmergency;	// the last shock's acceleration, kept on its segment's records

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mDrSqlData = new DriveRecorderData(this);

		// 録画解像度・フレームレート（サービスの間は変わらない）
		switch (mDrSqlData.mnRecVideoSize) {
			case 2: mVideoWidth = 640; mVideoHeight = 480; break;
			case 3: mVideoWidth = 720; mVideoHeight = 480; break;
			case 4: mVideoWidth = 1280; mVideoHeight = 720; break;
		}
		mFrameRate = mDrSqlData.mnRecVideoQuality == 1 ? 5 : mDrSqlData.mnRecVideoQuality == 3 ? 25 : 15;

		// プレビュー用の小さなオーバーレイ
		mCameraView = new Dr_CameraGLView(this, null);
		mCameraView.setVideoSize(mVideoWidth, mVideoHeight);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(160, 120,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.x = mDrSqlData.mSvcLayoutX;
		lp.y = mDrSqlData.mSvcLayoutY;
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.addView(mCameraView, lp);
		mCameraView.onResume();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mTimer == null && CheckStorage()) {
			mRecCode = mDrSqlData.mnRecCode + 1;
			mSubNo = 1;
			StartGps();
			startRecording();
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null) mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
			mTimer = new Timer(true);
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							CheckRecording(false);
						}
					});
				}
			}, 100, 1000);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		CheckRecording(true);
		mCameraView.onPause();
		mWindowManager.removeView(mCameraView);
		super.onDestroy();
	}

	private void startRecording() {
		try {
			mMuxer = new CIH_MediaMuxerWrapper(this, ".mp4", mDrSqlData.msRecStorageDir);
			new CIH_MediaVideoEncoder(mMuxer, mEncoderListener, mVideoWidth, mVideoHeight, mFrameRate);
			if (mDrSqlData.mbUseAudioRec) new CIH_MediaAudioEncoder(mMuxer, mEncoderListener);
			mMuxer.prepare();
			mMuxer.startRecording();
			mRecFileStartTime = System.currentTimeMillis();
		} catch (IOException e) {
			Log.e(TAG, "startRecording:", e);
			mMuxer = null;
		}
	}

	/** Closes the segment when its time is up, after a shock's wait, or at the finish. */
	private void CheckRecording(boolean bFinish) {
		if (mMuxer == null) {
			if (bFinish) StopSession();
			return;
		}
		long now = System.currentTimeMillis();
		long sec = (now - mRecFileStartTime) / 1000;
		if (!bFinish && !mDoRecEmergency && (mRecEmergencyTime != 0 || sec < mDrSqlData.mnUnitRecSec)) return;

		String sVideoPath = mMuxer.getOutputPath();
		mMuxer.stopRecording();
		mMuxer = null;
		long vsize = new File(sVideoPath).length();
		AddRecData(KIND_BACKGROUND, sVideoPath, now, sec, vsize);
		if (mDoRecEmergency || mRecEmergencyTime != 0) {
			AddRecData(KIND_EMERGENCY, sVideoPath, now, sec, vsize);
			mDoRecEmergency = false;
			mRecEmergencyTime = 0;
			mEmergency = 0;
		}
		DoGpsFileSave(sVideoPath.replace("mp4", "gps"));
		mSubNo++;
		mDrSqlData.mnRecCode = mRecCode;
		mDrSqlData.SavePreferences();

		if (bFinish) {
			StopSession();
		} else if (CheckStorage()) {
			startRecording();
		}
	}

	/** Deletes the oldest with auto-delete; when recording must stop (mMaxFlg 2), stops the service. */
	private boolean CheckStorage() {
		for (int i = 0; i < 5; i++) {
			mDrSqlData.CheckStrageMax(false);
			if (mDrSqlData.mMaxFlg != 1) break;
			mDrSqlData.DeleteDrRecOldData();
		}
		if (mDrSqlData.mMaxFlg != 2) return true;
		sendBroadcast(new Intent(getString(R.string.msg_svc_stop)));
		stopSelf();
		return false;
	}

	private void StopSession() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
			mSensorManager = null;
		}
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
			mLocationManager = null;
		}
		mDrSqlData.BackupDB();
	}

	private void AddRecData(int kind, String sVideoPath, long endTime, long sec, long vsize) {
		Dr_RecDataItem item = new Dr_RecDataItem();
		item.reccode = mRecCode;
		item.subno = mSubNo;
		item.kind = kind;
		item.create_datetime_mills = mRecFileStartTime;
		item.start_datetime_mills = mRecFileStartTime;
		item.end_datetime_mills = endTime;
		item.videofilepath = sVideoPath;
		item.gpsfilepath = sVideoPath.replace("mp4", "gps");
		item.videodispsize = mDrSqlData.mnRecVideoSize;
		item.videoquality = mDrSqlData.mnRecVideoQuality;
		item.videofiletime = (int) sec;
		item.videofilesize = vsize;
		item.EmergencyRecAcceleration = mEmergency;
		mDrSqlData.AddDrRecData(item);
	}

	private final CIH_MediaEncoder.MediaEncoderListener mEncoderListener =
			new CIH_MediaEncoder.MediaEncoderListener() {
		@Override
		public void onPrepared(CIH_MediaEncoder encoder) {
			if (encoder instanceof CIH_MediaVideoEncoder) mCameraView.setVideoEncoder((CIH_MediaVideoEncoder) encoder);
		}

		@Override
		public void onStopped(CIH_MediaEncoder encoder) {
			if (encoder instanceof CIH_MediaVideoEncoder) mCameraView.setVideoEncoder(null);
		}
	};

	// ********************************************************************
	// GPS・加速度センサー
	// ********************************************************************
	private void StartGps() {
		if (!mDrSqlData.mbGpsLink) return;
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 10.0F, this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Dr_GpsDataItem item = new Dr_GpsDataItem();
		item.SetGpsData(System.currentTimeMillis(), location, mRecCode, mSubNo, mRecEmergencyTime, "");
		mGpsDataArray.add(item);
	}

	private void DoGpsFileSave(String sGpsFilePath) {
		if (mGpsDataArray.isEmpty()) {
			Location location = null;
			if (mLocationManager != null) location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			onLocationChanged(location);
		}
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(sGpsFilePath, true))) {
			for (Dr_GpsDataItem item : mGpsDataArray) {
				writer.write(item.LineData);
				writer.newLine();
			}
		} catch (IOException e) {
			Log.e(TAG, "gps log:", e);
		}
		mGpsDataArray.clear();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mRecEmergencyTime != 0 || mMuxer == null) return;
		float total = Math.abs(event.values[0]) + Math.abs(event.values[1]) + Math.abs(event.values[2]);
		int mode = mDrSqlData.mnEmergencyRecAccelerationMode;
		if ((mode == 1 && total > 50.0F) || (mode == 2 && total > 40.0F) || (mode == 3 && total > 30.0F)) {
			mRecEmergencyTime = EMERGENCY_DELAY;
			mEmergency = total;
			if (mLocationManager != null) {
				onLocationChanged(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			}
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mDoRecEmergency = true;
				}
			}, EMERGENCY_DELAY);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
