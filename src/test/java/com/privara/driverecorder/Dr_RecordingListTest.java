/*
 * Robolectric tests of the recording list screen. setUp stores five rows, each with an empty video
 * file, spread over three record codes and kinds 1, 2, 3 and 101. showTab builds the activity
 * once, switches its action bar tab and returns the list fragment shown in android.R.id.content.
 * The tests read that fragment's adapter and row views directly. They drive the selection mode
 * through AbsListView's private fields and then check the intents started, dialogs, toasts and
 * stored rows.
 */
package com.privara.driverecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Dr_RecordingListTest {
	/**
	 * A fixed epoch-millisecond start; DAY2 is exactly 86,400,000 ms (24 hours) later, so the rows
	 * fall on two dates.
	 */
	private static final long DAY1 = 1_700_000_000_000L;
	private static final long DAY2 = DAY1 + 86_400_000L;
	private Dr_RecordingList mActivity;
	/**
	 * Kept so a test can recreate the activity; mActivity stays the first instance even after
	 * that.
	 */
	private ActivityController<Dr_RecordingList> mController;
	private File mDir;

	@Before
	public void setUp() throws Exception {
		DriveRecorderData data = new DriveRecorderData(TestDevice.context());
		mDir = new File(data.msRecStorageDir);
		// Arguments are reccode, subno, kind and start time: record 1 has two segments three
		// minutes apart on DAY1, and records 2 and 3 are on DAY2.
		add(data, 1, 1, 1, DAY1);
		add(data, 1, 2, 1, DAY1 + 180_000);
		add(data, 2, 1, 2, DAY2);
		add(data, 2, 1, 3, DAY2);
		add(data, 3, 1, 101, DAY2);
	}

	private void add(DriveRecorderData data, int reccode, int subno, int kind, long start) throws Exception {
		Dr_RecDataItem item = new Dr_RecDataItem();
		item.reccode = reccode;
		item.subno = subno;
		item.kind = kind;
		item.create_datetime_mills = item.start_datetime_mills = start;
		item.start_datetime = item.create_datetime = "2023/11/15 00:00:00";	// kept for kinds over 100
		// The file is named reccode_subno_kind.mp4, and the GPS path is made by swapping the text
		// mp4 for gps.
		item.videofilepath = new File(mDir, reccode + "_" + subno + "_" + kind + ".mp4").getPath();
		item.gpsfilepath = item.videofilepath.replace("mp4", "gps");
		// 125 seconds is shown as "2:05" in a row: 2 minutes and 5 seconds.
		item.videofiletime = 125;
		// The empty file makes the row read "Size: 0.00MB".
		new File(item.videofilepath).createNewFile();
		data.AddDrRecData(item);
	}

	private Dr_NormalList showTab(int index) {
		// Built only on the first call, so later calls switch tabs on the same activity.
		if (mActivity == null) mActivity = (mController = Robolectric.buildActivity(Dr_RecordingList.class).setup()).get();
		mActivity.getActionBar().selectTab(mActivity.getActionBar().getTabAt(index));
		TestDevice.idle();
		// Runs the tab change's fragment transaction now, so the lookup below finds the new
		// fragment and not the old one.
		mActivity.getSupportFragmentManager().executePendingTransactions();
		return (Dr_NormalList) mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void tabsListTheirKinds() {
		Dr_NormalList list = showTab(0);
		assertEquals(3, mActivity.getActionBar().getTabCount());
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, mActivity.getActionBar().getNavigationMode());
		// Tab 0 lists three rows, the two kind-1 segments and the kind-2 row, newest first, so row
		// 0 is the DAY2 row.
		assertEquals(3, list.mAdapter.getCount());
		assertEquals(2, list.mAdapter.getItem(0).kind);
		View row = list.mAdapter.getView(1, null, list.getListView());
		// Row 1 starts the DAY1 date, so it shows a header; row 2 has the same date as row 1, so
		// its header is gone.
		assertEquals(View.VISIBLE, row.findViewById(R.id.Header).getVisibility());
		assertEquals(mActivity.getString(R.string.video_way1), text(row, R.id.textViewEmergency));
		assertEquals("2:05", text(row, R.id.textViewRecTime));
		assertEquals("640x480 Standard", text(row, R.id.textViewFileInf1));
		assertEquals("Size: 0.00MB", text(row, R.id.textViewFileInf2));
		assertEquals("No.2 (Rec 1 - 2)", text(row, R.id.textViewComment));
		assertEquals(View.GONE, list.mAdapter.getView(2, null, list.getListView()).findViewById(R.id.Header).getVisibility());
		// fast scroll: two dates, two sections
		assertEquals(2, list.mAdapter.getSections().length);
		assertEquals(1, list.mAdapter.getSectionForPosition(2));
		assertEquals(1, list.mAdapter.getPositionForSection(1));

		assertEquals(3, showTab(1).mAdapter.getItem(0).kind);
		assertEquals(1, showTab(1).mAdapter.getCount());
		assertEquals(101, showTab(2).mAdapter.getItem(0).kind);
	}

	/**
	 * Tapping a segment opens the player with both segments of its record, starting at index 0. A
	 * result with UPDATE set makes the list reload after a row was deleted behind its back,
	 * leaving 2 rows.
	 */
	@Test
	public void tapOpensThePlayerOnItsRunAndReloadsOnUpdate() {
		Dr_NormalList list = showTab(0);
		ListView view = list.getListView();
		View row = list.mAdapter.getView(2, null, view);
		row.findViewById(R.id.imageViewVideo).performClick();	// the thumbnail of reccode 1, subno 1
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Dr_VideoPlayer.class.getName(), intent.getComponent().getClassName());
		ArrayList<String> videos = intent.getStringArrayListExtra("VIDEOARRAY");
		assertEquals(2, videos.size());
		assertTrue(videos.get(0).endsWith("1_1_1.mp4"));
		assertEquals(0, intent.getIntExtra("STARTPOINT", -1));
		assertEquals(2, intent.getLongArrayExtra("TIMEARRAY").length);

		new DriveRecorderData(mActivity).DeleteDrRecData(list.mAdapter.getItem(0));
		Intent result = new Intent().putExtra("UPDATE", true);
		shadowOf(mActivity).receiveResult(intent, android.app.Activity.RESULT_FIRST_USER, result);
		assertEquals(2, list.mAdapter.getCount());
	}

	/** Long press: the list checks the row, which starts the selection mode. */
	private ActionMode select(Dr_NormalList list, int position) {
		// Checking a row in the list's modal multi-choice mode starts the action mode, as a long
		// press would; the mode is then read from AbsListView's private field.
		list.getListView().setItemChecked(position, true);
		return ReflectionHelpers.getField(list.getListView(), "mChoiceActionMode");
	}

	private void clickAction(Dr_NormalList list, ActionMode mode, int itemId) {
		// Uses the private callback that AbsListView keeps for the list's listener, so the click
		// runs the same code as a tap on the menu item.
		ActionMode.Callback callback = ReflectionHelpers.getField(list.getListView(), "mMultiChoiceModeCallback");
		callback.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
	}

	/**
	 * One checked row gives the subtitle "Selected: 1"; select all and deselect all then set or
	 * clear the flag on all three rows.
	 */
	@Test
	public void longPressSelects() {
		Dr_NormalList list = showTab(0);
		ActionMode mode = select(list, 1);
		assertEquals(mActivity.getString(R.string.title_selectmsg), mode.getTitle());
		assertEquals("Selected: 1", mode.getSubtitle());
		assertTrue(list.mAdapter.getItem(1).isChecked);
		clickAction(list, mode, R.id.menu_selectall);
		for (int i = 0; i < 3; i++) assertTrue(list.mAdapter.getItem(i).isChecked);
		clickAction(list, mode, R.id.menu_deselectall);
		for (int i = 0; i < 3; i++) assertFalse(list.mAdapter.getItem(i).isChecked);
	}

	@Test
	public void deleteSelected() throws Exception {
		Dr_NormalList list = showTab(0);
		String video = list.mAdapter.getItem(0).videofilepath;
		clickAction(list, select(list, 0), R.id.menu_delete);
		TestDevice.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.waitFor(() -> list.mAdapter.getCount() == 2);
		assertFalse(new File(video).exists());
		assertEquals(3, TestDevice.records(1).size() + TestDevice.records(2).size());
	}

	/**
	 * Saving the one kind-3 row adds a saved copy of kind 103 (3 + 100) to tab 2, which then holds
	 * two rows.
	 */
	@Test
	public void saveSelected() {
		Dr_NormalList list = showTab(1);
		clickAction(list, select(list, 0), R.id.menu_save);
		TestDevice.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dr_NormalList saved = showTab(2);
		assertEquals(2, saved.mAdapter.getCount());
		assertEquals(103, saved.mAdapter.getItem(0).kind);

		// the dialog outlives the screen's recreation, as on rotation
		clickAction(saved, select(saved, 0), R.id.menu_save);
		TestDevice.idle();
		// Recreates the activity while the save dialog is open; its positive button must still
		// work and show msg_08.
		mController.recreate();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(mController.get().getString(R.string.msg_08), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSelected() {
		Dr_NormalList list = showTab(0);
		// The first call checks row 0 only; the second checks row 2 as well, and its action mode
		// carries the share click.
		select(list, 0);
		clickAction(list, select(list, 2), R.id.menu_share2);
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		// The chooser wraps one SEND_MULTIPLE intent with a file URI per checked row, in list
		// order.
		assertEquals(Uri.fromFile(new File(list.mAdapter.getItem(2).videofilepath)), uris.get(1));
	}
}
