package com.solteren.poop;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Copies a database file to a backup folder and back. A file is restored only when it is an
 * SQLite database that holds every table with its mandatory columns. Each call returns 0 on
 * success, or one of the codes below.
 */
public class DbExportImport {

    public static final int SUCCESS = 0;
    /** The database file to export is missing. */
    public static final int ERR_NO_DATABASE = 1;
    /** The backup folder does not exist and could not be made. */
    public static final int ERR_MAKE_DIR = 2;
    /** Reading or writing a file failed. */
    public static final int ERR_COPY = 3;
    /** The file to restore does not exist. */
    public static final int ERR_NO_FILE = 4;
    /** The file to restore is not an SQLite database. */
    public static final int ERR_NOT_DATABASE = 5;
    /** The file to restore lacks a table or one of its mandatory columns. */
    public static final int ERR_SCHEMA = 6;

    private final File mDbFile;
    private final String[] mTables;
    private final String[][] mMandatoryColumns;

    /**
     * mandatoryColumns[i] lists the columns that tables[i] must hold.
     */
    public DbExportImport(String dbDir, String dbName, String[] tables, String[][] mandatoryColumns) {
        mDbFile = new File(dbDir, dbName);
        mTables = tables;
        mMandatoryColumns = mandatoryColumns;
    }

    public int exportDb(String dir, String fileName) {
        if (!mDbFile.exists()) {
            return ERR_NO_DATABASE;
        }
        File directory = new File(dir);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return ERR_MAKE_DIR;
        }
        return copy(mDbFile, new File(directory, fileName));
    }

    public int restoreDb(String path) {
        File source = new File(path);
        if (!source.isFile()) {
            return ERR_NO_FILE;
        }

        SQLiteDatabase db;
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            return ERR_NOT_DATABASE;
        }
        try {
            for (int i = 0; i < mTables.length; i++) {
                if (!hasColumns(db, mTables[i], mMandatoryColumns[i])) {
                    return ERR_SCHEMA;
                }
            }
        } catch (SQLiteException e) {
            return ERR_NOT_DATABASE;
        } finally {
            db.close();
        }

        return copy(source, mDbFile);
    }

    /**
     * False when the table is missing (no columns) or lacks one of the columns.
     */
    private static boolean hasColumns(SQLiteDatabase db, String table, String[] columns) {
        Set<String> found = new HashSet<>();
        Cursor cs = db.rawQuery("SELECT name FROM pragma_table_info(?)", new String[]{table});
        try {
            while (cs.moveToNext()) {
                found.add(cs.getString(0));
            }
        } finally {
            cs.close();
        }
        for (String column : columns) {
            if (!found.contains(column)) {
                return false;
            }
        }
        return true;
    }

    private static int copy(File from, File to) {
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return ERR_COPY;
        }
        return SUCCESS;
    }
}
