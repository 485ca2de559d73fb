/*
 * Robolectric tests of the main menu activity: each test builds it through start(), clicks a
 * button or the label beside it, and checks what the menu asked the system to do. It reads the
 * next started or stopped activity or service from Robolectric's queues, the latest toast, and the
 * status label's text and color. Whether the recording service is running is faked by listing it,
 * or not, among ActivityManager's running services. Preferences and storage figures are set
 * through TestDevice and ShadowStatFs before a fresh start(), so each case meets a newly built
 * menu.
 */
package com.privara.driverecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class Dr_MainActivityTest {
	/**
	 * The activity built by the latest start(); every helper below reads from it, so each start()
	 * replaces what later assertions see.
	 */
	private Dr_MainActivity mActivity;

	/** Starts the main menu as Android starts the launcher's activity. */
	private Dr_MainActivity start(Intent intent) {
		// A null intent stands for a tap on the launcher icon: the package manager's launch intent
		// for the app's own package is used instead.
		if (intent == null) {
			intent = TestDevice.context().getPackageManager().getLaunchIntentForPackage("com.privara.driverecorder");
		}
		// setup() carries the activity through create, start and resume, so its views exist before
		// any click.
		mActivity = (Dr_MainActivity) Robolectric.buildActivity(Dr_MainActivity.class, intent).setup().get();
		return mActivity;
	}

	private Dr_MainActivity start() {
		return start(null);
	}

	/** The label under a menu button, whose android:onClick is ClickMenuN. */
	private void clickLabel(int buttonId) {
		((ViewGroup) mActivity.findViewById(buttonId).getParent()).getChildAt(1).performClick();
	}

	private static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/**
	 * Replaces the faked list of running services: either just the recording service or nothing,
	 * so the menu sees one of two states.
	 */
	private static void serviceRunning(boolean running) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(TestDevice.context(), Dr_RecordingService.class);
		shadowOf((ActivityManager) TestDevice.context().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running ? Collections.singletonList(info) : Collections.emptyList());
	}

	private String label() {
		return ((TextView) mActivity.findViewById(R.id.textView2)).getText().toString();
	}

	private int labelColor() {
		return ((TextView) mActivity.findViewById(R.id.textView2)).getCurrentTextColor();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call checks one start; with
	 * nothing queued the chained call throws instead of returning null.
	 */
	private String startedActivity() {
		return shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Also consumes one queued start, but returns null when none is queued, so tests can assert
	 * that no service was asked for.
	 */
	private static String startedService() {
		Intent intent = app().getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/**
	 * At launch the storage folder must hold a .nomedia file, and the ad view shows unless the
	 * package named by navi_package_name is installed.
	 */
	@Test
	public void startShowsMainMenu() throws Exception {
		start();
		String dir = new DriveRecorderData(mActivity).msRecStorageDir;
		assertTrue(new File(dir, ".nomedia").exists());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.buttonRecording).getVisibility());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ad).getVisibility());

		// The package is registered after the first start, so only the second, freshly built menu
		// can see it.
		shadowOf(mActivity.getPackageManager()).addPackage(mActivity.getString(R.string.navi_package_name));
		assertEquals(View.INVISIBLE, start().findViewById(R.id.ad).getVisibility());
	}

	/**
	 * The recording screen opens from the label; with the service running (msg_15) or with
	 * UseDriveRecorder off (msg_16) the click only shows a toast and opens nothing.
	 */
	@Test
	public void recordingScreenButton() {
		start();
		clickLabel(R.id.buttonRecording);
		assertEquals(Dr_RecodingMain.class.getName(), startedActivity());

		serviceRunning(true);
		start().findViewById(R.id.buttonRecording).performClick();
		assertEquals(mActivity.getString(R.string.msg_15), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mActivity).getNextStartedActivity());

		TestDevice.pref("UseDriveRecorder", false);
		start().findViewById(R.id.buttonRecording).performClick();
		assertEquals(mActivity.getString(R.string.msg_16), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	/**
	 * Starting background recording turns the label red (0xFFFF0000, opaque red) with the
	 * title_menu2ing text and disables the button for a while; stopping it restores title_menu2 in
	 * opaque black.
	 */
	@Test
	public void backgroundRecordingButtonStartsAndStops() throws Exception {
		start();
		clickLabel(R.id.buttonBackground);
		assertEquals(Dr_RecordingService.class.getName(), startedService());
		assertEquals(mActivity.getString(R.string.title_menu2ing), label());
		assertEquals(0xFFFF0000, labelColor());
		assertFalse(mActivity.findViewById(R.id.buttonBackground).isEnabled());
		// A real 2.1 s wait followed by TestDevice.idle(); the button is expected back on only
		// after both.
		Thread.sleep(2100);
		TestDevice.idle();
		assertTrue(mActivity.findViewById(R.id.buttonBackground).isEnabled());

		// With the service now listed as running, the same button must stop it rather than start
		// another.
		serviceRunning(true);
		mActivity.findViewById(R.id.buttonBackground).performClick();
		assertEquals(Dr_RecordingService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
		assertEquals(mActivity.getString(R.string.title_menu2), label());
		assertEquals(0xFF000000, labelColor());

		// storage full without auto-delete: only the storage check again
		ShadowStatFs.registerStats(new DriveRecorderData(mActivity).msRecStorageDir, 200000, 100000, 100000);	// 400 MB free
		// The service is listed as not running again, so the click takes the start path and is
		// refused by the storage check with msg_21.
		serviceRunning(false);
		start().findViewById(R.id.buttonBackground).performClick();
		assertNull(startedService());
		assertEquals(mActivity.getString(R.string.msg_21), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * List and settings open their screens; when the service is running, settings still opens but
	 * shows msg_32 first.
	 */
	@Test
	public void listAndSettingsButtons() {
		start().findViewById(R.id.buttonList).performClick();
		assertEquals(Dr_RecordingList.class.getName(), startedActivity());
		clickLabel(R.id.buttonSetting);
		assertEquals(Dr_Preference.class.getName(), startedActivity());

		serviceRunning(true);
		start().findViewById(R.id.buttonSetting).performClick();
		assertEquals(mActivity.getString(R.string.msg_32), ShadowToast.getTextOfLatestToast());
		assertEquals(Dr_Preference.class.getName(), startedActivity());
	}

	/**
	 * A back key press only shows msg_03 and leaves the menu open; the quit label is the way that
	 * finishes it.
	 */
	@Test
	public void backBeepsAndQuitCloses() {
		start().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(mActivity.getString(R.string.msg_03), ShadowToast.getTextOfLatestToast());
		assertFalse(mActivity.isFinishing());
		clickLabel(R.id.buttonQuit);
		assertTrue(mActivity.isFinishing());
	}

	/**
	 * Help hands the URI from the help_01 string to whatever app handles ACTION_VIEW.
	 */
	@Test
	public void helpOpensBrowser() {
		start();
		clickLabel(R.id.buttonHelp);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(mActivity.getString(R.string.help_01)), intent.getData());
	}

	/**
	 * The NAVI_AUTOSTART extra starts the service, shows msg_01 and moves the task back; a plain
	 * launch starts nothing until the AutoStart preference is on.
	 */
	@Test
	public void autoStartRecordsInBackground() {
		start(new Intent(Intent.ACTION_MAIN).putExtra("NAVI_AUTOSTART", true));
		assertEquals(Dr_RecordingService.class.getName(), startedService());
		assertEquals(mActivity.getString(R.string.msg_01), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(mActivity).isTaskMovedToBack());

		start();
		assertNull(startedService());
		TestDevice.pref("AutoStart", true);
		start();
		assertEquals(Dr_RecordingService.class.getName(), startedService());
	}

	/**
	 * A 1,200,000,000-byte file stands for a full store; the same item object is added twice with
	 * only its path changed, old.mp4 first, then new.mp4.
	 */
	@Test
	public void fullStorageAtLaunchDeletesTheOldest() throws Exception {
		TestDevice.pref("RecStorageMax", "1");
		DriveRecorderData data = new DriveRecorderData(TestDevice.context());
		File big = new File(data.msRecStorageDir, "old.mp4");
		big.getParentFile().mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			file.setLength(1200L * 1000 * 1000);
		}
		Dr_RecDataItem item = new Dr_RecDataItem();
		item.videofilepath = big.getPath();
		data.AddDrRecData(item);
		item.videofilepath = new File(data.msRecStorageDir, "new.mp4").getPath();
		data.AddDrRecData(item);

		start();
		// At launch the menu is expected to ask with a dialog; its positive button is pressed,
		// then the test waits for old.mp4 to vanish and for one row to remain.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.waitFor(() -> !big.exists());
		assertEquals(1, TestDevice.records(1).size());
	}

	/**
	 * Four broadcasts the service can send: stop resets the label, autorec_req starts the service
	 * again, alive_check with a running service stops it, and req_hide moves the task back.
	 */
	@Test
	public void broadcastsFromTheService() {
		start();
		clickLabel(R.id.buttonBackground);
		// Discards the start caused by the click, so the assertion after autorec_req sees only the
		// start that broadcast caused.
		startedService();
		mActivity.sendBroadcast(new Intent(mActivity.getString(R.string.msg_svc_stop)));
		TestDevice.idle();
		assertEquals(mActivity.getString(R.string.title_menu2), label());

		mActivity.sendBroadcast(new Intent(mActivity.getString(R.string.msg_svc_autorec_req)));
		TestDevice.idle();
		assertEquals(Dr_RecordingService.class.getName(), startedService());
		assertEquals(mActivity.getString(R.string.title_menu2ing), label());

		serviceRunning(true);
		mActivity.sendBroadcast(new Intent(mActivity.getString(R.string.msg_svc_alive_check)));
		TestDevice.idle();
		assertEquals(Dr_RecordingService.class.getName(), app().getNextStoppedService().getComponent().getClassName());

		mActivity.sendBroadcast(new Intent(mActivity.getString(R.string.msg_req_hide)));
		TestDevice.idle();
		assertTrue(shadowOf(mActivity).isTaskMovedToBack());
	}

	/**
	 * A second menu instance is built and paused after a row is added; the database and default
	 * preferences are then wiped, and the next start must show msg_31 and bring back the row with
	 * its path.
	 */
	@Test
	public void databaseBackupAndRestore() {
		start();
		Dr_RecDataItem item = new Dr_RecDataItem();
		item.videofilepath = "/x/a.mp4";
		new DriveRecorderData(mActivity).AddDrRecData(item);
		Robolectric.buildActivity(Dr_MainActivity.class).setup().pause();

		TestDevice.context().deleteDatabase(DriveRecorderData.DATABASE_NAME);
		android.preference.PreferenceManager.getDefaultSharedPreferences(TestDevice.context()).edit().clear().commit();
		start();
		assertEquals(mActivity.getString(R.string.msg_31), ShadowToast.getTextOfLatestToast());
		assertEquals("/x/a.mp4", TestDevice.records(1).get(0).videofilepath);
	}

	/**
	 * A result code of 1 from the recording screen, delivered against the intent that opened it,
	 * must start background recording.
	 */
	@Test
	public void backFromRecordingScreenWithResultOneStartsBackgroundRecording() {
		start().findViewById(R.id.buttonRecording).performClick();
		shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivity(), 1, null);
		assertEquals(Dr_RecordingService.class.getName(), startedService());
	}
}
