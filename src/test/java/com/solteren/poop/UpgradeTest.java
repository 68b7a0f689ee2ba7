/*
 * Writes a version-1 database file by hand, with the old table lacking the amount and memo
 * columns, then opens it through PoopDbHelper so that its upgrade runs. The test checks that every
 * colour index became an ARGB value, that amount defaults to 3 and memo to empty, and that the
 * schema version is now 3.
 */
package com.solteren.poop;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

/** An old database is converted when the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Before
    public void setUp() throws Exception {
        // Without this, db() could return a helper cached by another test that never opened the
        // file written here.
        TestSupport.reset();
    }

    /** Version 1: no amount or memo, colours stored as the indexes 1-7. */
    @Test
    public void versionOneDatabaseGainsColumnsAndArgbColours() {
        File file = TestSupport.app().getDatabasePath("DB_PUPU");
        // The databases folder may not exist yet in the fresh data folder, and
        // openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE pupu_rec (_id INTEGER PRIMARY KEY, color INTEGER, shape INTEGER,"
                + " date TEXT, time TEXT)");
        // expected[i - 1] is the ARGB value that stored index i must become; for example, index 1
        // becomes 0xFF4D290B.
        int[] expected = {0xFF4D290B, 0xFF485222, 0xFF000000, 0xFF7D7D7D, 0xFFE7BE4B, 0xFF697932, 0xFFFF0000};
        for (int i = 1; i <= 7; i++) {
            old.execSQL("INSERT INTO pupu_rec (color, shape, date, time) VALUES (?, 2, '20200101', '08:00')",
                    new Object[]{i});
        }
        // The upgrade runs from this version when the helper next opens the file.
        old.setVersion(1);
        old.close();

        // Ordering by _id keeps cursor position 0 on the row with colour 1, so the position
        // indexes expected.
        try (Cursor cs = TestSupport.db().getRecord(null, null, "_id")) {
            assertEquals(7, cs.getCount());
            while (cs.moveToNext()) {
                PoopRecord record = PoopRecord.createInstance(cs);
                assertEquals(expected[cs.getPosition()], record.getColor());
                assertEquals(3, record.getAmount());
                assertEquals("", record.getMemo());
            }
        }
        assertEquals(3, TestSupport.db().getReadableDatabase().getVersion());
    }
}
