package com.privara.driverecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Dr_MainActivityTest {

	@Test
	public void startShowsMainMenu() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.privara.driverecorder");
		Dr_MainActivity activity = (Dr_MainActivity) Robolectric.buildActivity(Dr_MainActivity.class, launch).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonRecording).getVisibility());
	}
}
