/*
 * Robolectric tests of the recording screen. Each builds the activity, clicks the record button to
 * start and again to stop, and feeds it input: preview frames by calling the camera view's
 * onPreviewFrame directly, and GPS fixes, shocks and clock jumps through TestDevice helpers.
 * Results are read back as stored records through TestDevice.records, as lines of the GPS log
 * files and as screen text, toasts and dialogs. Because saving happens off the test thread, waits
 * use TestDevice.waitFor to poll rather than read once.
 */
package com.privara.driverecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.privara.driverecorder")	// the app's clock is the host's
public class Dr_RecodingMainTest {
	private Dr_RecodingMain mActivity;

	@Before
	public void setUp() {
		// Runs before each test and ahead of any start(), so the screen is built on the prepared
		// device.
		TestDevice.install();
	}

	private Dr_RecodingMain start() {
		mActivity = Robolectric.buildActivity(Dr_RecodingMain.class).setup().get();
		return mActivity;
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	/**
	 * 640 × 480 × 3 / 2 = 460,800 zero bytes: one 640x480 image at 12 bits per pixel, passed with
	 * no camera object.
	 */
	private void frame() {
		((Dr_CameraGLView) mActivity.findViewById(R.id.cameraView)).onPreviewFrame(new byte[640 * 480 * 3 / 2], null);
	}

	/**
	 * One start and stop with two fixes gives a single record of kind 1 and reccode 1, a non-empty
	 * video, a two-line GPS log whose second line holds the later fix, and a stored record code of
	 * 1.
	 */
	@Test
	public void recordThenStopStoresVideoRecordAndGpsLog() throws Exception {
		start().findViewById(R.id.buttonRecord).performClick();
		assertTrue(text(R.id.textRecordStartTime).startsWith("Start "));
		TestDevice.fix(35.5, 139.5);
		TestDevice.fix(35.6, 139.7);
		frame();
		TestDevice.advance(5);
		// The timer label is polled until it reads 00:05, so the screen's own update can catch up
		// with the five-second clock jump before the stop click.
		TestDevice.waitFor(() -> text(R.id.textRecordTime).equals("00:05"));
		mActivity.findViewById(R.id.buttonRecord).performClick();

		List<Dr_RecDataItem> records = TestDevice.records(1);
		assertEquals(1, records.size());
		Dr_RecDataItem item = records.get(0);
		assertEquals(1, item.kind);
		assertEquals(1, item.reccode);
		// Both files are waited for, as they may still be written after the stop click returns.
		TestDevice.waitFor(() -> new File(item.videofilepath).length() > 0);
		TestDevice.waitFor(() -> TestDevice.lines(item.gpsfilepath).size() == 2);
		Dr_GpsDataItem gps = new Dr_GpsDataItem();
		gps.LoadGpsData(TestDevice.lines(item.gpsfilepath).get(1));
		assertEquals(35.6, gps.Lat, 1e-6);
		assertEquals(139.7, gps.Lon, 1e-6);
		assertEquals("Stopped", text(R.id.textRecordStartTime));
		assertEquals(1, new DriveRecorderData(mActivity).mnRecCode);
	}

	private void record() {
		mActivity.findViewById(R.id.buttonRecord).performClick();
	}

	/**
	 * When the start fails, the sensor listener must be removed and no GPS location request may
	 * remain.
	 */
	@Test
	public void failedStartReleasesSensorsAndGps() throws Exception {
		// a file where the storage folder belongs: the muxer cannot create its file
		new File(Environment.getExternalStorageDirectory(), "CIH_DriveRecorder").createNewFile();
		start();
		record();
		SensorManager sensors = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		TestDevice.waitFor(() -> !shadowOf(sensors).hasListener(mActivity));
		assertTrue(shadowOf(TestDevice.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
	}

	/**
	 * A 181-second clock jump closes the first segment with a length of 181; the stop then closes
	 * a second one under the same record code but in a different file.
	 */
	@Test
	public void segmentsSplitEveryUnitTime() throws Exception {
		start();
		record();
		frame();
		TestDevice.advance(181);
		TestDevice.waitFor(() -> TestDevice.records(1).size() == 1);
		assertEquals(181, TestDevice.records(1).get(0).videofiletime);
		frame();
		record();
		// The list puts the second segment first: index 0 has subno 2 and index 1 has subno 1.
		List<Dr_RecDataItem> records = TestDevice.records(1);
		assertEquals(2, records.get(0).subno);
		assertEquals(1, records.get(1).subno);
		assertEquals(records.get(0).reccode, records.get(1).reccode);
		assertNotEquals(records.get(0).videofilepath, records.get(1).videofilepath);
	}

	/**
	 * A shock of 45 leaves the problem button hidden and 51 shows it; the stop must then store a
	 * kind-3 row with 51 as its acceleration and mark every GPS line with Emergency 1.
	 */
	@Test
	public void shockPastThresholdMarksEmergency() throws Exception {
		TestDevice.pref("EmergencyRecAccelerationMode", "1");	// over 50
		start();
		record();
		TestDevice.shock(45);
		assertEquals(View.GONE, mActivity.findViewById(R.id.buttonProblem).getVisibility());
		TestDevice.shock(51);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.buttonProblem).getVisibility());
		TestDevice.fix(35.5, 139.5);
		record();
		assertEquals(3, TestDevice.records(2).get(0).kind);
		assertEquals(51, TestDevice.records(2).get(0).EmergencyRecAcceleration, 0);
		String gpsPath = TestDevice.records(1).get(0).gpsfilepath;
		TestDevice.waitFor(() -> TestDevice.lines(gpsPath).size() == 2);
		for (String line : TestDevice.lines(gpsPath)) {
			Dr_GpsDataItem gps = new Dr_GpsDataItem();
			gps.LoadGpsData(line);
			assertEquals(1, gps.Emergency);
		}
	}

	/** A sparse file of 1.2 GB in the storage folder: past a limit of 1 GB. */
	private static File fillStorage(String dir) throws Exception {
		File big = new File(dir, "big.mp4");
		big.getParentFile().mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// 1200 × 1000 × 1000 = 1,200,000,000 bytes; setLength gives the file its size without
			// writing any content.
			file.setLength(1200L * 1000 * 1000);
		}
		return big;
	}

	/**
	 * With AutoDelete off the start is refused: the toast begins with msg_21 and the timer stays
	 * at 0:00. With it on, the same full store lets a recording finish and the big file is removed
	 * later.
	 */
	@Test
	public void fullStorageRefusesOrDeletesTheOldest() throws Exception {
		TestDevice.pref("RecStorageMax", "1");
		TestDevice.pref("AutoDelete", false);
		DriveRecorderData data = new DriveRecorderData(TestDevice.context());
		File big = fillStorage(data.msRecStorageDir);
		start();
		record();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(mActivity.getString(R.string.msg_21)));
		assertEquals("0:00", text(R.id.textRecordTime));
		// Finished so that the next start() builds a fresh screen that reads the changed
		// AutoDelete preference.
		mActivity.finish();

		TestDevice.pref("AutoDelete", true);
		Dr_RecDataItem old = new Dr_RecDataItem();
		old.videofilepath = big.getPath();
		// The big file gets a database row, so removing it takes the count from two rows down to
		// one.
		data.AddDrRecData(old);
		start();
		record();
		frame();
		record();
		assertEquals(2, TestDevice.records(1).size());
		Thread.sleep(5500);	// the check runs 5 s after the stop
		TestDevice.waitFor(() -> !big.exists());
		assertEquals(1, TestDevice.records(1).size());
	}

	/**
	 * Three GPS cases, each started and then stopped by two clicks: GpsLink off shows msg_14, no
	 * GPS hardware shows msg_11, and a disabled provider opens a dialog whose positive button
	 * leads to the location settings.
	 */
	@Test
	public void gpsOffMissingOrDisabled() {
		TestDevice.pref("GpsLink", false);
		start();
		record();
		assertEquals(mActivity.getString(R.string.msg_14), ShadowToast.getTextOfLatestToast());
		record();

		TestDevice.pref("GpsLink", true);
		org.robolectric.Shadows.shadowOf(mActivity.getPackageManager())
				.setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS, false);
		start();
		record();
		assertEquals(mActivity.getString(R.string.msg_11), ShadowToast.getTextOfLatestToast());
		record();

		org.robolectric.Shadows.shadowOf(mActivity.getPackageManager())
				.setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(TestDevice.locationManager()).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		start();
		record();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.idle();
		Intent next = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.getAction());
	}

	/**
	 * Size "4" without audio labels the screen "1280x720 Standard(no sound)"; day/night adds
	 * "(Night Mode)". The display button steps the scale mode by one modulo 3, so 2 wraps to 0.
	 */
	@Test
	public void screenButtons() throws Exception {
		TestDevice.pref("RecVideoSize", "4");
		TestDevice.pref("UseAudioRec", false);
		start();
		assertEquals("1280x720 Standard(no sound)", text(R.id.textScaleMode));
		mActivity.findViewById(R.id.buttonDayNight).performClick();
		assertEquals("1280x720 Standard(no sound)(Night Mode)", text(R.id.textScaleMode));

		Dr_CameraGLView camera = mActivity.findViewById(R.id.cameraView);
		int scale = camera.getScaleMode();
		mActivity.findViewById(R.id.buttonSettingDisp).performClick();
		assertEquals((scale + 1) % 3, camera.getScaleMode());

		// Brightness toggles: the first click forces 0, the second returns the window to
		// BRIGHTNESS_OVERRIDE_NONE (-1), the system's own level.
		mActivity.findViewById(R.id.buttonBrightness).performClick();
		assertEquals(0f, mActivity.getWindow().getAttributes().screenBrightness, 0f);
		mActivity.findViewById(R.id.buttonBrightness).performClick();
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, mActivity.getWindow().getAttributes().screenBrightness, 0f);

		mActivity.findViewById(R.id.buttonExposure).performClick();
		// The exposure button is expected to reopen the camera with id 1; the test polls until
		// that happens.
		TestDevice.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1);

		shadowOf(mActivity).clickMenuItem(R.id.action_settings);
		assertEquals(Dr_Preference.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

		// The background-recording button ends the screen with result code 1, the value the main
		// menu test delivers back to start the service.
		mActivity.findViewById(R.id.buttonRecSvc).performClick();
		assertEquals(1, shadowOf(mActivity).getResultCode());
		assertTrue(mActivity.isFinishing());
		start().findViewById(R.id.buttonReturn).performClick();
		assertTrue(mActivity.isFinishing());
	}
}
