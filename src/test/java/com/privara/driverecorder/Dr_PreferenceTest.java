/*
 * Opens the preferences screen through the menu's settings button while the menu is paused, as a
 * real screen change would leave it. It checks the version title, that each listed key exists and
 * that RecVideoSize reads "2". It then turns UseDriveRecorder off and sets the size to "4". After
 * the home item finishes the screen and the menu resumes, the recording button must refuse with
 * msg_16 and the stored size must read 4.
 */
package com.privara.driverecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Dr_PreferenceTest {

	@Test
	public void settingsShowStoreAndApplyOnReturn() {
		ActivityController<Dr_MainActivity> menu = Robolectric.buildActivity(Dr_MainActivity.class).setup();
		menu.get().findViewById(R.id.buttonSetting).performClick();
		Dr_Preference settings = Robolectric.buildActivity(Dr_Preference.class,
				shadowOf(menu.get()).getNextStartedActivity()).setup().get();
		menu.pause();
		assertEquals("Version:1.0", settings.findPreference("version").getTitle().toString());
		for (String key : new String[] {"UseAudioRec", "GpsLink", "AutoStart", "AutoDelete", "RecVideoQuality",
				"RecStorageDirKind", "RecStorageMax", "EmergencyRecAccelerationMode", "PlayContinue"}) {
			assertNotNull(key, settings.findPreference(key));
		}
		assertEquals("2", ((ListPreference) settings.findPreference("RecVideoSize")).getValue());
		((CheckBoxPreference) settings.findPreference("UseDriveRecorder")).setChecked(false);
		((ListPreference) settings.findPreference("RecVideoSize")).setValue("4");
		// android.R.id.home is the action bar's up item; picking it must finish the preferences
		// screen.
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());

		// Resuming the same menu instance, not building a new one, checks that it picks up the
		// changes on return.
		menu.resume();
		menu.get().findViewById(R.id.buttonRecording).performClick();
		assertEquals(menu.get().getString(R.string.msg_16), ShadowToast.getTextOfLatestToast());
		assertEquals(4, new DriveRecorderData(settings).mnRecVideoSize);
	}
}
