/*
 * Plain data holder for one recording entry in a list, with public fields for list state (enabled,
 * checked, section header) and for the recording's codes, times, video file details, GPS file path
 * and emergency acceleration. The no-argument constructor repeats the field defaults; the full
 * constructor copies each argument and leaves section, isChecked, isHeader and the three *_mills
 * times at their defaults.
 */
package com.privara.driverecorder;

public class Dr_RecDataItem {

	public boolean isEnabled;				//有効？
	public int section;						//セクション番号
	public boolean isChecked = false;		//チェック？
	public boolean isHeader = false;		//ヘッダ（セクション）

	//各情報
	public int id = -1;

	public int reccode = 0;
	public int subno = 0;
	public int kind = 1;

	public String create_datetime = "";
	public String start_datetime = "";
	public String end_datetime = "";

	/**
	 * Neither constructor derives these from the string times, so a caller filling the strings
	 * must set them separately.
	 */
	public long create_datetime_mills = 0;
	public long start_datetime_mills= 0;
	public long end_datetime_mills = 0;

	public String videofilepath = "";
	public int videodispsize = 2;
	public int videoquality = 2;
	public long videofilesize = 0;

	public int videofiletime = 0;
	public String gpsfilepath = "";

	public float EmergencyRecAcceleration = 0;
	public String etc = "";

	public Dr_RecDataItem(){
		this.isEnabled = true;				//有効？
		this.isChecked = false;
		this.isHeader = false;
		this.id = -1;
		this.reccode = 0;
		this.subno = 0;
		this.kind = 1;
		this.create_datetime = "";
		this.start_datetime = "";
		this.end_datetime = "";
		this.create_datetime_mills = 0;	//1970/01/01
		this.start_datetime_mills= 0;
		this.end_datetime_mills = 0;
		this.videofilepath = "";
		this.videodispsize = 2;
		this.videoquality = 2;
		this.videofilesize = 0;
		this.videofiletime = 0;
		this.gpsfilepath = "";
		this.EmergencyRecAcceleration = 0;
		this.etc = "";
	}

	/**
	 * videoquality comes before videodispsize in this parameter list, the reverse of the field
	 * order, so callers must pass them in that order.
	 */
	public Dr_RecDataItem(boolean enable,int id,int reccode,int subno,int kind,
			String create_datetime,String start_datetime,String end_datetime,
			String videofilepath,int videoquality,int videodispsize,long videofilesize,int videofiletime,
			String gpsfilepath,float EmergencyRecAcceleration,String etc){
		this.isEnabled = enable;				//有効？
		this.id = id;
		this.reccode = reccode;
		this.subno = subno;
		this.kind = kind;
		this.create_datetime = create_datetime;
		this.start_datetime = start_datetime;
		this.end_datetime = end_datetime;
		this.videofilepath = videofilepath;
		this.videodispsize = videodispsize;
		this.videoquality = videoquality;
		this.videofilesize = videofilesize;
		this.videofiletime = videofiletime;
		this.gpsfilepath = gpsfilepath;
		this.EmergencyRecAcceleration = EmergencyRecAcceleration;
		this.etc = etc;
	}


}
