package com.privara.driverecorder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the recording database: dr_recdata holds one row a recorded file, dr_recevent one row a
 * recording event.
 */
public class Dr_DbHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	public Dr_DbHelper(Context context) {
		super(context, DriveRecorderData.DATABASE_NAME, null, DATABASE_VERSION);
	}

	public SQLiteDatabase open() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table dr_recdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, reccode INTEGER, subno INTEGER,"
				+ " kind INTEGER, videofilepath TEXT, gpsfilepath TEXT, create_datetime TEXT, start_datetime TEXT,"
				+ " end_datetime TEXT, videodispsize INTEGER, videoquality INTEGER, videofilesize INTEGER,"
				+ " videofiletime INTEGER, EmergencyRecAcceleration REAL, etc TEXT)");
		db.execSQL("create table dr_recevent (_id INTEGER PRIMARY KEY AUTOINCREMENT, reccode INTEGER, recname TEXT,"
				+ " create_datetime TEXT, start_datetime TEXT, end_datetime TEXT, kind INTEGER,"
				+ " EmergencyRecAcceleration REAL, etc TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
