/*
 * Manages the SQLite database "DB" with two tables: WLApp, a set of package names, and Events, a
 * log trimmed to the 250 newest rows by time. Each method opens the writable database, runs its
 * queries and closes it before returning. insertApp toggles membership and checkAppAccess tests
 * it. addEvent turns an event type into a localized name and merges it with a same-time row only
 * when that row was an unknown-number entry. It then trims the table and vacuums it.
 */
package ru.quavinex.paranoia.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.quavinex.paranoia.Models.App;
import ru.quavinex.paranoia.Models.EventLog;
import ru.quavinex.paranoia.R;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes existing installs run onUpgrade.
     */
    private static final int DATABASE_VERSION = 7;
    // Database Name
    private static final String DATABASE_NAME = "DB";
    private Context mContext;


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext=context;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id INTEGER PRIMARY KEY aliases the rowid, so inserts without an _id get one assigned.
        db.execSQL("CREATE TABLE IF NOT EXISTS WLApp (_id INTEGER PRIMARY KEY UNIQUE, packageName TEXT)");
        // time holds the caller's Long value and drives both the newest-first ordering and the
        // 250-row trim.
        db.execSQL("CREATE TABLE IF NOT EXISTS Events (_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, type INT (2), name TEXT, time INTEGER)");

    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only creates tables that are missing, so existing tables and their rows stay unchanged
        // across versions.
        onCreate(db);
    }
    /**
     * Toggles a package: if absent, it is inserted and the new row id returned (-1 if the insert
     * fails); if present, it is deleted and 0 returned. Calling it twice with the same package
     * leaves the table as it started.
     */
    public long insertApp(App app) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues insertValues = new ContentValues();

        String rQuery = "select _id from WLApp where packageName = ?";
        Cursor mCursor = db.rawQuery(rQuery, new String[] {""+app.getPackageName()});

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
            }
        }

        insertValues.put("packageName", app.getPackageName());

        long res = 0;

        if (mCursor.getCount() == 0) {
            res = db.insert("WLApp", null, insertValues);
        } else {
            deleteApp(app.getPackageName());
        }
        mCursor.close();
        db.close();
        return res;
    }
    public void deleteApp(String appid) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Deletes every row with that package name; vacuum then rebuilds the file to reclaim
            // the freed space.
            db.execSQL("delete from WLApp where packageName = ?", new String[] {""+appid});
            db.execSQL("vacuum");
        } catch (Exception e) {
            db.close();
        }
        db.close();
    }

    /**
     * Builds one App per WLApp row with the constructor's fixed arguments plus the row's package
     * name; an empty table gives an empty list, and with no ORDER BY the row order is SQLite's
     * default.
     */
    public ArrayList<App> getAppList() {
        ArrayList<App> res = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        String rQuery = "select * from WLApp";
        Cursor mCursor = db.rawQuery(rQuery, new String[] {});
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();

                do {
                    App app = new App("", null, "", true);
                    app.setPackageName(mCursor.getString(mCursor.getColumnIndex("packageName")));
                    res.add(app);
                } while (mCursor.moveToNext());

            }
            mCursor.close();
        }
        db.close();
        return res;
    }

    /**
     * Same rows as getAppList, returned as bare package name strings.
     */
    public List<String> getAppStringArray() {
        List<String> res = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        String rQuery = "select * from WLApp";
        Cursor mCursor = db.rawQuery(rQuery, new String[] {});
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                do {
                    String pn = mCursor.getString(mCursor.getColumnIndex("packageName"));
                    res.add(pn);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        db.close();
        return res;
    }

    /**
     * True only when WLApp holds a row whose packageName equals the argument exactly.
     */
    public Boolean checkAppAccess(String packageName) {
        SQLiteDatabase db = this.getWritableDatabase();

        Boolean res = false;

        String rQuery = "select packageName from WLApp where packageName = ?";
        Cursor mCursor = db.rawQuery(rQuery, new String[] {""+packageName});

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                res = true;
            }
            mCursor.close();
        } else {
            res = false;
        }
        db.close();
        return res;
    }

    public long addEvent(int type, String title, String description, Long time)
    {
        String name = "";
        long res = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues insertValues = new ContentValues();

        // Unlisted types leave name empty; EVENT_MIC appends a space and the title, EVENT_SMS
        // appends the title directly, and EVENT_CALL uses the description as the whole name.
        switch (type)
        {
            case Tools.EVENT_MIC:
                name = mContext.getResources().getString(R.string.log_mic) + " " + title;
                break;
            case Tools.EVENT_SMS:
                name = mContext.getResources().getString(R.string.log_sms) + title;
                break;
            case Tools.EVENT_CAM:
                name = mContext.getResources().getString(R.string.log_cam);
                break;
            case Tools.EVENT_WIFI:
                name = mContext.getResources().getString(R.string.log_wifi);
                break;
            case Tools.EVENT_LTE:
                name = mContext.getResources().getString(R.string.log_lte);
                break;
            case Tools.EVENT_GPS:
                name = mContext.getResources().getString(R.string.log_gps);
                break;
            case Tools.EVENT_CALL:
                name = description;
                break;
            case Tools.SWITCH_MIC_BLOCK:
                name = mContext.getResources().getString(R.string.Switch_MIC_BLOCK);
                break;
            case Tools.SWITCH_SMS_ON:
                name = mContext.getResources().getString(R.string.Switch_SMS_ON);
                break;
            case Tools.SWITCH_CAM_ON:
                name = mContext.getResources().getString(R.string.Switch_CAM_ON);
                break;
            case Tools.SWITCH_WIFI_ON:
                name = mContext.getResources().getString(R.string.Switch_WIFI_ON);
                break;
            case Tools.SWITCH_LTE_ON:
                name = mContext.getResources().getString(R.string.Switch_LTE_ON);
                break;
            case Tools.SWITCH_GPS_ON:
                name = mContext.getResources().getString(R.string.Switch_GPS_ON);
                break;
            case Tools.SWITCH_ALL_ON:
                name = mContext.getResources().getString(R.string.safe_mode);
                break;
            case Tools.SWITCH_MIC_MON:
                name = mContext.getResources().getString(R.string.Switch_MIC_MON);
                break;
            case Tools.SWITCH_SMS_OFF:
                name = mContext.getResources().getString(R.string.Switch_SMS_OFF);
                break;
            case Tools.SWITCH_CAM_OFF:
                name = mContext.getResources().getString(R.string.Switch_CAM_OFF);
                break;
            case Tools.SWITCH_WIFI_OFF:
                name = mContext.getResources().getString(R.string.Switch_WIFI_OFF);
                break;
            case Tools.SWITCH_LTE_OFF:
                name = mContext.getResources().getString(R.string.Switch_LTE_OFF);
                break;
            case Tools.SWITCH_GPS_OFF:
                name = mContext.getResources().getString(R.string.Switch_GPS_OFF);
                break;
            case Tools.SWITCH_ALL_OFF:
                name = mContext.getResources().getString(R.string.unsafe_mode);
                break;
            case Tools.SWITCH_MIC_OFF:
                name = mContext.getResources().getString(R.string.Switch_MIC_OFF);
                break;
        }

        // An event with the same time replaces an existing "unknown number" entry
        // instead of adding a second record
        String rQuery = "select _id, name from Events where time = ?";
        Cursor mCursor = db.rawQuery(rQuery, new String[] {""+time});

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
            }
        }

        // With a same-time row, it is overwritten only if its old name contains the unknown-number
        // text, ignoring case, and res is the updated row count; otherwise nothing is written and
        // res stays 0. Without such a row a new one is inserted and res is its id.
        if (mCursor.getCount() > 0) {
            int id = mCursor.getInt(mCursor.getColumnIndex("_id"));
            String oldName = mCursor.getString(mCursor.getColumnIndex("name"));
            String etalon = mContext.getResources().getString(R.string.UNKNOWN_NUMBER);
            if (oldName.toLowerCase().contains(etalon.toLowerCase())) {
                insertValues.put("type", type);
                insertValues.put("name", name);
                insertValues.put("time", time);
                res = db.update("Events",  insertValues, "_id = ?", new String[] { "" + id });
            }
        } else {
            insertValues.put("type", type);
            insertValues.put("name", name);
            insertValues.put("time", time);
            res = db.insert("Events", null, insertValues);
        }
        mCursor.close();
        try {
            // Keeps the 250 rows with the largest time values; after the 251st insert, for
            // example, the single oldest row is deleted. Failures are logged and do not change
            // res.
            String dQuery = "DELETE FROM Events where _id NOT IN (SELECT _id from Events ORDER BY time DESC LIMIT 250)";
            db.execSQL(dQuery, new String[]{});
            db.execSQL("vacuum");
        } catch (Exception e) {
            Log.e("Save DB error",e.toString());
        }

        db.close();
        return res;
    }

    /**
     * Returns all events newest first; an empty table gives an empty list.
     */
    public List<EventLog> getEvents()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String rQuery = "select _id, type, name, time from Events order by time DESC";
        Cursor mCursor = db.rawQuery(rQuery, new String[] {});
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        ArrayList<EventLog> rowItems = new ArrayList<>();
        if(mCursor.getCount() != 0)
        {
            do
            {
                EventLog item = new EventLog();
                item.setId(mCursor.getInt(mCursor.getColumnIndex("_id")));
                item.setType(mCursor.getInt(mCursor.getColumnIndex("type")));
                item.setName(mCursor.getString(mCursor.getColumnIndex("name")));
                item.setTime(mCursor.getLong(mCursor.getColumnIndex("time")));

                rowItems.add(item);
            } while (mCursor.moveToNext());

        }
        mCursor.close();
        db.close();
        return rowItems;
    }

    public void clearEvents() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // 1 = 1 matches every row, emptying the log while WLApp is untouched.
            String dQuery = "DELETE FROM Events where 1 = 1";
            db.execSQL(dQuery, new String[]{});
            db.execSQL("vacuum");
        } catch (Exception e) {
            Log.e("Save DB error",e.toString());
        }
        db.close();
    }
}
