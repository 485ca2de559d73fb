/*
 * Checks DriveRecorderData and Dr_GpsDataItem directly, without screens. It covers one GPS log
 * line written and parsed back under a comma-decimal locale, records stored by kind, looked up,
 * and deleted with their files, then pruning, and finally the storage limit flag. Records come
 * from add(), which creates empty video and GPS files so that deletions can be seen on disk.
 */
package com.privara.driverecorder;

import static org.junit.Assert.*;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DriveRecorderDataTest {

	@Test
	public void gpsLogLineRoundTrip() {
		Locale.setDefault(Locale.GERMANY);	// a decimal comma
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(35.1234567);
		location.setLongitude(-139.7654321);
		location.setAltitude(40.25);
		location.setSpeed(8.333f);
		Dr_GpsDataItem written = new Dr_GpsDataItem();
		written.SetGpsData(1_700_000_000_123L, location, 7, 3, 20000, "note");
		// The record is a single line of more than 70 characters, as the log holds one record per
		// line. It has no "35.12", so latitude is not written in plain dot-decimal form.
		assertTrue(written.LineData.length() > 70);
		assertFalse(written.LineData.contains("\n") || written.LineData.contains("35.12"));

		Dr_GpsDataItem read = new Dr_GpsDataItem();
		read.LoadGpsData(written.LineData);
		// Milliseconds are dropped: ...123 reads back as ...000.
		assertEquals(1_700_000_000_000L, read.GpsTime_mills);
		// Six decimals with rounding: 35.1234567 gives 35.123457, where cutting would give
		// 35.123456. Speed keeps two decimals, so 8.333 becomes 8.33.
		assertEquals(35.123457, read.Lat, 1e-9);
		assertEquals(-139.765432, read.Lon, 1e-9);
		assertEquals(40.25, read.Alti, 1e-9);
		assertEquals(8.33, read.Speed, 1e-9);
		// The 20000 passed in reads back as Emergency 1.
		assertEquals(1, read.Emergency);
		assertEquals(7, read.Reccode);
		assertEquals(3, read.Subno);
		assertEquals("note", read.Etc);

		// A short line with dot decimals still parses under the German default locale.
		read.LoadGpsData("2023/11/14 22:13:20,35.5,139.5");
		assertEquals(35.5, read.Lat, 1e-9);
		assertEquals(139.5, read.Lon, 1e-9);
		assertEquals(7, read.Reccode);	// missing fields keep their values
	}

	private static Dr_RecDataItem add(DriveRecorderData data, int kind, String name) throws Exception {
		Dr_RecDataItem item = new Dr_RecDataItem();
		item.kind = kind;
		item.create_datetime = "2023/11/14 22:13:20";
		item.videofilepath = new File(data.msRecStorageDir, name + ".mp4").getPath();
		item.gpsfilepath = new File(data.msRecStorageDir, name + ".gps").getPath();
		// Empty files on disk let the deletions show as missing files.
		new File(item.videofilepath).createNewFile();
		new File(item.gpsfilepath).createNewFile();
		data.AddDrRecData(item);
		return item;
	}

	@Test
	public void recordsByKindGetAndDelete() throws Exception {
		DriveRecorderData data = new DriveRecorderData(TestDevice.context());
		Dr_RecDataItem oldest = add(data, 1, "a");
		add(data, 2, "b");
		add(data, 3, "c");
		add(data, 102, "d");
		// List kind 1 holds kinds 1 and 2, with the later-added kind 2 first; list 2 holds kind 3
		// and list 3 holds kind 102.
		List<Dr_RecDataItem> normal = data.GetRecDataList(1, 0);
		assertEquals(2, normal.size());
		assertEquals(2, normal.get(0).kind);
		assertEquals(3, data.GetRecDataList(2, 0).get(0).kind);
		assertEquals(102, data.GetRecDataList(3, 0).get(0).kind);

		Dr_RecDataItem got = data.GetRecData(normal.get(0).id);
		assertEquals(normal.get(0).videofilepath, got.videofilepath);
		// An unknown id gives null rather than an exception.
		assertNull(data.GetRecData(999));

		data.DeleteDrRecData(got);
		assertNull(data.GetRecData(got.id));
		assertFalse(new File(got.videofilepath).exists());
		assertFalse(new File(got.gpsfilepath).exists());

		// With got (kind 2) gone, this removes "a", the first-added kind-1 record, together with
		// its video, but keeps the kind-3 record.
		data.DeleteDrRecOldData();
		assertFalse(new File(oldest.videofilepath).exists());
		assertTrue(data.GetRecDataList(1, 0).isEmpty());
		assertEquals(1, data.GetRecDataList(2, 0).size());
	}

	@Test
	public void storageCheckFlags() throws Exception {
		TestDevice.pref("RecStorageMax", "1");
		DriveRecorderData data = new DriveRecorderData(TestDevice.context());
		// With an empty storage folder the flag is 0.
		data.CheckStrageMax(false);
		assertEquals(0, data.mMaxFlg);

		// big.mp4 is never added as a record, yet it moves the flag, so the check goes by the
		// folder's contents rather than by the records.
		File big = new File(data.msRecStorageDir, "big.mp4");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			file.setLength(1200L * 1000 * 1000);	// 1.12 GB, past the 1 GB limit
		}
		data.CheckStrageMax(false);
		assertEquals(1, data.mMaxFlg);
		TestDevice.pref("AutoDelete", false);
		// The constructor runs the check itself; with AutoDelete off, the over-limit result is 2
		// instead of 1.
		assertEquals(2, new DriveRecorderData(TestDevice.context()).mMaxFlg);
	}
}
