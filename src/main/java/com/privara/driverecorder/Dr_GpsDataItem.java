/*
 * Holds one GPS log sample and converts it to and from a single encrypted comma-separated log
 * line. SetGpsData fills the fields from a timestamp and an optional Location, builds the CSV
 * text, then replaces it with the output of Dr_EncryptionUtil.encrypteasy. LoadGpsData takes such
 * a line, decrypts it when it is long enough, and splits it back into the same fields. Both
 * methods share LineData and the "yyyy/MM/dd HH:mm:ss" time pattern, so the field order and
 * pattern must stay the same in both.
 */
package com.privara.driverecorder;

import android.location.Location;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Dr_GpsDataItem {

   private final boolean OUTPUTENCRYPT = true;	//CSV出力時に暗号化
   private final boolean INPUTDECRYPT = true;	//CSV取得時に暗号解除

   //暗号化ユーティリティ
   private Dr_EncryptionUtil mSecUtil = new Dr_EncryptionUtil();

   public boolean isEnabled = true;
   public int id = 0;

   //CSVデータ
   //GPS記録時間(ミリ秒)
   public long GpsTime_mills;			//GPS記録（UnixTime）
   public String GpsTime;				//GPS時刻
   //GPS・車両情報
   public double Lat;					//緯度
   public double Lon;					//経度
   public double Alti;					//標高
   public double Speed;					//車速（m/秒）
   //イベント情報（有り・なし）
   public int Emergency = 0;				//緊急記録開始トリガー
   //動画情報
   public int Reccode =0;					//動画ＩＤ
   public int Subno = 0;					//動画シーケンス番号
   //その他情報
   public String Etc = "";				//その他
   //ログラインデータ
   public String LineData = "";		//ログ1行分のデータ

   //コンストラクタ
   public Dr_GpsDataItem(){

   }

   //データセット(暗号化)
   public void SetGpsData(long datetime_mills, Location loc, int reccode, int subno ,long Emergency, String etc ){

	   this.GpsTime_mills = datetime_mills;
	   Date dateGps = new Date(datetime_mills);
	   // The pattern uses the device's default time zone, and LoadGpsData parses with the same
	   // default, so a line read in another zone gives a shifted GpsTime_mills.
	   SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	   this.GpsTime = sdf1.format(dateGps);

	   // With a null Location the coordinates and speed keep their earlier values, which are 0 on
	   // a new item.
	   if(loc != null){
		   this.Lat = loc.getLatitude();
		   this.Lon = loc.getLongitude();
		   this.Alti = loc.getAltitude();
		   this.Speed = loc.getSpeed();
	   }

	   this.Reccode = reccode;
	   this.Subno = subno;
	   this.Etc = etc;

	   long lEmergency = 0;
	   // Any positive trigger becomes 1 and anything else 0, e.g. 5 gives 1 and -3 gives 0.
	   if(Emergency > 0){
		   lEmergency = 1;
	   }
	   this.Emergency = (int)lEmergency;

	   // Field order must match the indexes read in LoadGpsData: time, lat, lon, alti, speed,
	   // emergency, reccode, subno, etc. For example, a latitude of 35.1234567 is written as
	   // 35.123457 and a speed of 8.333 as 8.33, with a decimal point in every locale. A comma
	   // inside etc becomes extra fields, so only the text before it is read back.
	   this.LineData = String.format(Locale.US, "%s,%.6f,%.6f,%.2f,%.2f,%d,%d,%d,%s",
			   this.GpsTime,this.Lat,this.Lon,this.Alti,this.Speed,lEmergency,this.Reccode,this.Subno,this.Etc);

	   // If encryption throws, the exception is only printed and LineData keeps the plain CSV text
	   // built above.
	   try {
			this.LineData = mSecUtil.encrypteasy(this.LineData);
		} catch (InvalidKeyException e1) {
			e1.printStackTrace();
		} catch (IllegalBlockSizeException e1) {
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (BadPaddingException e1) {
			e1.printStackTrace();
		} catch (NoSuchPaddingException e1) {
			e1.printStackTrace();
		}
   }

   //データセット(復号化)
   public void LoadGpsData(String SrcLineData){
	   this.LineData = SrcLineData;

	   if(this.LineData != null){

		   // Lines of 70 characters or fewer are parsed as plain CSV; longer ones are decrypted
		   // first, and if that throws, the original text is split as is.
		   if(this.LineData.length() > 70 && INPUTDECRYPT == true){
			   try {
				   this.LineData = mSecUtil.decrypteasy(this.LineData);
		        } catch (InvalidKeyException e1) {
				   e1.printStackTrace();
		        } catch (IllegalBlockSizeException e1) {
				   e1.printStackTrace();
		        } catch (NoSuchAlgorithmException e1) {
				   e1.printStackTrace();
		        } catch (UnsupportedEncodingException e1) {
				   e1.printStackTrace();
		        } catch (BadPaddingException e1) {
				   e1.printStackTrace();
		        } catch (NoSuchPaddingException e1) {
				   e1.printStackTrace();
		        }
	   	   }

		   SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	 	   String[] element = this.LineData.split(",");
	   	   // A time that does not match the pattern sets GpsTime_mills to 0 while GpsTime keeps
	   	   // the raw text.
	   	   if(element.length > 0){this.GpsTime = element[0]; try{Date datetime = sdf1.parse(this.GpsTime);this.GpsTime_mills
	 	   = datetime.getTime();}catch (ParseException e) {this.GpsTime_mills = 0;}}
	   	   // Missing trailing fields leave current values untouched; a non-numeric field throws
	   	   // NumberFormatException out of this method, with the fields before it already updated.
	   	   if(element.length > 1)this.Lat = Double.parseDouble(element[1]);
	   	   if(element.length > 2)this.Lon = Double.parseDouble(element[2]);
	   	   if(element.length > 3)this.Alti = Double.parseDouble(element[3]);
	   	   if(element.length > 4)this.Speed= Double.parseDouble(element[4]);
	   	   if(element.length > 5)this.Emergency = Integer.parseInt(element[5]);
	   	   if(element.length > 6)this.Reccode = Integer.parseInt(element[6]);
	   	   if(element.length > 7)this.Subno = Integer.parseInt(element[7]);
	   	   if(element.length > 8)this.Etc = element[8];
	   }
   }

}
