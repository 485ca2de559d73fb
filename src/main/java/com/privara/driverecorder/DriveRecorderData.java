/*
 * Holds the drive recorder's settings and its catalogue of recorded clips in one object. The
 * constructor loads settings from the default shared preferences and opens the SQLite database
 * through Dr_DbHelper. If no record code is stored and this is a first start, it restores the
 * database from a copy in external storage, then writes the settings back. LoadPreferences
 * resolves the storage directory, falling back to kind 0 when the removable volume is missing or
 * not writable, and then CheckStrageMax measures that directory and sets mMaxFlg. Query methods
 * turn dr_recdata rows into Dr_RecDataItem objects, and delete methods remove a row and then its
 * video and GPS files.
 */
package com.privara.driverecorder;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class DriveRecorderData {
	
	/**
	 * Source for every setting read in LoadPreferences and written in SavePreferences; assigned
	 * once in the constructor.
	 */
	private SharedPreferences mSharedPreferences;
    /**
     * Used only by CheckStrageMax, to beep when it moves recording from the removable volume back
     * to storage kind 0.
     */
    private ToneGenerator mToneGenerator;
    /**
     * Kept for preference access, string resources, toasts, the database helper and the
     * storage-volume lookup.
     */
    private Context myContext;

    // SQLite databaseファイル名
    static final String DATABASE_NAME = "cih_driverecorder.db";

    // SQLite database接続
    private SQLiteDatabase mydb;

    //設定情報
    public boolean mbUseDriveRecorder = true;		//常時録画
    public boolean mbUseAudioRec = true;	//音声録音
    public boolean mbGpsLink = true;			 //GPS連動
    public boolean mbAutoStart = false;			//自動録画開始
    public boolean mbAutoDisplay = true;		//自動表示

    /**
     * Starts at 1, but LoadPreferences replaces it with the stored string parsed as an int, or 3
     * when nothing is stored.
     */
    public int mnAutoStop = 1;				     //自動停止
    public boolean mbAutoDelete = true;		     //自動消去
    public int mnRecVideoSize = 2;			     //録画解像度
    public int mnRecVideoQuality = 2;		     //画質
    /**
     * 0 means a folder under Environment.getExternalStorageDirectory(); 1 means the removable
     * volume. LoadPreferences and CheckStrageMax can reset 1 to 0 and save that change.
     */
    public int mnRecStorageDirKind = 0;		  //格納先
    /**
     * Derived from mnRecStorageDirKind each time preferences load; it is never stored in
     * preferences itself.
     */
    public String msRecStorageDir = "";     //格納先
    /**
     * Compared in CheckStrageMax against mDirSize, which is also in GB; LoadPreferences defaults
     * it to 2.
     */
    public int mnRecStorageMax = 1;			  //格納上限	GB単位
    public int mnEmergencyRecAccelerationMode = 2;	//緊急録画振動検知強度
    /**
     * A stored value of 0 together with mbFirstStart is what makes the constructor call RestoreDB.
     */
    public int mnRecCode = 0;				      //録画コード(プリファレンスに保存)
    /**
     * LoadPreferences defaults it to 180, and SavePreferences always writes 180 whatever this
     * field holds.
     */
    public int mnUnitRecSec = 0;			      //録画時間の単位
    public boolean mbMapMode = false;			     //ドライブレコーダデータ再生：地図モード
    public boolean mbPlayContinue = true;		    //ドライブレコーダデータ再生：連続再生
    /**
     * SavePreferences always stores false, so only loads before the first save can see true.
     */
    public boolean mbFirstStart = true;		     //初回起動
    /**
     * Total size of the recording directory in GB, set by CheckStrageMax as bytes / 1073741824;
     * for example 1610612736 bytes gives 1.5.
     */
    public float mDirSize = 0;

    /**
     * CheckStrageMax resets this to 0 on each call; value 2 is also set when the directory fits
     * the limit but the disk has under 1024 MB free.
     */
    public int mMaxFlg = 0;			//上限フラグ (0:上限に達していない 1:上限に達したが古いファイルを削除している 2:停止)

    /**
     * Stored position defaults differ: 540 and -42 when the package named by
     * R.string.navi_package_name is installed, 10 and 10 otherwise.
     */
    public int mSvcLayoutX = 10;
    public int mSvcLayoutY = 10;


    // constructer ////////////////////////////////////////////////////////////
    public DriveRecorderData(Context oCtx)
    {
        // Preferenceインスタンス取得
        myContext = oCtx;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(myContext);
        // Plays on the system stream at full volume.
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);

        ResetInfo();
        // Settings must be loaded before the check below, because the restore decision reads
        // mnRecCode and mbFirstStart.
        LoadPreferences();

        // Databaseインスタンス取得
        try {
            // If opening throws, the stack trace is printed and construction continues.
            mydb = new Dr_DbHelper(myContext).open();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restore runs only for a preference set with no record code and FirstStart still true, as
        // on a fresh install.
        if(mnRecCode==0 && mbFirstStart){
            RestoreDB();
        }
        // This save stores FirstStart as false, so later constructions with the same preferences
        // skip the restore.
        SavePreferences();  //念のため設定値保存

        return;
    }

    public void ResetInfo(){
    }


    /**
     * List-type settings are stored as strings and parsed with Integer.parseInt, which throws
     * NumberFormatException for a non-numeric stored value.
     */
    public void LoadPreferences()
    {
        mbUseDriveRecorder =mSharedPreferences.getBoolean("UseDriveRecorder",true);  //常時録画 On
        mbUseAudioRec=mSharedPreferences.getBoolean("UseAudioRec",true); //音声録音 On
        mbGpsLink=mSharedPreferences.getBoolean("GpsLink", true); //GPS連動 On
        mbAutoDisplay=mSharedPreferences.getBoolean("AutoDisplay", true); //自動表示 On
        mbAutoStart=mSharedPreferences.getBoolean("AutoStart", false); //自動録画開始 Off
        mnAutoStop=Integer.parseInt(mSharedPreferences.getString("AutoStop", "3")); //自動停止
        mbAutoDelete =mSharedPreferences.getBoolean("AutoDelete",true);  //自動消去 On

        mnRecVideoSize=Integer.parseInt(mSharedPreferences.getString("RecVideoSize", "2")); //録画解像度
        mnRecVideoQuality=Integer.parseInt(mSharedPreferences.getString("RecVideoQuality", "2")); //画質
        mnRecStorageDirKind=Integer.parseInt(mSharedPreferences.getString("RecStorageDirKind", "0")); //格納先 内部ストレージ
        mnEmergencyRecAccelerationMode=Integer.parseInt(mSharedPreferences.getString("EmergencyRecAccelerationMode", "2")); //緊急録画振動検知強度
        mnRecStorageMax=Integer.parseInt(mSharedPreferences.getString("RecStorageMax", "2")); //格納上限 2GB
        mnRecCode=mSharedPreferences.getInt("RecCode",0); //録画コード

        mnUnitRecSec=mSharedPreferences.getInt("UnitRecSec", 180); //録画時間の単位 3分
        mbMapMode=mSharedPreferences.getBoolean("MapMode", false); //ドライブレコーダデータ再生：地図モード　Off
        mbPlayContinue=mSharedPreferences.getBoolean("PlayContinue",true);  //ドライブレコーダデータ再生：連続再生 On
        mbFirstStart = mSharedPreferences.getBoolean("FirstStart",true); //初回起動

        // getApplicationInfo throws NameNotFoundException when the package is not installed, and
        // that exception picks the second pair of defaults; stored values override either pair.
        try {
            myContext.getPackageManager().getApplicationInfo(
                    myContext.getString(R.string.navi_package_name), PackageManager.GET_META_DATA);
            mSvcLayoutX = mSharedPreferences.getInt("SvcLayoutX", 540);
            mSvcLayoutY = mSharedPreferences.getInt("SvcLayoutY", -42);
        } catch (final PackageManager.NameNotFoundException e) {
            mSvcLayoutX = mSharedPreferences.getInt("SvcLayoutX", 10);
            mSvcLayoutY = mSharedPreferences.getInt("SvcLayoutY", 10);
        }

        // Resolved after every value above is loaded, as SavePreferences writes them all back.
        msRecStorageDir= Environment.getExternalStorageDirectory().getPath() + "/CIH_DriveRecorder"; //格納先
        // For kind 1 with volume path P, the directory becomes P followed by
        // /Android/data/com.privara.driverecorder/files/CIH_DriveRecorder.
        if(mnRecStorageDirKind==1) {
            // An empty result means no removable volume whose path contains "sd" was found, or the
            // reflection lookup failed.
            if(!getRemovableStoragePaths(myContext).equals("")) {
                msRecStorageDir = getRemovableStoragePaths(myContext) + "/Android/data/com.privara.driverecorder/files/CIH_DriveRecorder";
                // isSdCanWrite creates and tests the directory just assigned; if it cannot be
                // written, the setting drops to kind 0 with the default path and is saved.
                if (!isSdCanWrite()) {
                    mnRecStorageDirKind = 0;
                    msRecStorageDir = Environment.getExternalStorageDirectory().getPath() + "/CIH_DriveRecorder"; //格納先
                    SavePreferences();
                }
            }else{
                // msRecStorageDir already holds the default path here, so only the kind needs
                // resetting and saving.
                mnRecStorageDirKind=0;
                SavePreferences();
            }
        }
        // No size toast is requested, but CheckStrageMax can still beep and toast when it finds 0
        // MB free on the removable volume.
        CheckStrageMax(false);
        return ;
    }


    /**
     * Writes only a subset of settings: record code, time unit, playback modes, layout position,
     * storage kind and FirstStart. Other preference keys keep whatever value is already stored.
     */
    public void SavePreferences()
    {
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        editor.putInt("RecCode",mnRecCode);
        // The time unit is always saved as 180, not taken from mnUnitRecSec.
        editor.putInt("UnitRecSec",180);

        editor.putBoolean("MapMode",mbMapMode);
        editor.putBoolean("PlayContinue",mbPlayContinue);

        editor.putInt("UnitRecSec",180); //録画時間の単位 3分

        editor.putInt("SvcLayoutX",mSvcLayoutX);
        editor.putInt("SvcLayoutY",mSvcLayoutY);
        // Stored as a string because LoadPreferences reads it with getString and parseInt.
        editor.putString("RecStorageDirKind", Integer.toString(mnRecStorageDirKind));

        // Always false, so the first-start restore check in the constructor passes at most until
        // this save runs.
        editor.putBoolean("FirstStart",false);

        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
        return ;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// database ////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public ArrayList<Dr_RecDataItem> GetRecDataList( int nKind, int nSortMode) {
        // nKind picks the filter: 1 gives kinds up to 2, 2 gives kind 3, 3 gives kinds above 100,
        // and any other value gives kind 5. Rows come newest first by _id, except for nKind 3.
        ArrayList<Dr_RecDataItem> LogData = new ArrayList<Dr_RecDataItem>();

        Cursor c = null;
        if(nKind==1) {
            c = mydb.rawQuery("select * from  dr_recdata  where kind<=2 order by _id DESC", null);
        }else if(nKind==2) {
            c = mydb.rawQuery("select * from  dr_recdata  where kind=3 order by _id DESC", null);
        }else if(nKind==3) {
            // create_datetime is text, so this order is text order. For rows stored in the
            // fixed-width yyyy/MM/dd HH:mm:ss form, that matches time order. Rows above kind 100
            // keep whatever strings the caller stored in AddDrRecData.
            c = mydb.rawQuery("select * from  dr_recdata  where kind>100 order by " + "create_datetime" + " DESC", null);
        }else{
            c = mydb.rawQuery("select * from  dr_recdata  where kind=5 order by _id DESC", null);
        }
        // moveToFirst returns false on an empty result, so no query match yields an empty list.
        boolean isEof = c.moveToFirst();
        while (isEof) {
            Dr_RecDataItem Temp = new Dr_RecDataItem();
            Temp.id = c.getInt(c.getColumnIndex("_id"));
            Temp.reccode = c.getInt(c.getColumnIndex("reccode"));
            Temp.subno = c.getInt(c.getColumnIndex("subno"));
            Temp.kind = c.getInt(c.getColumnIndex("kind"));
            Temp.videofilepath = c.getString(c.getColumnIndex("videofilepath"));
            Temp.gpsfilepath = c.getString(c.getColumnIndex("gpsfilepath"));
            Temp.create_datetime = c.getString(c.getColumnIndex("create_datetime"));
            Temp.start_datetime = c.getString(c.getColumnIndex("start_datetime"));
            Temp.end_datetime = c.getString(c.getColumnIndex("end_datetime"));
            Temp.videodispsize = c.getInt(c.getColumnIndex("videodispsize"));
            Temp.videoquality = c.getInt(c.getColumnIndex("videoquality"));
            Temp.videofilesize = c.getInt(c.getColumnIndex("videofilesize"));
            Temp.videofiletime = c.getInt(c.getColumnIndex("videofiletime"));
            Temp.EmergencyRecAcceleration = c.getFloat(c.getColumnIndex("EmergencyRecAcceleration"));
            Temp.etc = c.getString(c.getColumnIndex("etc"));
            //Pre Calc
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date mills;
            try{
                mills=sdf1.parse(Temp.create_datetime);
                Temp.create_datetime_mills = mills.getTime();
            }catch(ParseException e){
                // A string that is not in the yyyy/MM/dd HH:mm:ss form leaves the value at 0.
                Temp.create_datetime_mills = 0;
            }
            LogData.add(Temp);
            isEof = c.moveToNext();
        }
        c.close();

        return LogData;
    }


    /**
     * Returns null when no row has this _id; the cursor is closed on both paths.
     */
    public Dr_RecDataItem GetRecData(int nId)
    {
        Cursor c = mydb.rawQuery(
                "select * from  dr_recdata " +
                        "where _id = " + Integer.toString(nId), null );
        boolean isEof = c.moveToFirst();
        Dr_RecDataItem Temp = new Dr_RecDataItem();
        if(isEof) {
            Temp.id = c.getInt(c.getColumnIndex("_id"));
            Temp.reccode = c.getInt(c.getColumnIndex("reccode"));
            Temp.subno = c.getInt(c.getColumnIndex("subno"));
            Temp.kind = c.getInt(c.getColumnIndex("kind"));
            Temp.videofilepath = c.getString(c.getColumnIndex("videofilepath"));
            Temp.gpsfilepath = c.getString(c.getColumnIndex("gpsfilepath"));
            Temp.create_datetime = c.getString(c.getColumnIndex("create_datetime"));
            Temp.start_datetime = c.getString(c.getColumnIndex("start_datetime"));
            Temp.end_datetime = c.getString(c.getColumnIndex("end_datetime"));
            Temp.videodispsize = c.getInt(c.getColumnIndex("videodispsize"));
            Temp.videoquality = c.getInt(c.getColumnIndex("videoquality"));
            Temp.videofilesize = c.getInt(c.getColumnIndex("videofilesize"));
            Temp.videofiletime = c.getInt(c.getColumnIndex("videofiletime"));
            Temp.EmergencyRecAcceleration = c.getFloat(c.getColumnIndex("EmergencyRecAcceleration"));
            Temp.etc = c.getString(c.getColumnIndex("etc"));
            //Pre Calc
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date mills;
            try{
                mills=sdf1.parse(Temp.create_datetime);
                Temp.create_datetime_mills = mills.getTime();
            }catch(ParseException e){
                Temp.create_datetime_mills = 0;
            }
            // Closed inside each branch, because the not-found branch also discards Temp.
            c.close();
        }else{
            c.close();
            Temp=null;
        }
        return Temp;
    }

    /**
     * For kinds above 100, the three datetime strings are stored as given. Otherwise they are
     * formatted from the *_datetime_mills fields as yyyy/MM/dd HH:mm:ss in local time, and the
     * item's own strings are ignored. The new _id comes from insert and is not copied back into
     * Item.
     */
    public void AddDrRecData(Dr_RecDataItem Item){

        Date dateCreate = new Date(Item.create_datetime_mills);
        Date dateStart = new Date(Item.start_datetime_mills);
        Date dateEnd = new Date(Item.end_datetime_mills);
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        ContentValues val2 = new ContentValues();
        val2.put("reccode", Item.reccode);
        val2.put("subno", Item.subno);
        val2.put("videofilepath", Item.videofilepath);
        val2.put("gpsfilepath", Item.gpsfilepath);
        if(Item.kind>100){
            val2.put("create_datetime", Item.create_datetime);
            val2.put("start_datetime", Item.start_datetime);
            val2.put("end_datetime", Item.end_datetime);
        }else {
            val2.put("create_datetime", sdf1.format(dateCreate));
            val2.put("start_datetime", sdf1.format(dateStart));
            val2.put("end_datetime", sdf1.format(dateEnd));
        }
        val2.put("kind", Item.kind);
        val2.put("videodispsize", Item.videodispsize);
        val2.put("videoquality", Item.videoquality);
        val2.put("videofilesize", Item.videofilesize);
        val2.put("videofiletime", Item.videofiletime);
        val2.put("EmergencyRecAcceleration", Item.EmergencyRecAcceleration);
        val2.put("etc", Item.etc);
        // insert returns -1 on failure, and that result is not used here.
        mydb.insert("dr_recdata", null, val2);
    }


    /**
     * The row goes first, then the files. File.delete just returns false for a missing file, while
     * a null path makes new File throw NullPointerException, which the catch prints.
     */
    public void DeleteDrRecData(Dr_RecDataItem Item){
        mydb.delete("dr_recdata", "_id=" + Integer.toString(Item.id), null);

        try {
            File vfile = new File(Item.videofilepath);
            vfile.delete();
        }catch(Exception e){
            e.printStackTrace();
        }

        try {
            File gfile = new File(Item.gpsfilepath);
            gfile.delete();
        }catch(Exception e){
            e.printStackTrace();
        }

        return ;
    }

    /**
     * Deletes just the one row with the smallest _id, whatever its kind, along with its files; an
     * empty table does nothing.
     */
    public void DeleteDrRecOldData(){

        Cursor c = mydb.rawQuery("select * from  dr_recdata order by _id ASC", null);
        boolean isEof = c.moveToFirst();
        if( isEof ) {
            Dr_RecDataItem Item = new Dr_RecDataItem();
            Item.id = c.getInt(c.getColumnIndex("_id"));
            Item.kind = c.getInt(c.getColumnIndex("kind"));
            Item.videofilepath = c.getString(c.getColumnIndex("videofilepath"));
            Item.gpsfilepath = c.getString(c.getColumnIndex("gpsfilepath"));

            DeleteDrRecData(Item);
        }
        c.close();
        return ;
    }

    /**
     * Uses reflection on StorageManager.getVolumeList and on each volume's getPath and
     * isRemovable. It returns the last removable path containing "sd", or "" when none matches or
     * a listed reflection exception occurs.
     */
    public static String getRemovableStoragePaths(Context mContext) {
        String sdpath="";
        List<String> paths = new ArrayList<String>();
        try {
            StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);

            //StorageManagerからvolumeList(ストレージ一覧)を取得する
            Method getVolumeList = sm.getClass().getDeclaredMethod("getVolumeList");
            Object[] volumeList = (Object[]) getVolumeList.invoke(sm); //情報が配列で格納される

            for (Object volume : volumeList){
                // isRemovable(取り外し可能かどうか)とgetPath(SDカードのPath)を取得
                Method getPath = volume.getClass().getDeclaredMethod("getPath");
                Method isRemovable = volume.getClass().getDeclaredMethod("isRemovable");
                String path = (String) getPath.invoke(volume); //パスを取得
                Boolean removable = (Boolean) isRemovable.invoke(volume);

                // 取り外し可能でパスに"sd"を含む場合のみリストへ追加
                if (removable && path.toLowerCase().indexOf("sd")!=-1) {
                    paths.add(path);
                    // Each match overwrites the previous one, so the last matching volume is
                    // returned.
                    sdpath=path;
                }
            }
        } catch (ClassCastException e){
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return sdpath;
    }


    //録画データサイズ取得
    public void CheckStrageMax(boolean bToast)
    {
        // Measures the recording directory into mDirSize and sets mMaxFlg. Only when the directory
        // is within the limit is free disk space checked. bToast controls only the final summary
        // toast.
        long mb;

        mMaxFlg = 0;
        String sDirSize = "";
        File file = new File(msRecStorageDir);

        // Creating the directory first gives getDirSize and StatFs an existing path.
        if(!file.exists()) {  //無い場合は作成する
            file.mkdirs();
        }
        long dirsize = getDirSize(file);
        // For example, 3221225472 bytes gives 3.0 GB. With a limit of 2, that is over it, so
        // mMaxFlg becomes 1 with auto delete and 2 without. A size exactly equal to the limit does
        // not count as over.
        mDirSize = (float) dirsize / 1073741824;  //1024*1024*1024=1073741824(1GB)

        //上限チェック
        sDirSize=myContext.getString(R.string.msg_19);
        sDirSize += String.format("%.2fGB",mDirSize);
        if (mDirSize > mnRecStorageMax) {
            if (mbAutoDelete) {
                mMaxFlg = 1;
                sDirSize=myContext.getString(R.string.msg_20)+sDirSize;
            }
            else {
                mMaxFlg = 2;
                sDirSize=myContext.getString(R.string.msg_21)+sDirSize;
            }
        }
        else{
            try{
                StatFs sf = new StatFs(msRecStorageDir);
                // The cast to long before multiplying keeps large volumes from overflowing int.
                // For example, 262144 blocks of 4096 bytes gives 1024 MB, which is not under 1024,
                // so the flag stays 0.
                mb = (long)sf.getAvailableBlocks() * sf.getBlockSize() / (1024*1024);  // ディスクの空き容量を求めます

            }catch (Exception e) {
                e.printStackTrace();
                mb = 0;
            }
            if(mb<1024) {
                // Zero covers both a StatFs failure and a truly full disk. Only kind 1 switches
                // back to kind 0, saves, beeps and toasts; mMaxFlg stays 0 and the new directory
                // is not measured here.
                if (mb == 0) {     //空き容量が取れない場合は内部ストレージへ切りかえ
                    if (mnRecStorageDirKind == 1) {     //外部ストレージ
                        mnRecStorageDirKind = 0;
                        msRecStorageDir = Environment.getExternalStorageDirectory().getPath() + "/CIH_DriveRecorder"; //格納先
                        SavePreferences();

                        mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
                        Toast.makeText(myContext, myContext.getString(R.string.msg_30), Toast.LENGTH_LONG).show();
                    }
                }else{  //空き容量が1GB未満
                    // Between 1 and 1023 MB free stops recording. The message is replaced by
                    // msg_21 alone, without the size text.
                    mMaxFlg = 2;
                    sDirSize=myContext.getString(R.string.msg_21);
                }
            }
        }
        // The summary toast needs both a request from the caller and a nonzero flag.
        if(bToast &&mMaxFlg!=0)
            Toast.makeText(myContext, sDirSize, Toast.LENGTH_LONG).show();

        return ;
    }

    /**
     * Creates msRecStorageDir if needed and reports whether it can be written. A directory that
     * could not be created reports false.
     */
    public boolean isSdCanWrite(){

        File file = new File(msRecStorageDir);
        try {
            file.mkdirs();
        }catch(Exception e){
            e.printStackTrace();
        }
        return file.canWrite();
    }

    /**
     * Adds up file sizes recursively; a non-directory argument returns its own size. When
     * listFiles returns null for an unreadable directory, that directory counts as 0.
     */
    public static long getDirSize(File dir){
        if(!dir.isDirectory())
            return getFileSize(dir);

        long totalSize = 0;

        File[] items = dir.listFiles();
        if(items!=null){
            for(File item : items){
                if(item.isDirectory())
                    totalSize+=getDirSize(item);
                else
                    totalSize+=getFileSize(item);
            }
        }
        return totalSize;
    }

    /**
     * Takes the size from FileInputStream.available(). It returns 0 for a path that is not a
     * regular file or that cannot be opened, and the stream is always closed in finally.
     */
    public static long getFileSize(File file){
        if(!file.isFile()) return 0;
        long l=0;
        FileInputStream ff=null;
        try{
            ff = new FileInputStream(file);
            l=ff.available();
        }catch(IOException e){
            return l;
        }finally{
            if(ff!=null)try{ff.close();}catch(IOException e){}
        }
        return l;
    }



    //db copy
    public void BackupDB(){
        // Copies the live database file to cih_driverecorder.db in a CIH_DriveRecorder folder
        // under external storage, while the database stays open; the copy result is ignored.
        String f_Path = mydb.getPath();
        String toFile = DATABASE_NAME;
        String msOutputDir = Environment.getExternalStorageDirectory().getPath() + "/CIH_DriveRecorder";
        File file = new File(msOutputDir);
        if(!file.exists()) {    //無い場合は作成する
            file.mkdirs();
        }
        String sOutFileName = msOutputDir + File.separator + toFile;

        FileCopy(1,f_Path,sOutFileName);
    }
    
    
    //db copy
    public void RestoreDB(){
        // Reads from the same location BackupDB writes to, and does nothing when no copy exists
        // there.
        String f_Path = mydb.getPath();
        String fromFile = DATABASE_NAME;
        String msInputDir = Environment.getExternalStorageDirectory().getPath() + "/CIH_DriveRecorder";
        String sInputFileName = msInputDir + File.separator + fromFile;
        File file = new File(sInputFileName);
        if(file.exists()) {    //バックアップがある場合は復元する
            // The database is closed while its file is replaced, and opened again after.
            mydb.close();
            // The toast appears only when FileCopy returns 0.
            if(FileCopy(2,sInputFileName,f_Path) == 0)
                Toast.makeText(this.myContext,this.myContext.getString(R.string.msg_31),Toast.LENGTH_LONG).show();
            // Reopened whatever the copy result was, so mydb always points at a fresh connection
            // afterwards.
            mydb = new Dr_DbHelper(myContext).open();
        }
    }
    
    /**
     * Returns 0 on success, 1 when either stream throws FileNotFoundException, and 2 on any other
     * IOException. Mode 1 words the message for backup and any other value for restore. The
     * destination file is truncated when opened.
     */
    private int FileCopy(int Mode,String file_src,String file_dist) {
    	String s="";
    	int err=0;
        File fi = new File(file_src);
        File fo = new File(file_dist);
        //ファイルの入出力ストリームの作成
        try (FileInputStream fis = new FileInputStream(fi);
             FileOutputStream fos = new FileOutputStream(fo)) {
            FileChannel chi = fis.getChannel(); //入力チャネル

            FileChannel cho = fos.getChannel(); //出力チャネル

            //ファイルのコピー
            chi.transferTo(0, chi.size(), cho);
            // The channels are closed here, and the try-with-resources block then closes their
            // streams.
            chi.close();
            cho.close();

        } catch (FileNotFoundException e) {
            // Mode 1 is backup; any other mode is treated as restore.
            if(Mode==1){    //Backup
                s= s +" バックアップするファイルが見つかりません。\n ("+file_src+")\n"+e.getMessage();
            }else{
                s= s +" 復元元ファイルが見つかりません。\n ("+file_src+")\n"+e.getMessage();
            }
            err=1;
        } catch (IOException e) {
            s= s +" ファイルアクセスエラー\n"+e.getMessage();
            err=2;
        }
        if(err==0){
            if(Mode==1){    //Backup
                s= s +" アプリデータをバックアップしました。";
            }else{
                s= s +" アプリデータを復元しました。";
            }
        }

        return err;
    }






    //デバッグ用-------------------------------------
    public void MakeTestData(){

        // Inserts one dr_recevent row and six dr_recdata rows. The rows use fixed paths and the
        // current time: create_datetime in yyyy/MM/dd HH:mm:ss, and start_datetime in the device's
        // locale formats.
        java.util.Date dateCreate = new Date();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(myContext); //android.text.format.DateFormat;
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(myContext);

        //イベントテーブルへ1件INSERT
        ContentValues val = new ContentValues();
        val.put("reccode", 1);
        val.put("recname", "test");
        val.put("create_datetime", sdf1.format(dateCreate));
        val.put("start_datetime", dateFormat.format(dateCreate) + " " + timeFormat.format(dateCreate));
        val.put("end_datetime", "");
        val.put("kind", 1);
        val.put("EmergencyRecAcceleration", 0.0f);
        val.put("etc", "");
        // The event row goes to dr_recevent, a table no other method here reads.
        mydb.insert("dr_recevent", null, val);

        //録画テーブルへ1件INSERT
        ContentValues val2 = new ContentValues();
        val2.put("reccode", 1);
        val2.put("subno", 1);
        val2.put("videofilepath", "/storage/emulated/0/CIH_DriveRecorder/test1.mp4");
        val2.put("gpsfilepath", "/storage/emulated/0/CIH_DriveRecorder/test1.gps");
        val2.put("create_datetime", sdf1.format(dateCreate));
        val2.put("start_datetime", dateFormat.format(dateCreate) + " " + timeFormat.format(dateCreate));
        val2.put("end_datetime", "");
        val2.put("kind", 1);
        val2.put("videodispsize", 2);
        val2.put("videoquality", 2);
        val2.put("videofilesize", 144809);
        val2.put("videofiletime", 18);
        val2.put("EmergencyRecAcceleration", 0);
        val2.put("etc", "");
        mydb.insert("dr_recdata", null, val2);

        // The same ContentValues is reused, so each put replaces the earlier value, and any key
        // left unset keeps the value of the previous row.
        val2.put("reccode", 1);
        val2.put("subno", 2);
        val2.put("videofilepath", "/storage/emulated/0/CIH_DriveRecorder/test2.mp4");
        val2.put("gpsfilepath", "/storage/emulated/0/CIH_DriveRecorder/test2.gps");
        val2.put("create_datetime", sdf1.format(dateCreate));
        val2.put("start_datetime", dateFormat.format(dateCreate) + " " + timeFormat.format(dateCreate));
        val2.put("end_datetime", "");
        val2.put("kind", 1);
        val2.put("videodispsize", 2);
        val2.put("videoquality", 2);
        val2.put("videofilesize", 35370297);
        val2.put("videofiletime", 180);
        val2.put("EmergencyRecAcceleration", 0.5f);
        val2.put("etc", "");
        mydb.insert("dr_recdata", null, val2);

        val2.put("reccode", 1);
        val2.put("subno", 3);
        val2.put("videofilepath", "/storage/emulated/0/CIH_DriveRecorder/test3.mp4");
        val2.put("gpsfilepath", "/storage/emulated/0/CIH_DriveRecorder/test3.gps");
        val2.put("create_datetime", sdf1.format(dateCreate));
        val2.put("start_datetime", dateFormat.format(dateCreate) + " " + timeFormat.format(dateCreate));
        val2.put("end_datetime", "");
        val2.put("kind", 1);
        val2.put("videodispsize", 2);
        val2.put("videoquality", 3);
        val2.put("videofilesize", 3013568);
        val2.put("videofiletime", 180);
        val2.put("EmergencyRecAcceleration", 0);
        val2.put("etc", "");
        mydb.insert("dr_recdata", null, val2);

        val2.put("reccode", 2);
        val2.put("subno", 1);
        val2.put("videofilepath", "/storage/emulated/0/CIH_DriveRecorder/test4.mp4");
        val2.put("gpsfilepath", "/storage/emulated/0/CIH_DriveRecorder/test4.gps");
        val2.put("create_datetime", sdf1.format(dateCreate));
        val2.put("start_datetime", dateFormat.format(dateCreate) + " " + timeFormat.format(dateCreate));
        val2.put("end_datetime", "");
        val2.put("kind", 2);
        val2.put("videodispsize", 2);
        val2.put("videoquality", 2);
        val2.put("videofilesize", 28094865);
        val2.put("videofiletime", 180);
        val2.put("EmergencyRecAcceleration", 0);
        val2.put("etc", "");
        mydb.insert("dr_recdata", null, val2);

        val2.put("reccode", 3);
        val2.put("subno", 1);
        val2.put("videofilepath", "/storage/emulated/0/CIH_DriveRecorder/test5.mp4");
        val2.put("gpsfilepath", "/storage/emulated/0/CIH_DriveRecorder/test5.gps");
        val2.put("create_datetime", sdf1.format(dateCreate));
        val2.put("start_datetime", dateFormat.format(dateCreate) + " " + timeFormat.format(dateCreate));
        val2.put("end_datetime", "");
        val2.put("kind", 3);
        // videodispsize is not set for this row, so it keeps the value 2 from the row before.
        val2.put("videoquality", 1);
        val2.put("videofilesize", 298838);
        val2.put("videofiletime", 180);
        val2.put("EmergencyRecAcceleration", 0.5f);
        val2.put("etc", "");
        mydb.insert("dr_recdata", null, val2);

        val2.put("reccode", 1);
        val2.put("subno", 1);
        val2.put("videofilepath", "/storage/emulated/0/CIH_DriveRecorder/test1.mp4");
        val2.put("gpsfilepath", "/storage/emulated/0/CIH_DriveRecorder/test1.gps");
        val2.put("create_datetime", sdf1.format(dateCreate));
        val2.put("start_datetime", dateFormat.format(dateCreate) + " " + timeFormat.format(dateCreate));
        val2.put("end_datetime", "");
        // Kind 101 puts this row in the nKind 3 list of GetRecDataList. It reuses the test1 file
        // paths from the first row.
        val2.put("kind", 101);
        val2.put("videodispsize", 2);
        val2.put("videoquality", 1);
        val2.put("videofilesize", 144809);
        val2.put("videofiletime", 180);
        val2.put("EmergencyRecAcceleration", 0);
        val2.put("etc", "");
        mydb.insert("dr_recdata", null, val2);

    return ;
    }
}
