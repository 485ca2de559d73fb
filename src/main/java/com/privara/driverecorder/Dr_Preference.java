package com.privara.driverecorder;

import android.app.ActionBar;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

public class Dr_Preference extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dr_preference);

		//戻るボタンの表示
		ActionBar actionbar = this.getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);

		//バージョンコード・バージョンネームの取得
		int versionCode = 0;
		String versionName = "";
		PackageManager packageManager = this.getPackageManager();
		// If the package lookup fails, versionName stays "" and the title ends with a bare colon.
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionCode = packageInfo.versionCode;
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		addPreferencesFromResource(R.layout.pref);

		//バージョン表示
		
		EditTextPreference edittext_version;
		edittext_version = (EditTextPreference) findPreference("version");
		edittext_version.setTitle(getString(R.string.pref_41) + ":" + versionName);
		edittext_version.setSummary("Copyright（C）2015 Example Software,Inc All Rights Reserved.");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes this screen and returns to whichever screen opened it.
		if (item.getItemId() == android.R.id.home) {
			// 戻る
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
