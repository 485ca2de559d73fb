/*
 * Plays a list of recorded drive videos handed over in the launching Intent as parallel lists of
 * video paths, GPS log paths, titles, start times and ids, with mTargetIndex picking the current
 * entry. When a video is prepared it loads the matching GPS log, starts playback and schedules a
 * one-second timer whose task is posted to the UI thread to run ProtGpsData. ProtGpsData turns the
 * playback position into a recorded time and walks the map camera, marker and red track forward
 * through the GPS points up to that time. The next and back buttons and playback completion change
 * the index, cancel the timer and set a new path, so the same prepare listener restarts the cycle.
 * The map button switches between two video layouts and a map layout; the delete and save dialogs
 * change the stored record and set mExitUpdate, which ExitPlayer hands back to the caller.
 */
package com.privara.driverecorder;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Dr_VideoPlayer extends FragmentActivity  {

	private ImageButton mButtonMap =null;
	private ImageButton mButtonExit =null;
	private ImageButton mButtonNext =null;
	private ImageButton mButtonBack =null;
	private ImageButton mButtonProblem =null;
	private View mViewMap  = null;
    private TextView mTextMsg=null;
    private TextView mTextGpsMsg=null;
	private VideoView mVideoView =null;

	/**
	 * Set from the Intent in onCreate, then overwritten in SetupVideoDisplay and on every track
	 * change from the lists at mTargetIndex.
	 */
	private String msVideoFileName ="";
	private String msGpsFileName  ="";
	private String msTitleName    ="";
	private String msResult;
    /**
     * Recording start time of the current video, in milliseconds; ProtGpsData adds the playback
     * position to it to get the recorded time being shown.
     */
    private long mnStartTime =0;
    /**
     * Playback position in milliseconds from the last ProtGpsData tick; onPrepared seeks back to
     * it after a pause.
     */
    private int mnLastPos =0;
    private int mnId =0;
    private int mnRecCode =0;
    private int mnSubNo =0;
    private int mnVideoDispSize =1; // 0:フル　1:中 2:小
    private boolean mbMapMode =false;
    private ActionBar mActionBar =null;
    private ToneGenerator mToneGenerator =null;
    private int mDisplayWidth  = 1280;
    private int mDisplayHeight = 720;


    // タイトル
	private ArrayList<String> mTitleArray =null;
	// ビデオ保存先パス
	private ArrayList<String> mVideoPathArray =null;
	// GPSログ保存先パス
	private ArrayList<String> mGpsPathArray =null;
	// 記録時刻
	private long [] mStartTimeArray =null;
	// 記録ID
	private int [] mIdArray =null;
	// 何個目の再生かを記録
    private int mTargetIndex =0;

	private DriveRecorderData mDrSqlData = null;
	private MediaPlayer mMediaPlayer = null;

	private MediaController mMediaController = null;

	/**
	 * Stays null until SetupMap gets a map from the fragment, so all map drawing is skipped until
	 * the map layout has been opened once.
	 */
	private GoogleMap mMap=null;
	private ArrayList<Dr_GpsDataItem> mGpsDataArray = new ArrayList<Dr_GpsDataItem>();
	// 現在再生中のGPSデータ
	private int mGpsProtPoint =0;
	/**
	 * Coordinates of the last plotted GPS point, used as the start of each bearing and track
	 * segment and as the marker's first position; a zero in either one makes the map fall back to
	 * TOKYO.
	 */
	private double mLastTargetLat =35.681382;
	private double mLastTargetLon =139.766084;
	private Marker mMarker=null;
    private static final LatLng TOKYO = new LatLng(35.681382, 139.766084);
    private int mVideoViewMode =0; // 0:地図表示 1,2:ビデオ表示
    /**
     * Null whenever no timer is scheduled; each place that creates one checks for null first, so
     * at most one timer from this code runs at a time.
     */
    private Timer mTimer =null;
    /**
     * Created on the activity's thread when the activity is constructed, so runnables posted from
     * the timer's background thread run where views and the map may be touched.
     */
    private Handler mHandler = new Handler();
    private boolean mExitUpdate;    // Exit時にUPDATE引数にtrueを返すかどうか
    private View mdecor;
    private boolean mPauseFlg = false;   // バックグランドフラグ
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dr_videoplayermap);

		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);  // 戻るボタンの表示

		// スリープさせない
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 画面サイズの取得
		Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
	    display.getSize(size);
	    mDisplayWidth = size.x;
	    mDisplayHeight = size.y;

        mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		// DBインスタンス作成
		mDrSqlData = new DriveRecorderData(this);

		// The five list extras must be non-null, of equal length, and STARTPOINT must be a valid
		// index into them; SetupVideoDisplay reads them without any checks.
		Intent inte = getIntent();
		msVideoFileName = inte.getStringExtra("VIDEOFILENAME");
		msGpsFileName = inte.getStringExtra("GPSFILENAME");
		msResult = inte.getStringExtra("RESULT");
		mnRecCode = inte.getIntExtra("RECCODE", 0);
		mnSubNo = inte.getIntExtra("SUBNO", 1);
		mnVideoDispSize = inte.getIntExtra("VIDEODISPSIZE", 1);


		mTargetIndex = inte.getIntExtra("STARTPOINT", 0);

	    mVideoPathArray = inte.getStringArrayListExtra("VIDEOARRAY");
		mGpsPathArray = inte.getStringArrayListExtra("GPSARRAY");
		mTitleArray = inte.getStringArrayListExtra("TITLEARRAY");
		mStartTimeArray = inte.getLongArrayExtra("TIMEARRAY");
		mIdArray = inte.getIntArrayExtra("IDARRAY");

		SetupVideoDisplay();
		// 前回ビデオ表示のモードを読み込み
		if( mDrSqlData.mbMapMode ){
			mVideoViewMode = 2;
			mButtonMap.performClick();
		}
		else {
		  ChangeVideoLayout(1);
		}
	}

	@Override
    protected void onPause() {
		// The timer and playback are stopped before the state is saved; mPauseFlg then tells the
		// next onPrepared to seek back to mnLastPos instead of starting over.
		if( mTimer != null ){
			mTimer.cancel();
			mTimer = null;
		}
        mVideoView.stopPlayback();
		// Saves the current map mode, together with a fixed unit value of 20, into the preferences
		// store.
		mDrSqlData.mnUnitRecSec = 20;
		mDrSqlData.mbMapMode = mbMapMode;
		mDrSqlData.SavePreferences();   // 前回位置などのプリファレンス
		mPauseFlg = true;

        super.onPause();
    }
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Frees the ToneGenerator created in onCreate; it must not be used after this point.
		mToneGenerator.release();
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dr__video_player, menu);
		return true;
	}

	/**
	 * Looks up the views, loads the entry at mTargetIndex and attaches every listener once; later
	 * track changes only call setVideoPath and rely on the prepare and completion listeners
	 * registered here.
	 */
	private void SetupVideoDisplay()
	{
		mButtonMap = findViewById(R.id.buttonMap);
		mButtonExit = findViewById(R.id.buttonReturn);
		mButtonNext = findViewById(R.id.buttonNext);
		mButtonBack = findViewById(R.id.buttonBack);
		mButtonProblem = findViewById(R.id.buttonProblem);
		mTextMsg    = findViewById(R.id.textMsgV);
		mTextGpsMsg    = findViewById(R.id.textGpsMsg);

		mViewMap = findViewById(R.id.map);
		mViewMap.setVisibility(View.GONE);

		// ナビボタンを非表示にするか否か
		mdecor = getWindow().getDecorView();



		mVideoView = findViewById(R.id.videomain);

		// 値設定
		msVideoFileName=mVideoPathArray.get(mTargetIndex);
		msGpsFileName  =mGpsPathArray.get(mTargetIndex);
		msTitleName    =mTitleArray.get(mTargetIndex);
		mnStartTime    =mStartTimeArray[mTargetIndex];
		mnId    =mIdArray[mTargetIndex];

		//
		// 表示・地図ボタン
		mButtonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 画像サイズ切り替えの場合
    			if ( mVideoViewMode == 2){
    				mbMapMode = true;
    			}
    			else {
    				mbMapMode = false;
    			    if (mVideoViewMode ==1 )  mVideoViewMode =2;
    			    else                      mVideoViewMode =1;
    			}

            	// 地図表示の場合
            	if( mbMapMode ){
            		// The map is created on the first switch to map mode only, and is reused after
            		// that.
            		if( mMap == null ){
            		   SetupMap();
            		}
            		mViewMap.setVisibility(View.VISIBLE);
            		ChangeVideoLayout(0);
            	}
            	else {
            		mViewMap.setVisibility(View.GONE);
            		ChangeVideoLayout(mVideoViewMode);
            	}
            }
		});

		//
		mButtonExit.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
        	   // Puts the result into the Intent before finish so the caller gets the id and the
        	   // update flag.
        	   ExitPlayer(mnId,mExitUpdate);
        	   finish();
           }
		});
		//
		mButtonNext.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	               mToneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);
        	       // A short press moves one entry forward, while a long press jumps to the last
        	       // entry.
        	       ReqPlayNext(false);
	           }
		});
		mButtonNext.setOnLongClickListener(new View.OnLongClickListener() {
	           @Override
	           public boolean onLongClick(View v) {
	               mToneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);
        	       ReqPlayNext(true);
        	       // Returning false lets the click handling go on after the long press.
        	       return false;
	           }
		});
		//
		mButtonBack.setOnClickListener(new View.OnClickListener() {
	           @Override
	           public void onClick(View v) {
	               mToneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);
        	       ReqPlayPrev(false);
	           }
		});
		mButtonBack.setOnLongClickListener(new View.OnLongClickListener() {
	           @Override
	           public boolean onLongClick(View v) {
	               mToneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);
        	       ReqPlayPrev(true);
        	       return false;
	           }
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {

				// Moves on only if continuous play is enabled and the finished player reported a
				// non-zero video height.
				if( mDrSqlData.mbPlayContinue &&mp.getVideoHeight() > 0 ){
				    ReqPlayNext(false);
				}
			}
		});

		try {
			// This controller consumes every key event it receives and handles none of them.
			mMediaController = new MediaController(this){
				@Override
				public void hide() {
					super.hide();
				}
				@Override
				public boolean dispatchKeyEvent(KeyEvent event) {
		            //Do nothing
		            event.getKeyCode();

					return true;
				}
			};
			mMediaController.setAnchorView(mVideoView);
			mVideoView.setMediaController(mMediaController);


			mVideoView.setVideoPath(msVideoFileName);
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Kept so that ProtGpsData can read the playback position on each tick.
					mMediaPlayer = mp;

					// After onPause has run, the first newly prepared video only seeks back to
					// mnLastPos, the position ProtGpsData read last. It skips GPS loading, start and
					// timer setup; the videos prepared after it play as usual.
					if( mPauseFlg ){
					mPauseFlg = false;
					mp.seekTo(mnLastPos);
					}
					else {

					// Whenever a seek on this player completes and no timer exists, a new
					// one-second timer is started so GPS tracking goes on.
					mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						@Override
						public void onSeekComplete(MediaPlayer mp) {
							if( mTimer == null ){
				            	mTimer = new Timer(true);
				            	// The task runs on the Timer's own thread, so it only posts
				            	// ProtGpsData to mHandler; the first run comes after 1 ms and then
				            	// every 1000 ms.
				            	mTimer.schedule(new TimerTask() {
									@Override
									public void run() {
                                            mHandler.post(new Runnable(){
												@Override
												public void run() {
													ProtGpsData();
												}
                                            });
									}
				            		}, 1, 1000);
                             }
						}
					});
					mVideoView.getDuration();
					mMediaController.show( 1000 );

					// GPSデータロード
					LoadGpsData(msGpsFileName);

					// タイトル設定
					mActionBar.setTitle(msTitleName);

					mVideoView.start();
					// Resets the GPS cursor so the new video's track is replayed from its first
					// point.
					mGpsProtPoint = 0;
					// The timer was cancelled and set to null by the track change or by onPause,
					// so a fresh one is created here for the new video.
					if( mTimer == null ){
					  mTimer = new Timer(true);
					  mTimer.schedule(new TimerTask() {
							@Override
							public void run() {
                                    mHandler.post(new Runnable(){
										@Override
										public void run() {
											ProtGpsData();
										}
                                    });
							}
					  		}, 1, 1000);
					  }

				}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 時間を指定してナビバー非表示
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					// The posted runnable has an empty body, so this has no visible effect.
					new Handler().postDelayed(NavibarClose, 3000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});

		// 広告ビューを設定する
		AdView adView = this.findViewById(R.id.adPlay);
		// ナビアプリがインストール済みなら広告を表示しない
		try {
			PackageManager  pm = getPackageManager();
			// This throws NameNotFoundException when the package is not installed; only in that
			// case does the catch block load an ad.
			pm.getApplicationInfo(getString(R.string.navi_package_name),PackageManager.GET_META_DATA);

			adView.setVisibility(View.GONE);

		} catch (PackageManager.NameNotFoundException e) {
			// 広告を読み込む際に使用するAdRequestオブジェクトを生成する
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}
		private final Runnable NavibarClose = new Runnable() {
			@Override
			public void run() {
			}
		};

		/**
		 * With five entries and the index at 2, a short press moves to 3 and a long press moves to
		 * 4; at index 4 only the toast is shown.
		 */
		private void ReqPlayNext( boolean bLongClick )
		{

	       	if( mTargetIndex+1 >= mVideoPathArray.size() ) {
	       		Toast.makeText(Dr_VideoPlayer.this, getString(R.string.msg_23), Toast.LENGTH_LONG).show();
       	    }
    	    else {
	  		    if( mTargetIndex+1 < mVideoPathArray.size() ){
                    if( bLongClick ){
                    	mTargetIndex = mVideoPathArray.size()-1;
                    }
                    else {
  	   		             mTargetIndex++;
                    }
  	   		    }

  	   		    try {
  	   		    	// Playback is stopped, and the timer cancelled, before the new path is set, so
  	   		    	// no tick reads a player that is being replaced and onPrepared finds mTimer
  	   		    	// null.
  	   		    	mVideoView.stopPlayback();

	  	     	    // 値設定
	   	       		msVideoFileName=mVideoPathArray.get(mTargetIndex);
	   	    		msGpsFileName  =mGpsPathArray.get(mTargetIndex);
	   	    		msTitleName    =mTitleArray.get(mTargetIndex);
	   	    		mnStartTime    =mStartTimeArray[mTargetIndex];
	   	    		mnId           =mIdArray[mTargetIndex];

	    			if( mTimer != null ){
	    				mTimer.cancel();
	    				mTimer = null;
	    			}

			        // Setting the path triggers preparation, and the listener from
			        // SetupVideoDisplay then loads the GPS log, sets the title and starts the
			        // video.
			        mVideoView.setVideoPath(msVideoFileName);
		  		} catch (Exception e) {
					e.printStackTrace();
				}

        	}

		}
		/**
		 * ビデオ表示レイアウト変更　0:地図表示 1,2:ビデオ表示
		 * @param mode
		 */
		private void ChangeVideoLayout(int mode){
			// ビデオレイアウト変更
			android.view.ViewGroup.LayoutParams params = mVideoView.getLayoutParams();
			// The casts to LinearLayout.LayoutParams require the VideoView's parent to be a
			// LinearLayout.
			switch( mode ){
			// Mode 0 (map): width 0 with weight 7 lets the video share the row with the map in
			// proportion to the weights.
			default:
				params.height = ViewGroup.LayoutParams.FILL_PARENT;
				params.width = 0;
				((LinearLayout.LayoutParams) params).weight = 7;
				break;
			case 1:
				// Mode 1 uses the full display height measured in onCreate.
				params.height = mDisplayHeight;
				if( mnVideoDispSize == 1 ) {
					params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				else {
					params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				((LinearLayout.LayoutParams) params).weight = 0;
				break;
			case 2:
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				((LinearLayout.LayoutParams) params).weight = 7;
				break;
			}
			mVideoView.setLayoutParams(params);
			mVideoView.invalidate();
			// Records the applied mode, which is the value the map button reads on its next click.
			mVideoViewMode = mode;
		}


		/**
		 * Mirrors ReqPlayNext: a short press goes back one entry and a long press goes to index 0;
		 * at index 0 only the toast is shown.
		 */
		private void ReqPlayPrev( boolean bLongClick  )
		{
	       	if( mTargetIndex <= 0 ) {
	       		Toast.makeText(Dr_VideoPlayer.this, getString(R.string.msg_24), Toast.LENGTH_LONG).show();
      	    }
    	    else {
	  		    if( mTargetIndex > 0 ){
	  		    	if( bLongClick ){
	  		    		mTargetIndex = 0;
	  		    	}
	  		    	else {
	  		             mTargetIndex--;
	  		    	}
	  		    }
	  		    try {
	  				mVideoView.stopPlayback();

	  	     	    // 値設定
	   	       		msVideoFileName=mVideoPathArray.get(mTargetIndex);
	   	    		msGpsFileName  =mGpsPathArray.get(mTargetIndex);
	   	    		msTitleName    =mTitleArray.get(mTargetIndex);
	   	    		mnStartTime    =mStartTimeArray[mTargetIndex];
                    mnId           =mIdArray[mTargetIndex];
                    if( mTimer != null ){
          				mTimer.cancel();
        				mTimer = null;
        			}

			        mVideoView.setVideoPath(msVideoFileName);

		  		} catch (Exception e) {
					e.printStackTrace();
				}
        	}

		}



		private void SetupMap()
		{
			// The map is obtained only when Play services report SUCCESS; otherwise mMap stays
			// null and every map step below is skipped.
			int iRes = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (iRes == ConnectionResult.SUCCESS) {
				//すでにGooglePlayサービスをインストール済みの場合はMAPを表示させる
				mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			} else if (GooglePlayServicesUtil.isUserRecoverableError(iRes)) {
				//GooglePlayサービスのインストールが必要の場合はダイアログを表示
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(iRes, this, 0);
				if (dialog != null) {
				    // The dialog is built again with a cancel listener, so dismissing it closes
				    // the player.
				    dialog = GooglePlayServicesUtil.getErrorDialog(iRes, this, 1, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						//ダイアログのキャンセルボタンが押された場合、このActivityを終了させる。
				    	finish();
					}
					});
				    dialog.show();
				}
			}

			if( mMap != null ){
    		    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

				LatLng location =new LatLng(mLastTargetLat, mLastTargetLon);
				// A zero in either coordinate means no GPS position is known yet, so the view
				// opens on TOKYO.
				if( mLastTargetLat ==0 ||  mLastTargetLon ==0 ){
					location = TOKYO;
				}
				// マーカーを追加
			    MarkerOptions options = new MarkerOptions();


                // アイコンビットマップを設定
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.navimark);
                options.icon(icon);
				options.position(location);
			    mMarker = mMap.addMarker(options);
			    mMarker.setVisible(true);

			    // Zoom 18 is the same street-level zoom that NowMapPosition uses.
			    CameraPosition cameraPos = new CameraPosition.Builder()
				.target(location).zoom(18.0f).build();
			    mMap.moveCamera(CameraUpdateFactory
				.newCameraPosition(cameraPos));

			    UiSettings settings = mMap.getUiSettings();
			    settings.setMyLocationButtonEnabled(false);
			    settings.setIndoorLevelPickerEnabled(false);
			    settings.setCompassEnabled(true);
			    // Sets the preference for whether scroll gestures are enabled.
			    settings.setScrollGesturesEnabled(true);
			    // Sets the preference for whether tilt gestures are enabled.
			    settings.setTiltGesturesEnabled(true);
			    // Sets the preference for whether zoom gestures are enabled.
			    settings.setZoomGesturesEnabled(true);
			    // Sets the preference for whether rotate gestures are enabled.
                settings.setRotateGesturesEnabled(true);
			}
			// The toast is shown when no network is connected, whether or not the map was created.
			if(!netWorkCheck(this)){
			    Toast.makeText(this, getString(R.string.msg_22), Toast.LENGTH_LONG).show();
			}
		}

		private void NowMapPosition(double Lat,double Lon)
		{
			// The fallback checks the stored last target rather than the arguments; LoadGpsData
			// sets mLastTargetLat and mLastTargetLon before calling this, so both hold the same
			// point.
			if( mMap != null ){
				LatLng location = new LatLng(Lat, Lon);
				if( mLastTargetLat ==0 ||  mLastTargetLon ==0 ){
					location = TOKYO;
				}
                CameraPosition cameraPos = new CameraPosition.Builder().target(location).zoom(18.0f).build();
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));

				    // mMarker is set in SetupMap whenever mMap is, so it is non-null here.
				    mMarker.setPosition(location);
			}
		}

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {

		  boolean result;
	    // The action bar's up arrow goes through the exit button, so it returns the same result as
	    // the exit button and the back key.
	    if (item.getItemId() == android.R.id.home) {
		     // 戻るボタンが押された時の処理を記述する
	    	mButtonExit.performClick();
	    	result = true;
	    }
	    else {
		if (item.getItemId() == R.id.menu_delete) {
			DialogFragment newFragment = new DeleteDialogFragment();
			newFragment.show(getSupportFragmentManager(), "del");
		}
		else if (item.getItemId() == R.id.menu_save) {
			DialogFragment newFragment = new SaveDialogFragment();
			newFragment.show(getSupportFragmentManager(), "save");
		}
		else if (item.getItemId() == R.id.menu_share2) {
			 Intent intent = new Intent();
			 intent.setAction(Intent.ACTION_SEND);
			 // Shares the current video file as a file Uri with a generic video type, together
			 // with a fixed message text.
			 Uri uri = Uri.fromFile(new File(msVideoFileName));
			 intent.putExtra(Intent.EXTRA_STREAM, uri);
	         intent.setType("video/*");
	         intent.putExtra(Intent.EXTRA_TEXT,getString(R.string.msg_25));        // 本文を渡す
	         startActivity(Intent.createChooser(intent,  getResources().getString(R.string.title_share)));
		}
		  // Delete, save and share still fall through to the superclass, whose result is returned.
		  result = super.onOptionsItemSelected(item);
	    }
		return result;
	  }

	  @Override
	  public boolean dispatchKeyEvent(KeyEvent event) {
		  // The back key is handled on key-down and consumed, so the default back handling never
		  // runs.
		  if (event.getAction() == KeyEvent.ACTION_DOWN) {
			  switch (event.getKeyCode()) {
			  case KeyEvent.KEYCODE_BACK:
				  // 戻るキーは終了ボタンと同じ処理
				  mButtonExit.performClick();
				  return true;
			  default:
				  break;
			  }
		  }
		  return super.dispatchKeyEvent(event);
	  }

	    /** Static, so the fragment manager can create it again when the screen is recreated. */
	    public static class DeleteDialogFragment extends DialogFragment {
	    	 public DeleteDialogFragment newInstance() {
	             return new DeleteDialogFragment();
	          }
	    	@Override
	    	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    		// Use the Builder class for convenient dialog construction
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    		builder.setMessage(getString(R.string.msg_06))
	               	.setTitle(getString(R.string.msg_07))
	               	 .setPositiveButton(getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
	    	               public void onClick(DialogInterface dialog, int id) {
	    	            	   // The cast assumes this fragment is always shown by Dr_VideoPlayer.
	    	            	   Dr_VideoPlayer player = (Dr_VideoPlayer) getActivity();
	  						Dr_RecDataItem item = new Dr_RecDataItem();
							item.id = player.mnId;
							item.videofilepath = player.msVideoFileName;
				        	// The record is removed by its id and video path, and the update flag
				        	// makes the caller refresh its list after the exit below.
				        	player.mDrSqlData.DeleteDrRecData(item);
				        	player.mExitUpdate = true;
				        	player.mButtonExit.performClick();
	    	               }
	                   })
	                   .setNegativeButton(getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {
	    	               public void onClick(DialogInterface dialog, int id) {
	    	                // User cancelled the dialog
	    	               }
	                   });
	    		// Create the AlertDialog object and return it
	    		return builder.create();
	    	}
	    }
	    public static class SaveDialogFragment extends DialogFragment {
	    	 public SaveDialogFragment newInstance() {
	             return new SaveDialogFragment();
	          }
	    	@Override
	    	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    		// Use the Builder class for convenient dialog construction
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    		builder.setMessage(getString(R.string.msg_04))
	               	.setTitle(getString(R.string.msg_05))
	               	 .setPositiveButton(getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
	    	               public void onClick(DialogInterface dialog, int id) {
	    	            	   Dr_VideoPlayer player = (Dr_VideoPlayer) getActivity();
	  						// Reads the current record again by id, so the kind that is written
	  						// back is the stored one; for example kind 3 becomes 103.
	  						Dr_RecDataItem item =player.mDrSqlData.GetRecData(player.mnId);
	  						if( item != null ){
	    	            	   // Writes the record back as saved, its kind plus 100; a saved record
	    	            	   // stays at its kind. A missing record leaves everything unchanged.
	    	            	   item.kind = item.kind % 100 + 100;
	    	            	   player.mDrSqlData.AddDrRecData(item);
	    	            	   player.mExitUpdate = true;
	  						}
	    	               }
	                   })
	                   .setNegativeButton(getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {
	    	               public void onClick(DialogInterface dialog, int id) {
	    	                // User cancelled the dialog
	    	               }
	                   });
	    		// Create the AlertDialog object and return it
	    		return builder.create();
	    	}
	    }
		/**
		 * GPSロガーファイルロード
		 * @param sGpsFilePath
		 */
		private void LoadGpsData(String sGpsFilePath )
		{
			FileInputStream iStream = null;
			BufferedReader br = null;

			// Clearing first makes sure a missing or unreadable log leaves no points from the
			// previous video.
			mGpsDataArray.clear();
			if( new File(sGpsFilePath).exists() ){

			  try {
				  iStream = new FileInputStream(sGpsFilePath);
				  br = new BufferedReader(new InputStreamReader(iStream));

				  while (true) {
			    	 String sline = br.readLine();
			    	 if( sline == null ) break;

			    	 Dr_GpsDataItem item = new Dr_GpsDataItem();
			    	 // Each line of the file becomes one point, in file order; ProtGpsData relies
			    	 // on that order being by time.
			    	 item.LoadGpsData(sline);
			    	 mGpsDataArray.add(item);
			    	 }
				  br.close();

			      // The first point sets the starting map position. An empty or missing log shows
			      // mTextGpsMsg instead.
			      if( mGpsDataArray.size() > 0 ){
			    	  Dr_GpsDataItem item =mGpsDataArray.get(0);
					  mLastTargetLon = item.Lon;
					  mLastTargetLat = item.Lat;
					  mTextGpsMsg.setVisibility(View.GONE);
	                  // Centres the map on the first point; this does nothing while the map has
	                  // not been created.
	                  NowMapPosition(mLastTargetLat,mLastTargetLon);
			      }
			      else {
						  mTextGpsMsg.setVisibility(View.VISIBLE);
			            }
			  } catch (IOException e) {
					e.printStackTrace();
				}
		      }
		      else {
				  mTextGpsMsg.setVisibility(View.VISIBLE);
		      }
		}

		/**
		 * GPSロガー同期
		 */
		private void ProtGpsData()
		{
			try {
				// The problem button is hidden at each tick and shows again only when a plotted
				// point carries an emergency flag.
				mButtonProblem.setVisibility(View.GONE);

				// Throws while mMediaPlayer is still null before the first prepare; the catch
				// below swallows it and the next tick tries again.
				mnLastPos = mMediaPlayer.getCurrentPosition();
				// 再生中の記録時刻
				long NowPlayTimeMills = mnStartTime + mnLastPos;

				// 表示
				Date dateGps = new Date(NowPlayTimeMills);// 再生位置の記録時刻
		        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		        mTextMsg.setText(sdf1.format(dateGps));

		        // While the map is null no points are consumed, so the cursor stays put until the
		        // map exists.
		        if (mMap != null) {
			      if( mGpsProtPoint < mGpsDataArray.size() ){
			    	  for( int i=mGpsProtPoint; i < mGpsDataArray.size(); i++ ){
					    	 Dr_GpsDataItem item =mGpsDataArray.get(i);
					    	 if( item.GpsTime_mills > NowPlayTimeMills ){
					    		 mGpsProtPoint = i;
					    		 // The first point later than the current frame stops the loop,
					    		 // and it becomes the starting point for the next tick.
					    		 return;
					    	 }
	                                 CameraPosition.Builder builder = new CameraPosition.Builder(mMap.getCameraPosition());
					    	 // 方向設定
					    	 int Direction = getDirection(mLastTargetLat,mLastTargetLon,item.Lat,item.Lon);
					    	 // A bearing of 0, which also results when two points are the same,
					    	 // leaves the camera's previous bearing in place.
					    	 if( Direction != 0 ) builder.bearing(Direction);

					    	 LatLng location = new LatLng(item.Lat, item.Lon);
					    	 builder.target(location);
					         CameraUpdate update = CameraUpdateFactory.newCameraPosition(builder.build());
					         mMap.moveCamera(update);

				    	     mMarker.setPosition(location);

				    	     if( item.Emergency != 0) {
								   mToneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE);
								   mButtonProblem.setVisibility(View.VISIBLE);
				    	     }
				    	     // Called before mLastTargetLat and mLastTargetLon are updated, so the
				    	     // segment runs from the previous point to this one.
				    	     DrawGpsLine(item);
				    	     mLastTargetLat = item.Lat;
				    	     mLastTargetLon = item.Lon;

				    	     if( i == mGpsDataArray.size()-1 ){
				    	    	 // Once the last point is plotted, the cursor moves past the end
				    	    	 // so that later ticks skip the loop.
				    	    	 mGpsProtPoint = mGpsDataArray.size();
				    	     }
			    	  }
			      }
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void DrawGpsLine(Dr_GpsDataItem item)
	    {
			LatLng point = new LatLng(item.Lat, item.Lon);
			LatLng From =new LatLng(mLastTargetLat, mLastTargetLon);

			// エラーデータなら無視
			if( item.Lat == 0 || item.Lon == 0 || mLastTargetLat==0  || mLastTargetLon ==0)
				return;
			float results[] = new float[1];
			Location.distanceBetween(From.latitude,From.longitude,point.latitude,point.longitude,results);
			if( results[0] < 50 ){
		      PolylineOptions Straight = new PolylineOptions()
					     .add(From, point).geodesic(false).color(Color.RED)
					     .width(5);
		      mMap.addPolyline(Straight);
			}
		}

		/**
		 * 2点間の方位角(度)を求める
		 */
		public static int getDirection( double latitude1, double longitude1, double latitude2, double longitude2){
			// 緯度経度をラジアンに変換
			double lat1 = Math.toRadians(latitude1);
			double lat2 = Math.toRadians(latitude2);
			double lng1 = Math.toRadians(longitude1);
			double lng2 = Math.toRadians(longitude2);
				 
			// Standard initial great-circle bearing: atan2 of these terms gives -180 to 180
			// degrees, measured clockwise from north.
			double y = Math.sin(lng2 - lng1) * Math.cos(lat2);
			double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lng2 -lng1);
				 
			// ラジアンを度に変換
			double deg = Math.toDegrees(Math.atan2(y, x));
			// Shifts the result into the range 0 to 360, and the int cast truncates it; going from
			// (0,0) to (0,1) gives 90, and going the reverse way gives -90, which becomes 270.
			double angle = (deg + 360.0) % 360.0;
							 
			return (int)Math.abs(angle);
		}

	  public static boolean netWorkCheck(Context context) {
		    //コネクティビティ(接続)マネージャーを取得
		    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
		    //ネットワークの情報を取得
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    // Returns false when no network is active; otherwise it returns the active network's
		    // connected state.
		    if (netInfo!= null) {
		    	return netInfo.isConnected();
		    }
		    else
		    	return false;
		}
	  
		/**
		 * Stores the result Intent only; the caller must call finish afterwards, as the exit
		 * button does.
		 */
		private void ExitPlayer(int play_id,boolean bUpdate) {
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("PLAY_ID", play_id);
			bundle.putBoolean("UPDATE", bUpdate);
			data.putExtras(bundle);
			// RESULT_FIRST_USER is returned in every case, so the caller checks the UPDATE extra
			// to decide whether to refresh.
			setResult(RESULT_FIRST_USER, data);
		}
	  
}
