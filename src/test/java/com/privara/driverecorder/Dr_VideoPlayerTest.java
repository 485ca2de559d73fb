/*
 * Drives the recording player screen end to end under Robolectric. setUp stores three recordings
 * of one run through DriveRecorderData. start() opens one of them by tapping a row of the
 * recording list and builds the player from the intent the list fires. prepared() plays the
 * decoder's part by firing the video view's prepared listener with a Robolectric media player.
 * Each test then presses buttons, menu items or keys and checks the shown video path, title, time
 * text, map, toasts and the result handed back. mPlayer and mController follow the latest start(),
 * and deleteFromMenu also moves mPlayer to the recreated screen.
 */
package com.privara.driverecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class Dr_VideoPlayerTest {
	/**
	 * Base time: recording subno n starts n × 180 000 ms later, which matches the 180 000 ms
	 * duration given to each video, so subno 1 starts at START + 180 000.
	 */
	private static final long START = 1_700_000_000_000L;
	private Dr_VideoPlayer mPlayer;
	private ActivityController<Dr_VideoPlayer> mController;
	/**
	 * Video paths indexed by subno - 1 and filled in setUp; the GPS log of each is the same path
	 * with mp4 replaced by gps.
	 */
	private final String[] mVideos = new String[3];

	/** Three recordings of one run, each with a GPS log of the app's own lines; the last log is empty. */
	@Before
	public void setUp() throws Exception {
		DriveRecorderData data = new DriveRecorderData(TestDevice.context());
		for (int subno = 1; subno <= 3; subno++) {
			Dr_RecDataItem item = new Dr_RecDataItem();
			item.reccode = 1;
			item.subno = subno;
			item.create_datetime_mills = item.start_datetime_mills = START + subno * 180_000L;
			item.videofilepath = mVideos[subno - 1] = new File(data.msRecStorageDir, subno + ".mp4").getPath();
			item.gpsfilepath = item.videofilepath.replace("mp4", "gps");
			new File(item.videofilepath).createNewFile();
			try (FileWriter log = new FileWriter(item.gpsfilepath)) {
				// The subno < 3 condition leaves the third log empty while still creating its
				// file; logs 1 and 2 get three fixes one second apart, counted from the
				// recording's start.
				for (int i = 0; subno < 3 && i < 3; i++) {
					Dr_GpsDataItem gps = new Dr_GpsDataItem();
					Location location = new Location(LocationManager.GPS_PROVIDER);
					location.setLatitude(35.0 + i * 0.0001);	// 14 m apart, to the north-east
					location.setLongitude(139.0 + i * 0.0001);
					// Only the third fix (i == 2) gets 1 in the fifth argument;
					// DriveRecorderDataTest shows that this argument feeds the Emergency field
					// when the line is read back.
					gps.SetGpsData(item.start_datetime_mills + i * 1000, location, 1, subno, i == 2 ? 1 : 0, "");
					log.write(gps.LineData + "\n");
				}
			}
			data.AddDrRecData(item);
			// Registers a 180 000 ms duration and no preparation delay for this path with
			// Robolectric's media player, so prepared() can open it with setDataSource and
			// prepare.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.videofilepath), new ShadowMediaPlayer.MediaInfo(180_000, 0));
		}
	}

	/** The player as a tap on the list's row (0 is subno 3) starts it. */
	private Dr_VideoPlayer start(int row) {
		// Each call builds a fresh list screen, so repeated start() calls in one test open new
		// players rather than reuse the old one.
		Dr_RecordingList list = Robolectric.buildActivity(Dr_RecordingList.class).setup().get();
		TestDevice.idle();
		Dr_NormalList fragment = (Dr_NormalList) list.getSupportFragmentManager().findFragmentById(android.R.id.content);
		fragment.getListView().performItemClick(null, row, 0);
		// The player receives exactly the intent the list fired, so its extras are the ones the
		// app itself builds for that row.
		mController = Robolectric.buildActivity(Dr_VideoPlayer.class, shadowOf(list).getNextStartedActivity()).setup();
		mPlayer = mController.get();
		return mPlayer;
	}

	private ShadowVideoView video() {
		return shadowOf((VideoView) mPlayer.findViewById(R.id.videomain));
	}

	/** The decoder has the video ready and stands at that position. */
	private MediaPlayer prepared(int positionMs) throws Exception {
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(video().getVideoPath());
		mp.prepare();
		mp.seekTo(positionMs);
		// MediaInfo carries only a duration and a delay, so a 480-pixel video height is set on the
		// shadow directly for any code that reads it.
		ReflectionHelpers.setField(shadowOf(mp), "videoHeight", 480);
		VideoView view = mPlayer.findViewById(R.id.videomain);
		// as a VideoView does once its player is open
		((MediaController) ReflectionHelpers.getField(view, "mMediaController")).setMediaPlayer(view);
		// Fires the listener the player registered on its video view;
		// playsWithTitleAndRecordingTime shows that the screen's time follows the position set
		// above.
		video().getOnPreparedListener().onPrepared(mp);
		return mp;
	}

	private String text(int id) {
		return ((TextView) mPlayer.findViewById(id)).getText().toString();
	}

	private GoogleMap map() {
		return ((SupportMapFragment) mPlayer.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void playsWithTitleAndRecordingTime() throws Exception {
		start(2);
		// Row 2 is the oldest recording, subno 1.
		assertEquals(mVideos[0], video().getVideoPath());
		prepared(2000);
		assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
		assertTrue(mPlayer.getActionBar().getTitle().toString().endsWith("(Rec 1 - 1)"));
		// Shown time = subno 1 start (START + 180 000) plus the 2 000 ms position, formatted in
		// the default time zone.
		String expected = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(START + 180_000 + 2000);
		// The text is polled for up to five seconds, because it may be updated after prepared()
		// returns.
		TestDevice.waitFor(() -> text(R.id.textMsgV).equals(expected));

		// back from the background: the video view opens its video again, then the next one plays
		mController.pause().stop().restart().start().resume();
		prepared(0);
		mPlayer.findViewById(R.id.buttonNext).performClick();
		// Next has switched the view to subno 2, which again needs the prepared callback before
		// its state and title are checked.
		prepared(0);
		assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
		assertTrue(mPlayer.getActionBar().getTitle().toString().endsWith("(Rec 1 - 2)"));
	}

	@Test
	public void mapFollowsTheGpsLog() throws Exception {
		// Map mode has to be in the preferences before start(), because the map's visibility is
		// checked right after the screen opens.
		TestDevice.pref("MapMode", true);
		start(2);
		assertEquals(View.VISIBLE, mPlayer.findViewById(R.id.map).getVisibility());
		// At 2.5 s all three fixes (0, 1 and 2 s) have passed, and the camera and marker end on
		// the third one, at 35.0002.
		prepared(2500);
		TestDevice.waitFor(() -> map().getPolylines().size() == 3);
		assertEquals(35.0002, map().getCameraPosition().target.latitude, 1e-9);
		assertEquals(35.0002, map().getMarkers().get(0).getPosition().latitude, 1e-9);
		// Heading from one fix to the next is atan(cos 35° × 0.0001 / 0.0001) ≈ atan(0.819) ≈
		// 39.3°, and the exact 39 asserted means whole degrees reach the camera.
		assertEquals(39, map().getCameraPosition().bearing, 0);
		assertEquals(Color.RED, map().getPolylines().get(0).getColor());
		assertEquals(View.VISIBLE, mPlayer.findViewById(R.id.buttonProblem).getVisibility());
		assertEquals(View.GONE, mPlayer.findViewById(R.id.textGpsMsg).getVisibility());

		// Removing subno 2's log before moving to it checks the missing-file case; start(0) below
		// opens subno 3, whose log is empty.
		new File(mVideos[1].replace("mp4", "gps")).delete();
		mPlayer.findViewById(R.id.buttonNext).performClick();
		prepared(0);
		assertEquals(View.VISIBLE, mPlayer.findViewById(R.id.textGpsMsg).getVisibility());

		start(0);
		prepared(0);
		assertEquals(View.VISIBLE, mPlayer.findViewById(R.id.textGpsMsg).getVisibility());
	}

	@Test
	public void nextAndPrevious() throws Exception {
		// Row 1 is subno 2.
		start(1);
		assertEquals(mVideos[1], video().getVideoPath());
		mPlayer.findViewById(R.id.buttonNext).performClick();
		assertEquals(mVideos[2], video().getVideoPath());
		// Next on the last recording gives the msg_23 toast.
		mPlayer.findViewById(R.id.buttonNext).performClick();
		assertEquals(mPlayer.getString(R.string.msg_23), ShadowToast.getTextOfLatestToast());
		// Long presses jump to the first recording (Back) or the last one (Next) of the run; short
		// presses at either end give toasts.
		mPlayer.findViewById(R.id.buttonBack).performLongClick();
		assertEquals(mVideos[0], video().getVideoPath());
		mPlayer.findViewById(R.id.buttonBack).performClick();
		assertEquals(mPlayer.getString(R.string.msg_24), ShadowToast.getTextOfLatestToast());
		mPlayer.findViewById(R.id.buttonNext).performLongClick();
		assertEquals(mVideos[2], video().getVideoPath());
		mPlayer.findViewById(R.id.buttonBack).performClick();
		// Back moves to subno 2, and playing it to its 180 000 ms end moves on to subno 3.
		video().getOnCompletionListener().onCompletion(prepared(180_000));
		assertEquals(mVideos[2], video().getVideoPath());
	}

	@Test
	public void displayButtonCyclesSizesAndMap() {
		start(2);
		View map = mPlayer.findViewById(R.id.map);
		View videoView = mPlayer.findViewById(R.id.videomain);
		// Starts with weight 0 on the video. The first press sets weight 7 and hides the map; the
		// second shows the map and gives the video width 0.
		assertEquals(0, ((LinearLayout.LayoutParams) videoView.getLayoutParams()).weight, 0);
		mPlayer.findViewById(R.id.buttonMap).performClick();
		assertEquals(7, ((LinearLayout.LayoutParams) videoView.getLayoutParams()).weight, 0);
		assertEquals(View.GONE, map.getVisibility());
		mPlayer.findViewById(R.id.buttonMap).performClick();
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(0, videoView.getLayoutParams().width);
		// Pausing stores map mode in the preferences, which a new DriveRecorderData then reads
		// back.
		mController.pause();
		assertTrue(new DriveRecorderData(mPlayer).mbMapMode);
	}

	/**
	 * Confirms a menu action's dialog: idling first lets the dialog show, and idling after runs
	 * any work queued by the Yes press.
	 */
	private void menuThenYes(int itemId) {
		shadowOf(mPlayer).clickMenuItem(itemId);
		TestDevice.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.idle();
	}

	@Test
	public void deleteFromMenu() {
		start(2);
		// Row 2 of list kind 1 is the record played here, so its id is the one the result must
		// name.
		int id = TestDevice.records(1).get(2).id;
		shadowOf(mPlayer).clickMenuItem(R.id.menu_delete);
		TestDevice.idle();
		mPlayer = mController.recreate().get();	// the dialog outlives the screen's recreation
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.idle();
		assertFalse(new File(mVideos[0]).exists());
		// Only the deleted record goes; the other two of the run stay.
		assertEquals(2, TestDevice.records(1).size());
		assertTrue(mPlayer.isFinishing());
		assertTrue(shadowOf(mPlayer).getResultIntent().getBooleanExtra("UPDATE", false));
		assertEquals(id, shadowOf(mPlayer).getResultIntent().getIntExtra("PLAY_ID", 0));
	}

	@Test
	public void saveAndShareFromMenu() {
		start(2);
		menuThenYes(R.id.menu_save);
		// Saving adds a kind-101 record to list 3 that points at the same video file.
		assertEquals(101, TestDevice.records(3).get(0).kind);
		assertEquals(mVideos[0], TestDevice.records(3).get(0).videofilepath);

		// The share item starts a chooser that wraps an ACTION_SEND carrying the video as a file
		// Uri.
		shadowOf(mPlayer).clickMenuItem(R.id.menu_share2);
		Intent chooser = shadowOf(mPlayer).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(mVideos[0])), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Here UPDATE is true, while exitByButtonUpOrBack, which saves nothing, gets false.
		mPlayer.findViewById(R.id.buttonReturn).performClick();
		assertTrue(shadowOf(mPlayer).getResultIntent().getBooleanExtra("UPDATE", false));
	}

	@Test
	public void exitByButtonUpOrBack() {
		start(1).findViewById(R.id.buttonReturn).performClick();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(mPlayer).getResultCode());
		// With a default of true, this passes only if the extra is present and false.
		assertFalse(shadowOf(mPlayer).getResultIntent().getBooleanExtra("UPDATE", true));
		assertEquals(TestDevice.records(1).get(1).id, shadowOf(mPlayer).getResultIntent().getIntExtra("PLAY_ID", 0));
		assertTrue(mPlayer.isFinishing());

		// Each start(1) opens a new player, so the Up item and then the Back key are each checked
		// on a fresh screen.
		shadowOf(start(1)).clickMenuItem(android.R.id.home);
		assertTrue(mPlayer.isFinishing());
		start(1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(mPlayer.isFinishing());
	}
}
