/*
 * Helpers shared by the app's tests: the application context, device features set up by install(),
 * simulated fixes and shocks, preferences, the clock, draining of the main looper, and reads of
 * files and stored records. install() must run before shock(), which sends its events through the
 * accelerometer that install() creates.
 */
package com.privara.driverecorder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Gives the host what a device has: pass-through codecs, a GPS and an accelerometer. */
final class TestDevice {
	/**
	 * Null until install() runs; shock() sends its events for this sensor.
	 */
	private static Sensor sAccelerometer;

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void install() {
		// Encoders that copy each input buffer to the output unchanged, with 1 MiB (1 << 20)
		// buffers, so recording code can run an AVC video encoder and an AAC audio encoder without
		// real encoding.
		ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in));
		ShadowMediaCodec.addEncoder("video/avc", passThrough);
		ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough);
		// Both the GPS feature and an enabled GPS provider are set, so code that checks either one
		// finds GPS available.
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		sAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) context().getSystemService(Context.SENSOR_SERVICE)).addSensor(sAccelerometer);
	}

	static LocationManager locationManager() {
		return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
	}

	static void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// The fix is stamped with the wall clock, which advance() moves.
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(location);
		// Idling lets listeners that run on the main looper receive the fix.
		idle();
	}

	/** An acceleration of that many m/s² along one axis. */
	static void shock(float total) {
		shadowOf((SensorManager) context().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sAccelerometer).setValues(new float[] {0, 0, total}).build());
	}

	static void pref(String key, String value) {
		// commit() writes synchronously, so the value is there for the next read.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(key, value).commit();
	}

	static void pref(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(key, value).commit();
	}

	/** Moves the host's clock on; the app reads it where its package is instrumented. */
	static void advance(int seconds) {
		// Sets wall time to uptime plus the step, not to the current wall time plus it: calling
		// advance(5) twice while uptime is unchanged leaves wall time at uptime + 5000 ms.
		SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + seconds * 1000L);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for five seconds at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 100 rounds of idle, check and a 50 ms sleep make up the five seconds; the condition is
		// checked after each idle, so one that is already true passes at once.
		for (int i = 0; i < 100; i++) {
			idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("condition not reached");
	}

	static List<String> lines(String path) {
		try {
			return Files.readAllLines(new File(path).toPath());
		} catch (Exception e) {
			// A missing or unreadable file gives an empty list instead of an exception.
			return List.of();
		}
	}

	/** Recordings stored through the app's own data class. */
	static List<Dr_RecDataItem> records(int listKind) {
		// Each call makes a new DriveRecorderData, so the list shows what is stored at that
		// moment.
		return new DriveRecorderData(context()).GetRecDataList(listKind, 0);
	}
}
