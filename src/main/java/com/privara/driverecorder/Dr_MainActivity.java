/*
 * Main menu screen that starts and stops Dr_RecordingService for background auto-recording, opens
 * the recording, list, settings and help screens, and keeps a "recording" label in step with the
 * service. mbConnectService is the shared flag: the auto-record button sets it from the
 * running-service check, the broadcast receiver clears it when the service reports it stopped, and
 * the recording, settings and broadcast handlers read it. onCreate prepares the storage folders,
 * shows the current state, may start auto-recording at once, registers the receiver and checks
 * storage. onDestroy unregisters the receiver and releases the tone generator, onResume reloads
 * preferences and onPause backs up the database.
 */
package com.privara.driverecorder;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Dr_MainActivity extends FragmentActivity  {

	private static final String TAG = "Dr_MainActivity";

	//サービスとの通信用
	private Messenger _messenger;
	/**
	 * Passed to the service as replyTo; its ReplyHandler ignores every message it receives.
	 */
	private Messenger _replyMessanger;

	private ImageButton mButtonRecording = null;
	private ImageButton mButtonBackground = null;
	private ImageButton mButtonList = null;
	private ImageButton mButtonSetting = null;
	private ImageButton mButtonQuit = null;
	private ImageButton mButtonHelp = null;
	/**
	 * True shows the red "recording" label text, false the black idle text; both branches below
	 * set the flag and label together.
	 */
	private boolean mbConnectService = false;
	private TextView mvTextAutoRecording = null;

	//アラーム音
	private ToneGenerator mToneGenerator;

	private DriveRecorderData mDrSqlData = null;
	
	private Timer mTimerStart = null;
	private Handler mHandler = new Handler();

	//サービス接続
	private ServiceConnection mConnection = new ServiceConnection() {
		Dr_RecordingService mBindService;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On connection, message code 1 with the text "reply" is sent along with the reply
			// messenger so the service can answer.
			_messenger = new Messenger(service);
			_replyMessanger = new Messenger(new ReplyHandler(Dr_MainActivity.this));
			try {
				Message msg = Message.obtain(null, 1, "reply");
				msg.replyTo = _replyMessanger;
				_messenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Both messengers are dropped when the service connection is lost.
			_messenger = null;
			_replyMessanger = null;
			mBindService = null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// アクションバー（タイトルバー）の非表示
		ActionBar bar = getActionBar();
		bar.hide();

		mDrSqlData = new DriveRecorderData(this);

		//アラーム音
		mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);

		//ビュー参照
		this.mvTextAutoRecording = this.findViewById(R.id.textView2);

		//ボタンの動作定義
		// メニュー・撮影
		mButtonRecording = findViewById(R.id.buttonRecording);
		mButtonRecording.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Manual recording opens only when mbUseDriveRecorder is true and the background
				// service is not marked as running; otherwise a toast explains the refusal.
				if(mDrSqlData.mbUseDriveRecorder == false){
					Toast.makeText(Dr_MainActivity.this,getString(R.string.msg_16),Toast.LENGTH_LONG).show();
					return;
				}
				
				if(mbConnectService == true){
					Toast.makeText(Dr_MainActivity.this,getString(R.string.msg_15),Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(Dr_MainActivity.this,Dr_RecodingMain.class);
				// Request code 0; onActivityResult starts auto-recording when this screen returns
				// result code 1.
				startActivityForResult(intent, 0);
			}
		});

		// メニュー・自動記録
		mButtonBackground = findViewById(R.id.buttonBackground);
		mButtonBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(mDrSqlData.mbUseDriveRecorder == false){
					Toast.makeText(Dr_MainActivity.this,getString(R.string.msg_16),Toast.LENGTH_LONG).show();
					return;
				}
				
				// With mMaxFlg at 2 the storage check is rerun and the press does nothing more, so
				// the service is neither started nor stopped.
				if(mDrSqlData.mMaxFlg == 2){
					mDrSqlData.CheckStrageMax(true);	//ストレージチェック
					return;
				}

				//サービス稼働中？
				if(CheckService()){
					Dr_MainActivity.this.stopService(new Intent(Dr_MainActivity.this, Dr_RecordingService.class));
					mvTextAutoRecording.setText(getString(R.string.title_menu2));
					mbConnectService = false;
					mvTextAutoRecording.setTextColor(getResources().getColor(R.color.black));
				}else{
					Dr_MainActivity.this.startService(new Intent(Dr_MainActivity.this, Dr_RecordingService.class));
					mvTextAutoRecording.setText(getString(R.string.title_menu2ing));
					mvTextAutoRecording.setTextColor(getResources().getColor(R.color.red));
					mbConnectService = true;
				}

				//２秒間、押せないようにする
				mButtonBackground.setEnabled(false);
				mTimerStart = new Timer(true);
				mTimerStart.schedule(new TimerTask(){
					@Override
					public void run() {
						mHandler.post(new Runnable() {
							public void run() {
								mButtonBackground.setEnabled(true);
							}
						});
					}
				},2000);
			}
		});

		// メニュー・一覧
		mButtonList = findViewById(R.id.buttonList);
		mButtonList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Dr_MainActivity.this,Dr_RecordingList.class);
				startActivity(intent);
			}
		});
		// メニュー・設定
		mButtonSetting = findViewById(R.id.buttonSetting);
		mButtonSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Settings still open while recording; the toast only warns.
				if(mbConnectService == true){
					Toast.makeText(Dr_MainActivity.this,getString(R.string.msg_32),Toast.LENGTH_LONG).show();
				}
				
				Intent intent = new Intent(Dr_MainActivity.this,Dr_Preference.class);
				startActivity(intent);
			}
		});
		// メニュー・終了
		mButtonQuit = findViewById(R.id.buttonQuit);
		mButtonQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// メニュー・ヘルプ
		mButtonHelp = findViewById(R.id.buttonHelp);
		mButtonHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_01)));
				startActivity(intent);
			}
		});

		// 広告を表示（ナビの場合、広告を片付ける）
        AdView adView = findViewById(R.id.ad);
        // If the package named by navi_package_name is installed, the ad view is hidden and no ad
        // is requested; NameNotFoundException is the path that loads an ad.
        try {
        	getPackageManager().getApplicationInfo(getString(R.string.navi_package_name),PackageManager.GET_META_DATA);
        	adView.setVisibility(View.INVISIBLE);
		} catch (PackageManager.NameNotFoundException e) {
			// AdMobバー
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

	    // 外部ストレージのダウンロードフォルダがなければ新規作成
        try {
		    // getExternalFilesDir returns null when external storage is unavailable, hence the
		    // check.
		    File cacheDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if(cacheDir != null)cacheDir.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}

	    // 録画ーフォルダがなければ新規作成
	    File rpath = new File(mDrSqlData.msRecStorageDir);
	    rpath.mkdirs();

        //抑止ファイルの作成（ギャラリーおよびフォルダに表示させない）
        String snomediafile = mDrSqlData.msRecStorageDir + "/.nomedia";
        File file = new File(snomediafile);
        // Created once; an IOException is printed and startup continues without it.
        if(!file.exists()){
        	try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

		//起動時の記録中表示
		if(CheckService()){
			mvTextAutoRecording.setText(getString(R.string.title_menu2ing));
			mvTextAutoRecording.setTextColor(getResources().getColor(R.color.red));
			mbConnectService = true;
		}else{
			//自動記録設定かつサービス起動が起動していない場合
			boolean bAutoStart = false;
			// Auto-recording starts at launch when the recorder is enabled, mMaxFlg is not 2, and
			// either the saved auto-start setting or the NAVI_AUTOSTART extra is true;
			// CheckService just returned false, so the click starts the service before the task
			// moves to the background.
			Intent intent = getIntent();
			if(intent != null){
				bAutoStart = intent.getBooleanExtra("NAVI_AUTOSTART", false);
			}
			if(mDrSqlData.mbUseDriveRecorder == true){
				if(mDrSqlData.mbAutoStart == true || bAutoStart == true){
					if(mDrSqlData.mMaxFlg != 2){
						Toast.makeText(this,getString(R.string.msg_01),Toast.LENGTH_LONG).show();
						mButtonBackground.performClick();	//自動記録ボタンを起動
						moveTaskToBack(true);	//隠す
					}
				}
			}
		}

		//ブロードキャスト受信用
		IntentFilter filter = new IntentFilter();
		// A RuntimeException while building or registering the filter is swallowed, so the screen
		// still opens without broadcast handling.
		try{
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(getString(R.string.msg_svc_stop));
			filter.addAction(getString(R.string.msg_req_hide));
			filter.addAction(getString(R.string.msg_svc_alive_check));
			filter.addAction(getString(R.string.msg_svc_autorec_req));
			registerReceiver(mReceiver, filter);
		}catch (RuntimeException re){
			//nothing
		}

		//ストレージチェック
		mDrSqlData.CheckStrageMax(true);

		//ストレージが最大になっている？
		if(mDrSqlData.mMaxFlg == 1){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);	
			alertDialogBuilder.setTitle(getString(R.string.msg_19));
			alertDialogBuilder.setMessage(getString(R.string.msg_20));	        
			alertDialogBuilder.setPositiveButton(getString(R.string.msg_yes),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
        				//スレッドを作成して、古いデータを削除
						Runnable runnable = new Runnable(){
							@Override
							public void run() {
								// Each pass deletes through DeleteDrRecOldData and then rechecks;
								// the loop ends only when CheckStrageMax(false) moves mMaxFlg away
								// from 1.
								while(mDrSqlData.mMaxFlg == 1){
		        					mDrSqlData.DeleteDrRecOldData();
	        						mDrSqlData.CheckStrageMax(false);
								}
							}
						};
						Thread th1 = new Thread(runnable);
						th1.start();
       	        }});
			alertDialogBuilder.setNegativeButton(getString(R.string.msg_cancel),new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
		             //何もしない
				}});
			alertDialogBuilder.create();
			// show() builds and shows its own dialog, so the create() result above is not needed
			// to display it.
			alertDialogBuilder.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		mToneGenerator.release();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Runs on every return to this screen, e.g. after Dr_Preference closes.
		mDrSqlData.LoadPreferences();
	}

	@Override
	protected void onPause(){
		super.onPause();

		//内部ＤＢのカードへバックアップ保存
        mDrSqlData.BackupDB();
	}

	private boolean CheckService(){
		//サービス稼働中？
		boolean bCheck = false;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// On newer Android versions this list holds only the caller's own services, which suffices
		// because only this app's service class name is matched.
		List<ActivityManager.RunningServiceInfo> listServiceInfo = am.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo curr : listServiceInfo) {
			if (curr.service.getClassName().equals(Dr_RecordingService.class.getName())) {
				bCheck = true;
				break;
			}
		}
		return bCheck;
	}

	/**
	 * _cont is only stored, and handleMessage ignores every message.
	 */
	public class ReplyHandler extends Handler{
		private Context _cont;
		public ReplyHandler(Context cont){
			_cont = cont;
		}

		@Override
		public void handleMessage(Message msg){
		}
	}

	/**
	 * These take the View parameter used by layout onClick attributes; each replays the matching
	 * button's listener so both routes share the same checks.
	 */
	public void ClickMenu1(View v){
		mButtonRecording.performClick();
	}

	public void ClickMenu2(View v){
		mButtonBackground.performClick();
	}

	public void ClickMenu3(View v){
		mButtonList.performClick();
	}

	public void ClickMenu4(View v){
		mButtonSetting.performClick();
	}

	public void ClickMenu5(View v){
		mButtonQuit.performClick();
	}

	public void ClickMenu6(View v){
		mButtonHelp.performClick();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 from the recording screen toggles auto-recording after a one-second sleep
		// on the main thread, unless mMaxFlg is 2.
		if(resultCode == 1){
			if(mDrSqlData.mMaxFlg == 2)return;
			Toast.makeText(this,getString(R.string.msg_01),Toast.LENGTH_LONG).show();
			try {
				Thread.sleep(1*1000);
			} catch (InterruptedException e) {
			}
			mButtonBackground.performClick();	//自動記録ボタンを起動
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events are examined, so each back press is handled once rather than on
		// both down and up.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return super.dispatchKeyEvent(event);
		}
		switch (event.getKeyCode()) {
		// Back is consumed with a tone and a toast instead of closing; the quit button's finish()
		// is the way out.
		case KeyEvent.KEYCODE_BACK:
			mToneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);
			Toast.makeText(this,getString(R.string.msg_03),Toast.LENGTH_LONG).show();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/*
	 * -------------------------------------------
	 * 他のアプリパッケージのチェック（デバッグ用）
	 * -------------------------------------------
	 */
	private void GetPackageList(){
		List<ApplicationInfo> l = getPackageManager().getInstalledApplications(0);
		Iterator<ApplicationInfo> i = l.iterator();
        while (i.hasNext()) {
            ApplicationInfo temp = i.next();
            // Logs each installed application's package name at info level.
            Log.i(TAG,temp.packageName);
		}
	}

	/***
	 * -----------------------------
	 *  放送受信
	 * -----------------------------
	 */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			Log.v(TAG, "onReceive()");
			final String action = intent.getAction();
			if(action.equals(Intent.ACTION_SCREEN_OFF)){
				//画面オフ
			}else if(action.equals(getString(R.string.msg_svc_stop))){
				//サービス停止
				mvTextAutoRecording.setText(getString(R.string.title_menu2));
				mbConnectService = false;
				mvTextAutoRecording.setTextColor(getResources().getColor(R.color.black));
			}else if(action.equals(getString(R.string.msg_svc_alive_check))){
				//サービスが起動中の場合、一度強制的に停止させる
				if(mbConnectService == true){
					Toast.makeText(context, getString(R.string.msg_17),Toast.LENGTH_LONG).show();
					try {
						Thread.sleep(1*1000);
					} catch (InterruptedException e) {
					}
					mButtonBackground.performClick();	//自動記録ボタンを起動
				}
			}else if(action.equals(getString(R.string.msg_svc_autorec_req))){
				//自動記録を再スタート
				if(!mbConnectService){
					try {
						Thread.sleep(1*1000);
					} catch (InterruptedException e) {
					}
					mButtonBackground.performClick();	//自動記録ボタンを起動
				}
			}else if(action.equals(getString(R.string.msg_req_hide))){
				//隠す
				moveTaskToBack(true);
			}
		}
	};

}
