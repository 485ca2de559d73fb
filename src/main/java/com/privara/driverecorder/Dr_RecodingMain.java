/*
 * Records driving video from the camera preview in timed segments, storing a database record and a
 * GPS text file for each segment and marking segments where a sharp jolt was sensed. Pressing
 * record starts GPS, builds a muxer with video and optional audio encoders, registers the
 * accelerometer and starts a one-second timer; pressing it again, or pausing the activity,
 * finishes the session. Each timer tick runs CheckRecording on the main thread, which updates the
 * clock and, once a segment is long enough, finished or flagged as an emergency, stops the muxer,
 * stores its records and GPS points, and then either starts the next segment or tears the session
 * down. A null mMuxer means no segment is being written, and a null mTimer means no session is
 * active. The emergency fields link the sensor callback, its delayed timer and CheckRecording.
 */
package com.privara.driverecorder;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.privara.encoder.CIH_MediaAudioEncoder;
import com.privara.encoder.CIH_MediaEncoder;
import com.privara.encoder.CIH_MediaMuxerWrapper;
import com.privara.encoder.CIH_MediaVideoEncoder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Dr_RecodingMain extends FragmentActivity implements SensorEventListener,LocationListener {

	private static final boolean DEBUG = false;
	private static final String TAG = "Dr_RecordingMain";

	/**
	 * Non-null only while the accelerometer listener is registered; it is set back to null on
	 * unregister so the teardown runs only once.
	 */
	private SensorManager mSensorManager = null;

	/**
	 * Holds the loaded settings and database access; the recording size, quality, unit length,
	 * storage flags and last recording code all come from here.
	 */
	private DriveRecorderData mDrSqlData = null;
	
	private boolean mbRecording = false;

	/**
	 * Drives the one-second CheckRecording tick; null means no recording session is active.
	 */
	private Timer mTimer = null;
	private Timer mTimerStart = null;
	private Timer mTimerSwitch = null;
	private Handler mHandler = new Handler();

	
	/**
	 * Session start time; the per-segment start and end below are reset for every segment and go
	 * into each record.
	 */
	private long mRecStartTime = 0;
	private long mRecFileStartTime = 0;
	private long mRecFileEndTime = 0;
	/**
	 * The session's code is one above the last saved code; mSubNo counts segments within the
	 * session, starting at 1.
	 */
	private int mRecCode = 0;
	private int mSubNo = 0;
	private boolean mBrightnessOnOff = true;
	private float mSystemBrightness;
	private int mSceneMode = 0;	// 0:normal 1:Night 
	private int mCameraFront=0;		// SwitchCameraに渡すカメラ番号 0/1

	/**
	 * 0 when no emergency is pending, 20000 from a detected jolt until EmergencyRec runs; used
	 * both as the timer delay in ms and as an offset that holds back segment splitting.
	 */
	private long mRecEmergencyTime = 0;
	/**
	 * Set by EmergencyRec or by finishing during a pending emergency; it forces a split and an
	 * extra kind 3 record.
	 */
	private boolean mDoRecEmergency = false;
	private float mEmergency;

	private String mEtc = "";

	// GPS関連

	private LocationManager mlocationManager = null;
	private boolean mGpsEnabled = false;
	private double mdLastLat=0.0d;
	private double mdLastLon=0.0d;
	private double mdLastAlti=0.0d;
	private double mdLastSpeed=0.0d;
	private String msLastGpsTime=null;
	
	/**
	 * GPS points gathered for the current segment; cleared after each segment's file is queued for
	 * writing.
	 */
	private ArrayList<Dr_GpsDataItem> mGpsDataArray = new ArrayList<Dr_GpsDataItem>();
	private Dr_EncryptionUtil mEncrypUtil = new Dr_EncryptionUtil();
	
	// *********************************************************************
	// 動画録画関連変数
	// *********************************************************************
    private ToneGenerator mToneGenerator;
	// for camera preview display
	private Dr_CameraGLView mCameraView;
	// for record time
	private TextView mRecTimerView;
	private ImageButton mRecordButton;
	private ImageButton mRecordButtonSvc;
	private ImageButton mButtonReturn;
	private ImageButton mButtonExposure;
	private ImageButton mButtonBrightness;
	private ImageButton mButtonDisp;
	private ImageButton mButtonDayNight;
	/**
	 * Shown while an emergency is pending and hidden again when it is resolved.
	 */
	private ImageButton mButtonProblem;
	// for scale mode display
	private TextView mScaleModeView;
	// for record start time display
	private TextView mRecStartTimeView;
	
	// muxer for audio/video recording
	private CIH_MediaMuxerWrapper mMuxer;

	// *********************************************************************
	// 画面とのリスナー定義
	// *********************************************************************
	// 仕組みとしては,ここの定義がsetOnClickListenerにセットされて,
	// onClickで呼び出されている
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
            case R.id.buttonSettingDisp:
                // Cycles through the three scale modes, for example 2 becomes (2 + 1) % 3 = 0.
                int scale_mode = (mCameraView.getScaleMode() + 1) % 3;
                mCameraView.setScaleMode(scale_mode);
                SetPreviewSize();
                updateScaleModeText();
                break;
            case R.id.buttonRecord:
            	// 容量オーバー時録画制限判定。容量オーバーなら強制的に自分で定義した文字を表示して、ここで処理を抜ける
                if(mDrSqlData.mMaxFlg == 2 && mMuxer == null) {
                	mDrSqlData.CheckStrageMax(true); 
                }else {
                	// 現在未録画状態なので、ここでレコーディング開始
	                if (mMuxer == null)
	                {
	                	mToneGenerator.startTone(ToneGenerator.TONE_CDMA_PRESSHOLDKEY_LITE);
	                	mRecordButton.setColorFilter(Color.RED);	// 右下の●を赤にし、録画中を判別させる
	                	
	                	mRecStartTime = System.currentTimeMillis();
	                	// The new code is written back to mDrSqlData only when the session
	                	// finishes, so the next session continues the numbering.
	                	mRecCode= mDrSqlData.mnRecCode + 1;
	                	mSubNo = 1;
	                	Date dateData = new Date(mRecStartTime);

	                   	SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
	                	mRecStartTimeView.setText(getString(R.string.video_start) + " " + sdf1.format(dateData));	                                                               

	                	// GPS starts before the muxer so that fixes arrive from the first segment;
	                	// SensorRegist also clears any leftover emergency state.
	                	StartGps();

	                	startRecording();

	                	SensorRegist();
	                	// nのミリ秒後に開始・nミリ秒間隔で指定メソッド呼び出し
	                	mTimer = new Timer(true);
                        mTimer.schedule(
                                new TimerTask() {
                                    @Override public void run() {
                                        mHandler.post( new Runnable() {
                                            @Override public void run() {
                                            	CheckRecording(1,false);
                                            }
                                        });
                                    }
                                },
                                100, 1000);
	                }
	                else 
	                {
	                	// A second press while recording finishes the session through the bFinish
	                	// path.
	                	CheckRecording(1,true);
	                }
				}

				break;
            case R.id.buttonRecSvc:
            	// Result code 1 is returned to the caller; the onPause that follows ends any
            	// active recording.
            	setResult(1,null);
            	finish();
                break;
            case R.id.buttonReturn:
            	finish();
            	break;
            case R.id.buttonBrightness:
            	if(mBrightnessOnOff) mBrightnessOnOff=false;
            	else mBrightnessOnOff=true;
            	SetBrightness(mBrightnessOnOff);
            	break;
            case R.id.buttonExposure:

            	// ターゲットカメラの設定
            	mCameraView.onPause();
            	mTimerSwitch = new Timer(true);
            	mTimerSwitch.schedule(
                        new TimerTask() {
                            @Override public void run() {
                                mHandler.post( new Runnable() {
                                    @Override public void run() {
                    		        	if (mCameraFront==0) mCameraFront=1;
                    		        	else mCameraFront=0;
                    		        	mCameraView.SwitchCamera(mCameraFront);
                    		        	
                    		        	mCameraView.onResume();                                                
                                    }
                                });
                            }
                        },
                        1000);
            	break;
            case R.id.buttonDayNight:
            	// Toggles between normal (0) and night (1); VideoModeText then appends the night
            	// label.
            	if(mSceneMode==0) mSceneMode=1;
            	else mSceneMode=0;
            	mCameraView.ScenePreview(mSceneMode);
            	VideoModeText();
            	break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dr_recoding_main);

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// 画面の明るさを保存し、録画中は画面を消さない
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Saved so that SetBrightness(true) can restore it after the screen was blanked.
		mSystemBrightness = lp.screenBrightness;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Released in onDestroy.
		mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		mDrSqlData = new DriveRecorderData(this);

		mCameraView = findViewById(R.id.cameraView);
		SetPreviewSize();
		mCameraView.setOnClickListener(mOnClickListener);
		mScaleModeView = findViewById(R.id.textScaleMode);
		mRecTimerView = findViewById(R.id.textRecordTime);
		mRecStartTimeView = findViewById(R.id.textRecordStartTime);
		mRecordButton = findViewById(R.id.buttonRecord);
		mRecordButton.setOnClickListener(mOnClickListener);
		mRecordButtonSvc = findViewById(R.id.buttonRecSvc);
		mRecordButtonSvc.setOnClickListener(mOnClickListener);
		mButtonReturn = findViewById(R.id.buttonReturn);
		mButtonReturn.setOnClickListener(mOnClickListener);
		mButtonExposure = findViewById(R.id.buttonExposure);
		mButtonExposure.setOnClickListener(mOnClickListener);
		mButtonBrightness = findViewById(R.id.buttonBrightness);
		mButtonBrightness.setOnClickListener(mOnClickListener);
		mButtonDisp = findViewById(R.id.buttonSettingDisp);
		mButtonDisp.setOnClickListener(mOnClickListener);
		mButtonDayNight = findViewById(R.id.buttonDayNight);
		mButtonDayNight.setOnClickListener(mOnClickListener);
		mButtonProblem = findViewById(R.id.buttonProblem);

		// ナビアプリがインストール済みなら広告を非表示
		AdView adView = findViewById(R.id.adRec);
		try {
			// If the navigation app's package is installed, the ad is hidden; if the lookup throws
			// NameNotFoundException, an ad is loaded instead.
			getPackageManager().getApplicationInfo(getString(R.string.navi_package_name), PackageManager.GET_META_DATA);
			adView.setVisibility(View.GONE);
		} catch (PackageManager.NameNotFoundException e) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		// 1秒後に表示設定ボタンを押してプレビュー表示を切り替える
		mTimerStart = new Timer(true);
		mTimerStart.schedule(
		        new TimerTask() {
		            @Override public void run() {
		                mHandler.post( new Runnable() {
		                    @Override public void run() {
		                    	mButtonDisp.performClick();
		                    }
		                });
		            }
		        },
		        1000);
	}
	
    /**
     * set preview video size from the recording size setting
     */
    private void SetPreviewSize() {
      	if(mDrSqlData!=null && mCameraView!=null) {
	      	// Size codes map 2 to 640x480, 3 to 720x480 and 4 to 1280x720; code 1 and any unknown
	      	// code give 320x240.
	      	switch(mDrSqlData.mnRecVideoSize) {
	        	// 640x480
	        	case 2: mCameraView.setVideoSize(640, 480);	break;
	        	// 720x480
	        	case 3: mCameraView.setVideoSize(720, 480);	break;
	        	// 1280x720
	        	case 4: mCameraView.setVideoSize(1280, 720);	break;
	            // 320x240
	        	case 1:
	        	default: mCameraView.setVideoSize(320, 240);break;
	      	}
      	}
    }

    private void updateScaleModeText() {
        mCameraView.getScaleMode();
    }

    /**
     * show video size / quality mode text
     */
    private void VideoModeText() {

    	// Builds the label as size text, a space, quality text, then the optional no-audio and
    	// night suffixes; for example size 4 and quality 3 give the video_mode4 text followed by
    	// the video_quality3 text.
    	String sVideoMode="";
    	switch(mDrSqlData.mnRecVideoQuality) {
    	//低画質
    	case 1: sVideoMode=getString(R.string.video_quality1); break;
    	//高画質
    	case 3: sVideoMode=getString(R.string.video_quality3); break;
    	//標準画質
    	case 2:
    	default: sVideoMode=getString(R.string.video_quality2); break;
    	}

    	switch(mDrSqlData.mnRecVideoSize) {
    	// 640x480
    	case 2: sVideoMode=getString(R.string.video_mode2) + " " + sVideoMode; break;
    	// 720x480
    	case 3: sVideoMode=getString(R.string.video_mode3) + " " + sVideoMode; break;
    	// 1280x720
    	case 4: sVideoMode=getString(R.string.video_mode4) + " " + sVideoMode; break;
        // 320x240
    	case 1:
    	default: sVideoMode=getString(R.string.video_mode1) + " " + sVideoMode; break;
      	}
      	if(!mDrSqlData.mbUseAudioRec) {
      		sVideoMode=sVideoMode + getString(R.string.video_noaudio);
      	}

    	if(mSceneMode==1) sVideoMode+="(Night Mode)";
        mScaleModeView.setText(sVideoMode);

    }

    // ********************************************************************
    // 録画開始処理
    // ********************************************************************
    // method when touch record button
    private void startRecording() {
        try {
            // A new muxer, and so a new .mp4 file in the storage directory, is created for every
            // segment.
            mMuxer = new CIH_MediaMuxerWrapper(this, ".mp4",mDrSqlData.msRecStorageDir);

	      	int nFrameRate;
	      	// Quality maps to frame rate: 1 gives 5, 2 gives 15, 3 gives 25, and any other value
	      	// gives 15.
	      	switch(mDrSqlData.mnRecVideoQuality) {
		    	//低画質
		    	case 1: nFrameRate=5; break;
		    	//標準画質
		    	case 2:	nFrameRate=15; break;
		    	//高画質
		    	case 3: nFrameRate=25; break;
				default:  nFrameRate=15;
	      	}

	      	switch(mDrSqlData.mnRecVideoSize) {
	            // 640x480
	        	case 2: new CIH_MediaVideoEncoder(mMuxer, mMediaEncoderListener, 640, 480,nFrameRate);	break;
	        	// 720x480
	        	case 3: new CIH_MediaVideoEncoder(mMuxer, mMediaEncoderListener, 720, 480,nFrameRate);	break;
	        	// 1280x720
	        	case 4: new CIH_MediaVideoEncoder(mMuxer, mMediaEncoderListener, 1280, 720,nFrameRate);	break;
	            // 320x240
	        	case 1: 
	        	default: new CIH_MediaVideoEncoder(mMuxer, mMediaEncoderListener, 320, 240,nFrameRate);break;
	      	}

            if(mDrSqlData.mbUseAudioRec) {
            		new CIH_MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            }
            
            VideoModeText();
       		// prepare must come before startRecording.
       		mMuxer.prepare();
       		mMuxer.startRecording();

            mbRecording = true;        
            // Segment timing starts only after the muxer has started; CheckRecording measures
            // elapsed time from here.
            mRecFileStartTime = System.currentTimeMillis();

        } catch (final IOException e) {
        	// The red marker is cleared; if mMuxer was never assigned it stays null, and the next
        	// CheckRecording tick ends the session.
        	mRecordButton.setColorFilter(0);	
            Log.e(TAG, "startCapture:", e);
        }
    }

    /**
     * method when stop recording
     */
    private void stopRecording() {

        // The null check lets repeated calls do nothing once the segment is stopped.
        if (mMuxer != null)
        {
        	mMuxer.stopRecording();
        	mMuxer = null;
	        mbRecording = false;        
	        // The check runs 5 s later, so the flag tested below comes from an earlier check.
	        ReqStrageMaxCheck();
	        // 容量超過フラグが立っていれば警告を表示
	        if(mDrSqlData.mMaxFlg == 1) {
	    	    Toast.makeText(this, getString(R.string.msg_20),
	                    Toast.LENGTH_LONG).show();
	        }      
        }     
        
    }

    // 5秒後に容量をチェックし、超過中なら古いデータの削除を最大5回繰り返す
    private void ReqStrageMaxCheck() {
		final Timer chkTimer = new Timer(true);
		chkTimer.schedule(
		        new TimerTask() {
		            @Override public void run() {
		                mHandler.post( new Runnable() {
		                    @Override public void run() {
		                		// At most five rounds: check capacity, stop once flag 1 is gone,
		                		// otherwise delete the oldest data and check again.
		                		for(int i=0;i<5;i++) {
		                			mDrSqlData.CheckStrageMax(false);
		                			if(mDrSqlData.mMaxFlg != 1) break;
		                			mDrSqlData.DeleteDrRecOldData();
		                		}
		        	        	
		                    }
		                });
		            }
		        },
		        5000 );

    }

    
    // 容量や時間チェック用メソッド
    private void CheckRecording(int kind,boolean bFinish) {
    	
    	// Without a session this is a no-op, so onPause can always call it.
    	if(mTimer == null)
    	{
    		return;
    	}
    	
    	// A muxer that failed to start ends the session: its timer, accelerometer and GPS are
    	// released.
    	if(mMuxer == null)
    	{
    		if(mSensorManager!=null) {
    			mSensorManager.unregisterListener(this);
    			mSensorManager=null;
    		}
    		StopGps();
    		mTimer.cancel();
    		mTimer = null;
    		return;
    	}
    	       	
    	String sVideoPath;
		long vsize;

        try {
            mRecFileEndTime = System.currentTimeMillis(); 
            // Seconds since the segment started; mRecFileStartTime is reset per segment.
            long DispSecs = (mRecFileEndTime - mRecFileStartTime) / 1000;			// タイマ表示＆録画データにセットするタイマ用

           	// Minutes are not capped; for example 125 s shows "02:05" and 6000 s shows "100:00".
           	String sDispTimer = String.format("%02d:%02d",(DispSecs/60), (DispSecs%60));
           	mRecTimerView.setText(sDispTimer);

       	    
        	// Keeps the unadjusted seconds for the record, because DispSecs is shifted by the
        	// emergency offset below.
        	long SetSecs=DispSecs;		// データに登録する録画時間
       	    // DispSecs is in seconds but mRecEmergencyTime holds 20000 while an emergency is
       	    // pending. For example, at 65 s it becomes 65 - 20000 = -19935, so the unit-length
       	    // split cannot fire until EmergencyRec resets the value to 0 or a finish or emergency
       	    // forces the split.
       	    DispSecs = DispSecs - mRecEmergencyTime;		// 緊急録画中はファイル分割を先送りする
                    
                   
            // Splits when the unit length is reached, on finish, or when an emergency has been
            // flagged.
            if((DispSecs >= mDrSqlData.mnUnitRecSec) || bFinish || mDoRecEmergency)
            {
                if(mMuxer != null)
                {
                	// The path is read before stopRecording clears mMuxer; the size is read after
                	// the file is closed.
                	sVideoPath = mMuxer.getOutputPath();
                	stopRecording();
                    vsize = new File(sVideoPath).length();
    	            AddRecData(kind,sVideoPath,SetSecs,vsize);
	                // GPSデータセーブ
    	            DoGpsFileSave(sVideoPath.replace("mp4", "gps"));
    	            mGpsDataArray.clear();
                
                    // Finishing while an emergency is still pending treats this segment as the
                    // emergency one right away.
                    if(bFinish && mRecEmergencyTime !=0) {
	  					mButtonProblem.setVisibility(View.GONE);
	  					mDoRecEmergency = true;
	  				}
	  				
	  				if(mDoRecEmergency)
	  				{
	  					mRecEmergencyTime = 0;
	  					mDoRecEmergency = false;
    	                // The emergency segment gets a second record of kind 3 with the same path,
    	                // time and size; mEmergency is reset afterwards so later records carry 0.
    	                AddRecData(3,sVideoPath,SetSecs,vsize);
    	                mEmergency = 0;
	  				}	         
	                // The segment's records above, the kind 3 one included, used the old mSubNo.
	                // Records added after this line carry the next number.
	                mSubNo= mSubNo + 1;
                	// When continuing, the main thread sleeps 300 ms before the next segment's
                	// muxer is created.
                	if(!bFinish)
                	{
        		        try {
        	                Thread.sleep(300);
        	            } catch (InterruptedException e) {
        	            }
                	    startRecording();               	
                	}
                    else
                    {
        	            // Finish path: releases the sensor, GPS and timer, resets the UI, saves
        	            // the last code and backs up the database.
        	            if(mSensorManager!=null) {
        	            	mSensorManager.unregisterListener(this);
        	            	mSensorManager=null;
        	            }
        	            StopGps();
 		                if(mTimer != null)
		                {
		                	mTimer.cancel();
		                	mTimer = null;
		                }
	  					mToneGenerator.startTone(ToneGenerator.TONE_CDMA_PRESSHOLDKEY_LITE);
	                    mRecordButton.setColorFilter(0);
	                                                               
	                    mDrSqlData.mnRecCode=mRecCode;
	                    mDrSqlData.SavePreferences();
           	
	                    // 録画タイマー表示を初期化
	                    mRecTimerView.setText("0:00");
	                    mRecStartTimeView.setText(getString(R.string.video_stop));
	                    mDrSqlData.BackupDB();
             
                   }
	            }

	        }
        }
        catch(Exception e)
        {
        	// Errors are only printed; the timer keeps ticking and retries on the next second.
        	e.printStackTrace();
        }
    }

 	/**
 	 * Size comes from available() on a FileInputStream; it is 0 when f is not a regular file or
 	 * opening fails.
 	 */
 	public static long getFileSize(File f){
		long size = 0;
	  
	    if(f.isFile()){
	        FileInputStream fis = null;
	     try {
	         fis = new FileInputStream(f);
	         size = fis.available();
	    } catch (IOException e){
	    } finally {
	        if ( fis != null ) {
	            try{ fis.close(); } catch (IOException e) {}
	        }
	    }
	  }
	  return size;
	}

	// ********************************************************************
    // 録画データを登録
    // ********************************************************************
 	private void AddRecData(int kind,String sVideoPath,long vtime,long vsize) {
 		// Create and start time are both the segment start; the GPS path uses the same rename as
 		// DoGpsFileSave.
 		Dr_RecDataItem item = new Dr_RecDataItem();
 		item.reccode=mRecCode;
 		item.subno=mSubNo;
        item.create_datetime_mills=mRecFileStartTime;
	    item.start_datetime_mills=mRecFileStartTime;
        item.end_datetime_mills=mRecFileEndTime;
	    item.videofilepath=sVideoPath;
	    item.gpsfilepath=sVideoPath.replace("mp4", "gps");
		item.kind=kind;
		item.videodispsize = mDrSqlData.mnRecVideoSize;
		item.videoquality = mDrSqlData.mnRecVideoQuality;
        item.videofiletime = (int)vtime;
        item.videofilesize = vsize;
        // Still set when the kind 1 record of an emergency segment is written, because it is reset
        // only after the kind 3 record.
        item.EmergencyRecAcceleration=mEmergency;
		mDrSqlData.AddDrRecData(item);
   }

	/**
	 * Turning the screen off first saves the current brightness and turning it on restores it, so
	 * two toggles return to the earlier level.
	 */
	private void SetBrightness(boolean onoff) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if(onoff) {
			// 画面オン
			lp.screenBrightness=mSystemBrightness;
			getWindow().setAttributes(lp);
		}
		else {
			// 画面オフ
			mSystemBrightness=lp.screenBrightness;
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
			getWindow().setAttributes(lp);
		}

	}
	
	@Override
	protected void onDestroy() {
		mToneGenerator.release();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the activity finishes any session before the preview is paused and brightness
		// restored.
		CheckRecording(1,true);

		mCameraView.onPause();
		
		SetBrightness(true);
	}


	/**
	 * Links the video encoder to the camera view when it is prepared and unlinks it when it stops;
	 * audio encoders are ignored.
	 */
	private final CIH_MediaEncoder.MediaEncoderListener mMediaEncoderListener = new CIH_MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final CIH_MediaEncoder encoder) {
            if (DEBUG) Log.v(TAG, "onPrepared:encoder=" + encoder);
            if (encoder instanceof CIH_MediaVideoEncoder)
                mCameraView.setVideoEncoder((CIH_MediaVideoEncoder)encoder);
        }

        @Override
        public void onStopped(final CIH_MediaEncoder encoder) {
            if (DEBUG) Log.v(TAG, "onStopped:encoder=" + encoder);
            if (encoder instanceof CIH_MediaVideoEncoder)
                mCameraView.setVideoEncoder(null);
        }
    };

	@Override
	protected void onResume() {
		super.onResume();
		

		mCameraView.onResume();
		// Preferences are reloaded on every resume so changes made in Dr_Preference update the
		// preview size and label.
		mDrSqlData.LoadPreferences();
      	int scale_mode = mCameraView.getScaleMode();
      	mCameraView.setScaleMode(scale_mode);
    	SetPreviewSize();
    	// 画質モードを表示
		VideoModeText();
    	updateScaleModeText();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	   
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        final int id = item.getItemId();
        switch (id){
        	
        case android.R.id.home:
        	finish();
        	break;
        	
        case R.id.action_settings:
            // Opens the settings screen and still returns the superclass result.
            final Intent intent = new Intent(this, Dr_Preference.class);
            startActivity(intent);
            result = super.onOptionsItemSelected(item);
            break;
            
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    private void SensorRegist() {
	    // Clears emergency state, then registers every accelerometer the device reports, at UI
	    // rate.
	    mRecEmergencyTime=0;
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
	   	for(Sensor sensor : sensors){
	   		switch(sensor.getType()){
	   		case Sensor.TYPE_ACCELEROMETER:
	   			mSensorManager.registerListener(this,sensor,SensorManager.SENSOR_DELAY_UI);
	   			break;
	   		default:
	   			break;
	   		}
	   	}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch(event.sensor.getType()){
    	case Sensor.TYPE_ACCELEROMETER:
			// While an emergency is pending, further readings are ignored, so there is at most one
			// trigger per 20 s window.
			if(mRecEmergencyTime!=0) break;	// すでに緊急モード動作中は以下の処理は不要
	        // Sum of absolute axis values; for example (9.8, 30, 12) gives 51.8, which exceeds the
	        // limits of modes 1 (50), 2 (40) and 3 (30), while any other mode never triggers.
	        float totalvalue =
		        	Math.abs(event.values[0])
		        	+ Math.abs(event.values[1])
		            + Math.abs(event.values[2]);
        			
		    Log.d("SENSOR", "1->" + Double.toString(totalvalue));
				    
		    boolean bEmergency = false;
		    if (mDrSqlData.mnEmergencyRecAccelerationMode == 1 
		    		&& totalvalue > 50.0F) {
		    	bEmergency = true;
			} else if (mDrSqlData.mnEmergencyRecAccelerationMode == 2 
					&& totalvalue > 40.0F) {
		    	bEmergency = true;
			} else if (mDrSqlData.mnEmergencyRecAccelerationMode == 3 
					&& totalvalue > 30.0F) {
		    	bEmergency = true;
			} 
			
			if(bEmergency)
			{
				// ま、何らかの音を出すようにするか
				mToneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE);
				mButtonProblem.setVisibility(View.VISIBLE);
				mEmergency = totalvalue;
			    mRecEmergencyTime=20000;
			    
				// Records a point from the last known fix right away; since mRecEmergencyTime is
				// already 20000, the point carries the emergency marker.
				if(mlocationManager!=null) {
	    			Location location = mlocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    			onLocationChanged(location);
				}
	            // After 20000 ms EmergencyRec flags the split, which the next CheckRecording tick
	            // performs.
	            Timer emTimer = new Timer(true);
	            emTimer.schedule(
	                    new TimerTask() {
	                        @Override public void run() {
	                            mHandler.post( new Runnable() {
	                                @Override public void run() {
	                                	EmergencyRec();
	                                }
	                            });
	                        }
	                    },
	                    mRecEmergencyTime );
			}

			
		break;
		default:
			break;
		}
		
	}

	/**
	 * Clearing the offset lets CheckRecording's unit-length test work again, and the flag forces
	 * the split on the next tick.
	 */
	private void EmergencyRec() {
		mButtonProblem.setVisibility(View.GONE);
		mRecEmergencyTime=0;
		mDoRecEmergency = true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Returns 0 on success, 1 if a file cannot be opened, and 2 on another I/O error.
	 */
	private int FileCopy(String file_src,String file_dist){
		int err = 0;
		File fi = new File(file_src);
		File fo = new File(file_dist);
		try {
		    FileInputStream fis = new FileInputStream(fi);
		    FileChannel chi = fis.getChannel();
		    FileOutputStream fos = new FileOutputStream(fo);
		    FileChannel cho = fos.getChannel();
		    chi.transferTo(0, chi.size(), cho);
		    chi.close();
		    cho.close();
		} catch (FileNotFoundException e) {
		    err = 1;
		} catch (IOException e) {
		    err =2;
		}
		return err;
	}
	
	// ********************************************************************
	// GPS関係処理
	// ********************************************************************
	private void StartGps() {
		// With GPS linking off, mlocationManager is null, so StopGps and the fallback fix lookups
		// skip it.
		if(!mDrSqlData.mbGpsLink) { 
		    Toast.makeText(this, getString(R.string.msg_14),Toast.LENGTH_LONG).show();
		    mlocationManager=null;
		    return;
		} else {
			// GPS機能の稼動状態を確認
			mGpsDataArray.clear();
			mlocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if(mlocationManager!=null) mGpsEnabled = mlocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER );
			// Updates are requested only when GPS hardware exists and the provider is already
			// enabled; the settings dialog does not request them in this session.
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
				// ＧＰＳ非対応のスマートフォンの場合の処理
				mGpsEnabled = false;
			    Toast.makeText(this, getString(R.string.msg_11),Toast.LENGTH_LONG).show();
			}else if (!mGpsEnabled) {
			    // ＧＰＳ設定が無効の場合、ＧＰＳ設定boxの表示
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(getString(R.string.msg_13));
			    builder.setMessage(getString(R.string.msg_12));
			    builder.setPositiveButton(getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int whichButton) {
			            Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			            startActivity(callGPSSettingIntent);
			        }
			    });
			    builder.setNegativeButton(getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
						mToneGenerator.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);

					    Toast.makeText(Dr_RecodingMain.this, getString(R.string.msg_14),Toast.LENGTH_LONG).show();
			            
			        }
			    });
			    builder.create();
			    builder.show();
			}else{
			    // 最短間隔・10m移動ごとにGPS更新を要求
				mlocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 10.0F, this);
			}
		}
	}
	private void StopGps() {
		if (mlocationManager != null) {
		    //更新を停止
		    mlocationManager.removeUpdates(this);
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Each fix is tagged with the current code, segment number, emergency offset and mEtc.
		Dr_GpsDataItem GpsDataItem = new Dr_GpsDataItem();
		GpsDataItem.SetGpsData(System.currentTimeMillis(), location,mRecCode,mSubNo,mRecEmergencyTime,mEtc);
		mGpsDataArray.add(GpsDataItem);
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

	
	private void DoGpsFileSave(String sGpsFilePath) {
		Location location = null;
		// An empty segment still gets one point built from the last known fix.
		if(mGpsDataArray.size()==0) {
			if(mlocationManager != null) location = mlocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Dr_GpsDataItem GpsDataItem = new Dr_GpsDataItem();
			GpsDataItem.SetGpsData(System.currentTimeMillis(), location,mRecCode,mSubNo,mRecEmergencyTime,mEtc);
			mGpsDataArray.add(GpsDataItem);
		}
        try {
        	GpsDataSaveTask task = new GpsDataSaveTask(mGpsDataArray);
    		task.execute(sGpsFilePath);
        }
        catch(Exception e)
        {
        }
        
	}
	
	// 非同期実行（メインスレッドとは別スレッドとして処理）
	class GpsDataSaveTask extends AsyncTask<String, Integer, Integer> {
		/**
		 * A private copy, so the activity can clear and refill its own list while this writes.
		 */
		private ArrayList<Dr_GpsDataItem> mGpsDataList;
		/*===================================================================================
		 *  コンストラクタ
		 ===================================================================================*/
		public GpsDataSaveTask(ArrayList<Dr_GpsDataItem> GpsDataList) {
			mGpsDataList = new ArrayList<Dr_GpsDataItem>(GpsDataList);
		}
		/*===================================================================================
		 *  非同期処理
		 ===================================================================================*/
		@Override
		protected Integer doInBackground(String... params) {
			
			// バッファに直前の操作が残っている可能性があるので少し待つ
		    try {
		        Thread.sleep(500);
		    } catch (InterruptedException e) {
		    }

			// Opened in append mode, so if the file exists the lines are added after its content;
			// each item's LineData becomes one line.
			try (OutputStream Stream = new FileOutputStream(params[0],true);
				BufferedWriter Writer = new BufferedWriter(new OutputStreamWriter(Stream))) {
				for(Dr_GpsDataItem item : mGpsDataList) {
					Writer.write(item.LineData);
					Writer.newLine();
				}
		        Writer.flush();
		        Writer.close();
			} catch(IOException e) {
				// -1 on error, 0 on success; onPostExecute ignores the result.
				return -1;
			}
			return 0;
		}
		/*===================================================================================
		 *  非同期処理終了時
		 ===================================================================================*/
		@Override
		protected void onPostExecute(Integer result) {
		}
	}

}
