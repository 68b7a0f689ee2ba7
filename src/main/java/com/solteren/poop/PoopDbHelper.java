/*
 * Owns the SQLite database of records as a process-wide singleton. It creates and migrates the
 * schema, converts between Date values and the stored date and time strings, and offers
 * record-level insert, query, update and delete. Each write goes through a synchronized private
 * method that notifies registered OnDBChangeListeners after a change. Export and restore close the
 * cached connection, if one exists, before handing the file work to DbExportImport. Cursors
 * returned by the public getters stay open, and the caller must close them.
 */
package com.solteren.poop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PoopDbHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = "PoopDbHelper";

    private static final String DATABASE_NAME = "DB_PUPU";
    /**
     * onUpgrade keys its steps on versions below this number, so raising it needs a matching step
     * there and a matching change to the create statement.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Holds the full current schema, including amount and memo with the same defaults that
     * onUpgrade adds, so a fresh database and an upgraded one end up with the same columns.
     */
    private static final String PUPU_TABLE_CREATE_V2 = "CREATE TABLE " + PoopDbContract.PoopEntry.TABLE_NAME + " (" +
            PoopDbContract.PoopEntry._ID + " INTEGER PRIMARY KEY, " +
            PoopDbContract.PoopEntry.COLUMN_NAME_COLOR + " INTEGER, " +
            PoopDbContract.PoopEntry.COLUMN_NAME_SHAPE + " INTEGER, " +
            PoopDbContract.PoopEntry.COLUMN_NAME_DATE + " TEXT, " +
            PoopDbContract.PoopEntry.COLUMN_NAME_TIME + " TEXT, " +
            PoopDbContract.PoopEntry.COLUMN_NAME_AMOUNT + " INTEGER DEFAULT 3, " +
            PoopDbContract.PoopEntry.COLUMN_NAME_MEMO + " TEXT DEFAULT ''" +
            ");";

    private ArrayList<OnDBChangeListener> mListeners = new ArrayList<>();
    private DbExportImport mExportImport;
    /**
     * Holds the last connection fetched by a write or a query, so that export and restore can
     * close it.
     */
    private SQLiteDatabase mDB;

    private static PoopDbHelper sInstance;

    /**
     * Stores the application context so the singleton holds no Activity. The method is
     * synchronized so that two threads, such as the UI thread and the alarm thread, cannot create
     * two helpers.
     */
    public synchronized static PoopDbHelper getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new PoopDbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private PoopDbHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        String[] tables = {PoopDbContract.PoopEntry.TABLE_NAME};
        // DbExportImport receives the directory holding the database file, the file's name, and
        // one mandatory-column list per table, in the same order as the tables.
        mExportImport = new DbExportImport(context.getDatabasePath(DATABASE_NAME).getParent(),
                DATABASE_NAME,
                tables,
                new String[][]{PoopDbContract.PoopEntry.MANDATORY_COLUMNS});
    }

    /**
     * A new formatter per call means no SimpleDateFormat state is shared between threads.
     * Locale.US keeps the digits ASCII so that stored strings compare correctly.
     */
    public static String toDateString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(PoopDbContract.PoopEntry.FORMAT_PATTERN_DATE, Locale.US);
        return format.format(date);
    }

    public static String toTimeString(Date time) {
        SimpleDateFormat format = new SimpleDateFormat(PoopDbContract.PoopEntry.FORMAT_PATTERN_TIME, Locale.US);
        return format.format(time);
    }

    public static Date parseDate(String date) {

        SimpleDateFormat f = new SimpleDateFormat(PoopDbContract.PoopEntry.FORMAT_PATTERN_DATE, Locale.US);
        // Because a ParsePosition is passed, the parse returns null on malformed input instead of
        // throwing.
        return f.parse(date, new ParsePosition(0));
    }

    public static Date parseTime(String time) {

        SimpleDateFormat f = new SimpleDateFormat(PoopDbContract.PoopEntry.FORMAT_PATTERN_TIME, Locale.US);
        return f.parse(time, new ParsePosition(0));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(PUPU_TABLE_CREATE_V2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The steps are cumulative: a version 1 database runs both blocks, while a version 2
        // database runs only the color conversion.
        if (oldVersion <= 1) {

            final String cmd1 = "ALTER TABLE " + PoopDbContract.PoopEntry.TABLE_NAME +
                    " ADD COLUMN " + PoopDbContract.PoopEntry.COLUMN_NAME_AMOUNT + " INTEGER DEFAULT 3";

            final String cmd2 = "ALTER TABLE " + PoopDbContract.PoopEntry.TABLE_NAME +
                    " ADD COLUMN " + PoopDbContract.PoopEntry.COLUMN_NAME_MEMO + " TEXT DEFAULT ''";

            db.execSQL(cmd1);
            db.execSQL(cmd2);
        }

        if (oldVersion <= 2) {
            // Older versions stored a color index; convert each index to its ARGB color value
            ContentValues cv = new ContentValues();

            // The ContentValues object is reused, and each put replaces the color. Every new value
            // is negative, so it can never match a later index from 1 to 7, which means the order
            // of these updates does not matter. Rows holding any other value stay unchanged.
            cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_COLOR, -11720437);
            db.update(PoopDbContract.PoopEntry.TABLE_NAME, cv,
                    PoopDbContract.PoopEntry.COLUMN_NAME_COLOR + " = ?", new String[]{"1"});

            cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_COLOR, -12037598);
            db.update(PoopDbContract.PoopEntry.TABLE_NAME, cv,
                    PoopDbContract.PoopEntry.COLUMN_NAME_COLOR + " = ?", new String[]{"2"});

            cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_COLOR, -16777216);
            db.update(PoopDbContract.PoopEntry.TABLE_NAME, cv,
                    PoopDbContract.PoopEntry.COLUMN_NAME_COLOR + " = ?", new String[]{"3"});

            cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_COLOR, -8553091);
            db.update(PoopDbContract.PoopEntry.TABLE_NAME, cv,
                    PoopDbContract.PoopEntry.COLUMN_NAME_COLOR + " = ?", new String[]{"4"});

            cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_COLOR, -1589685);
            db.update(PoopDbContract.PoopEntry.TABLE_NAME, cv,
                    PoopDbContract.PoopEntry.COLUMN_NAME_COLOR + " = ?", new String[]{"5"});

            cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_COLOR, -9864910);
            db.update(PoopDbContract.PoopEntry.TABLE_NAME, cv,
                    PoopDbContract.PoopEntry.COLUMN_NAME_COLOR + " = ?", new String[]{"6"});

            cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_COLOR, -65536);
            db.update(PoopDbContract.PoopEntry.TABLE_NAME, cv,
                    PoopDbContract.PoopEntry.COLUMN_NAME_COLOR + " = ?", new String[]{"7"});
        }
    }

    /**
     * Left empty, so opening the database with an older version number leaves it as it is instead
     * of taking the base class's default, which throws.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, so listeners hear only of rows actually added
     * to the record table. They run on the caller's thread while this helper's lock is held.
     */
    private synchronized long insert(String table, String nullColumnHack, ContentValues values) {

        mDB = this.getWritableDatabase();
        long row_id = mDB.insert(table, nullColumnHack, values);

        if ( (table.compareTo(PoopDbContract.PoopEntry.TABLE_NAME) == 0) && (!mListeners.isEmpty())
                && (row_id != -1) )
        {
            for (OnDBChangeListener iterator : mListeners) {
                iterator.onDataAdded(row_id, values);
            }
        }

        return row_id;
    }

    /**
     * Unlike insert, this tells listeners about updates to any table, but only when at least one
     * row changed.
     */
    private synchronized int update(String table, ContentValues values, String whereClause,
                                    String[] whereArgs)
    {
        mDB = this.getWritableDatabase();

        int rows_affected = mDB.update(table, values, whereClause, whereArgs);

        if ((!mListeners.isEmpty()) && (rows_affected > 0)){
            for (OnDBChangeListener iterator : mListeners){
                iterator.onDataUpdate(rows_affected, values);
            }
        }
        return rows_affected;
    }

    /**
     * The returned cursor is open; the caller owns it and must close it.
     */
    private synchronized Cursor query(boolean distinct, String table, String[] columns, String selection,
                                      String[] selectionArgs, String groupBy, String having,
                                      String orderBy, String limit) {

        mDB = this.getReadableDatabase();

        return mDB.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    private synchronized Cursor query(String table, String[] columns, String selection,
                                      String[] selectionArgs, String groupBy, String having,
                                      String orderBy) {

        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    /**
     * Listeners receive only the number of deleted rows, not which rows were deleted.
     */
    private synchronized int delete(String table, String whereClause, String[] whereArgs) {

        mDB = this.getWritableDatabase();

        int rows_affected = mDB.delete(table, whereClause, whereArgs);

        if ((!mListeners.isEmpty()) && (rows_affected > 0)) {
            for (OnDBChangeListener iterator : mListeners) {
                iterator.onDataDeleted(rows_affected);
            }
        }

        return rows_affected;
    }

    /**
     * Closes the cached connection before handing off to DbExportImport. Later reads and writes
     * fetch the database again through getWritableDatabase or getReadableDatabase. The export
     * result code is returned unchanged.
     */
    public synchronized int export(String targetDir, String targetFilename) {

        if (mDB != null)
            mDB.close();

        return  mExportImport.exportDb(targetDir, targetFilename);
    }

    public synchronized int restore(String targetFilename) {

        if (mDB != null)
            mDB.close();

        int result = mExportImport.restoreDb(targetFilename);

        // 0 means the restore succeeded
        if ( (!mListeners.isEmpty()) && (result == 0) ) {

            for (OnDBChangeListener iterator : mListeners) {
                iterator.onDBRestore();
            }
        }

        return result;
    }

    /**
     * ArrayList accepts duplicates, so a listener registered twice is called twice and needs two
     * unregister calls.
     */
    public synchronized boolean registerListener(final OnDBChangeListener listenr) {

        return mListeners.add(listenr);
    }

    public synchronized boolean unregisterListener(final OnDBChangeListener listenr) {

        return mListeners.remove(listenr);
    }

    /**
     * Callbacks arrive on whichever thread changed the database, from inside the helper's
     * synchronized methods.
     */
    public static interface OnDBChangeListener {

        public void onDataAdded(long rowId, ContentValues values);

        public void onDataDeleted(int num_records);

        public void onDataUpdate(int num_records, ContentValues values);

        public void onDBRestore();
    }

    /**
     * The record's db_id is not written, so SQLite assigns the INTEGER PRIMARY KEY. Returns the
     * new row id, or -1 on failure.
     */
    public long putRecord(PoopRecord record) {

        ContentValues cv = new ContentValues();

        cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_DATE, record.getDate());
        cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_TIME, record.getTime());
        cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_AMOUNT, record.getAmount());
        cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_COLOR, record.getColor());
        cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_SHAPE, record.getShape());
        cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_MEMO, record.getMemo());

        return insert(PoopDbContract.PoopEntry.TABLE_NAME, null, cv);
    }

    public Cursor getRecord(String whereClause, String[] args, String orderby) {

        return query(PoopDbContract.PoopEntry.TABLE_NAME, null, whereClause, args, null, null, orderby);
    }

    /**
     * Finds the newest record at or before the given moment by comparing the fixed-width text
     * columns. With a time of 14:30, a same-day record at 14:30 matches but one at 14:31 does not,
     * and any earlier day matches at any time. Seconds are dropped, so a record in the current
     * minute counts.
     */
    public Cursor getLatestRecordBefore(Calendar calendar){

        String date_from = PoopDbHelper.toDateString(calendar.getTime());
        String time = PoopDbHelper.toTimeString(calendar.getTime());

        String whereclause = PoopDbContract.PoopEntry.COLUMN_NAME_DATE + " < ? OR " +
                "( " + PoopDbContract.PoopEntry.COLUMN_NAME_DATE + " = ? " +" AND " +
                PoopDbContract.PoopEntry.COLUMN_NAME_TIME + " <= ? " + ")";

        Cursor cs = getRecord(whereclause, new String[]{date_from, date_from, time},
                PoopDbContract.PoopEntry.COLUMN_NAME_DATE + " DESC, " + PoopDbContract.PoopEntry.COLUMN_NAME_TIME + " DESC");
        // The cursor is moved to the first row, which is the newest match. On an empty result it
        // has no row, and PoopRecord.createInstance detects this through getCount.
        cs.moveToFirst();

        return cs;
    }

    public Cursor getEarliestRecord(){

        Cursor cs = getRecord(null, null,
                PoopDbContract.PoopEntry.COLUMN_NAME_DATE + " ASC, " + PoopDbContract.PoopEntry.COLUMN_NAME_TIME + " ASC");
        cs.moveToFirst();

        return  cs;
    }

    public Cursor getRecord(long db_id) {

        return query(PoopDbContract.PoopEntry.TABLE_NAME, null,
                PoopDbContract.PoopEntry._ID + " = ? ",
                new String[]{ String.valueOf(db_id) }, null, null, null);
    }

    /**
     * _ID is the primary key, so this returns 0 or 1.
     */
    public int delRecord(long db_id) {

        return delete(PoopDbContract.PoopEntry.TABLE_NAME,
                PoopDbContract.PoopEntry._ID + " = ? ",
                new String[]{String.valueOf(db_id)});
    }

    /**
     * Overwrites every column of the row whose _ID equals the record's db_id, and returns the
     * number of rows changed.
     */
    public int updateRecord(PoopRecord record) {
        ContentValues cv = new ContentValues();

        cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_DATE, record.getDate());
        cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_TIME, record.getTime());
        cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_COLOR, record.getColor());
        cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_SHAPE, record.getShape());
        cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_AMOUNT, record.getAmount());
        cv.put(PoopDbContract.PoopEntry.COLUMN_NAME_MEMO, record.getMemo());

        return update(PoopDbContract.PoopEntry.TABLE_NAME, cv, PoopDbContract.PoopEntry._ID + " = ?",
                new String[]{ String.valueOf(record.getDb_id()) });
    }

    /**
     * Counts by fetching a full cursor and closes it before returning.
     */
    public int getRecordCount(String whereclause, String[] args) {

        Cursor cs = query(PoopDbContract.PoopEntry.TABLE_NAME, null, whereclause, args, null, null, null);
        int cnt = cs.getCount();
        cs.close();

        return cnt;
    }
}
