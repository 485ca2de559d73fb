/*
 * Robolectric tests of the background recording service. startFromMenu clicks the menu's
 * background button, takes the intent that click queued, and builds the service with create and a
 * start command, as the system would. overlays picks the camera views from the window manager's
 * added views, so a test can feed them frames and check that they are removed. The first test
 * records two segments with GPS fixes and a shock and then destroys the service. The second gives
 * it a full store and expects it to stop itself.
 */
package com.privara.driverecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.privara.driverecorder")	// the app's clock is the host's
public class Dr_RecordingServiceTest {

	@Before
	public void setUp() {
		TestDevice.install();
	}

	/** The main menu's button asks for the service; the system then starts it. */
	private static ServiceController<Dr_RecordingService> startFromMenu() {
		Dr_MainActivity menu = Robolectric.buildActivity(Dr_MainActivity.class).setup().get();
		menu.findViewById(R.id.buttonBackground).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// startCommand(0, 1) passes no flags and start id 1, the first start the service receives.
		return Robolectric.buildService(Dr_RecordingService.class, intent).create().startCommand(0, 1);
	}

	/** The overlay windows that the service added. */
	private static List<View> overlays() {
		List<View> views = ((ShadowWindowManagerImpl) shadowOf(
				(WindowManager) TestDevice.context().getSystemService(Context.WINDOW_SERVICE))).getViews();
		return views.stream().filter(view -> view instanceof Dr_CameraGLView).collect(Collectors.toList());
	}

	@Test
	public void recordsSegmentsInTheBackground() throws Exception {
		ServiceController<Dr_RecordingService> service = startFromMenu();
		Dr_CameraGLView overlay = (Dr_CameraGLView) overlays().get(0);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlay.getLayoutParams();
		// The overlay window is placed at x 10, y 10.
		assertEquals(10, lp.x);
		assertEquals(10, lp.y);

		TestDevice.fix(35.5, 139.5);
		overlay.onPreviewFrame(new byte[640 * 480 * 3 / 2], null);
		// A 181-second jump closes the first segment; the shock of 45 and the second fix then land
		// in the second segment, which destroy() closes.
		TestDevice.advance(181);
		TestDevice.waitFor(() -> TestDevice.records(1).size() == 1);
		TestDevice.shock(45);
		TestDevice.fix(35.6, 139.6);
		service.destroy();

		List<Dr_RecDataItem> records = TestDevice.records(1);
		assertEquals(2, records.size());
		assertEquals(2, records.get(0).kind);
		assertEquals(2, records.get(0).subno);
		assertEquals(3, TestDevice.records(2).get(0).kind);
		assertEquals(45, TestDevice.records(2).get(0).EmergencyRecAcceleration, 0);
		// The kind-3 row points at the same video as the segment that was recording during the
		// shock.
		assertEquals(records.get(0).videofilepath, TestDevice.records(2).get(0).videofilepath);
		assertTrue(new File(records.get(1).videofilepath).length() > 0);
		List<String> lines = TestDevice.lines(records.get(1).gpsfilepath);
		assertEquals(1, lines.size());
		Dr_GpsDataItem gps = new Dr_GpsDataItem();
		// Line index 1 of that segment's GPS log holds the later fix and carries the Emergency
		// flag.
		gps.LoadGpsData(TestDevice.lines(records.get(0).gpsfilepath).get(1));
		assertEquals(35.6, gps.Lat, 1e-6);
		assertEquals(1, gps.Emergency);
		assertTrue(overlays().isEmpty());
		assertEquals(1, new DriveRecorderData(TestDevice.context()).mnRecCode);
	}

	/**
	 * With AutoDelete off and the ShadowStatFs figures registered for the storage folder, the
	 * service must stop itself at start. After idle the menu's label must be back to title_menu2,
	 * and no row may be stored.
	 */
	@Test
	public void fullStorageWithoutAutoDeleteStopsTheService() {
		TestDevice.pref("AutoDelete", false);
		ShadowStatFs.registerStats(new DriveRecorderData(TestDevice.context()).msRecStorageDir, 200000, 100000, 100000);
		Dr_MainActivity menu = Robolectric.buildActivity(Dr_MainActivity.class).setup().get();
		Intent intent = new Intent(menu, Dr_RecordingService.class);
		ServiceController<Dr_RecordingService> service = Robolectric.buildService(Dr_RecordingService.class, intent)
				.create().startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		TestDevice.idle();
		assertEquals(menu.getString(R.string.title_menu2),
				((android.widget.TextView) menu.findViewById(R.id.textView2)).getText().toString());
		assertTrue(TestDevice.records(1).isEmpty());
	}
}
