/*
 * Tests backing up and restoring the diary database, both through the settings screen and by
 * calling PoopDbHelper.restore directly. Before each test, TestSupport resets shared state and the
 * external-storage write permission is granted, because backups live under PoopDiary/Backup on
 * external storage. The settings test backs up, changes the data, restores through the file
 * picker, then tries a plain text file. Another test rotates the settings screen with the restore
 * dialog open. The last feeds restore a missing file, a text file and two foreign SQLite files,
 * expecting a distinct error code for each while existing records stay.
 */
package com.solteren.poop;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.solteren.poop.Fragments.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backup to PoopDiary/Backup and restore from it. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Granted on the shadow application, so the backup preference can create files under the
        // external storage directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns today shifted by offset days, in PoopDbHelper's date format; for example, day(1) is
     * tomorrow and day(0) is today.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return PoopDbHelper.toDateString(c.getTime());
    }

    /**
     * Writes a short prose line, so the file lacks a SQLite header and must be refused as
     * ERR_NOT_DATABASE, or as code 5 in the snackbar.
     */
    private static void write(File file) throws Exception {
        try (FileWriter w = new FileWriter(file)) {
            w.write("A note, not a database: its first hundred bytes hold no SQLite header at all.\n");
        }
    }

    /** Picks the named file in the restore dialog and confirms. */
    private static void restore(SettingsFragment f, String name) {
        // Opens the restore picker, whose list items are file paths; matching on "/" plus the name
        // picks only that exact file name.
        TestSupport.click(f, f.getString(R.string.preference_key_restore));
        ListView files = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < files.getCount(); i++) {
            if (((String) files.getItemAtPosition(i)).endsWith("/" + name)) {
                files.performItemClick(null, i, i);
            }
        }
        // Lets the item click be handled before the positive button is pressed; the second idle
        // lets the restore and its snackbar run.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Back up under a typed name, add a record, restore it through the picker. */
    @Test
    public void backupThenRestoreThroughSettings() throws Exception {
        // A record dated tomorrow leaves the status line at the no-record text, as asserted below.
        // It is the one record the backup must bring back.
        TestSupport.addRecord(day(1), "12:00", 1, 0, 2, "kept");
        main m = TestSupport.startMain();
        String none = m.getString(R.string.status_no_record);
        assertEquals(none, TestSupport.text(m, R.id.textView_status));
        SettingsFragment f = TestSupport.openSettings(m);
        Activity s = f.getActivity();

        // Typing the name into the backup preference writes the file straight away, which is why
        // the file and snackbar checks follow at once.
        TestSupport.type(f, f.getString(R.string.preference_key_backup), "mybackup");
        File backup = new File(Environment.getExternalStorageDirectory(), "PoopDiary/Backup/mybackup");
        assertTrue(backup.isFile());
        assertEquals(s.getString(R.string.backup_successful), TestSupport.text(s, R.id.snackbar_text));

        // Added after the backup, so it must disappear on restore. Its date of today turns the
        // status into a "Last poop:" line.
        TestSupport.addRecord(day(0), "00:00", 2, 0, 3, "gone");
        assertTrue(TestSupport.text(m, R.id.textView_status).startsWith("Last poop: "));

        // Restoring replaces the database, so only the "kept" record remains and the status
        // returns to the no-record text.
        restore(f, "mybackup");
        assertEquals(s.getString(R.string.restore_successful), TestSupport.text(s, R.id.snackbar_text));
        assertEquals(none, TestSupport.text(m, R.id.textView_status));
        assertEquals(1, TestSupport.db().getRecordCount(null, null));
        assertEquals(1, TestSupport.db().getRecordCount("date = ? AND memo = 'kept'", new String[]{day(1)}));

        // Placed in the backup folder so the picker lists it next to mybackup.
        write(new File(backup.getParent(), "note.txt"));
        restore(f, "note.txt");
        // The refused file leaves the restored data untouched, still one record.
        assertEquals("Restore failed (5)", TestSupport.text(s, R.id.snackbar_text));
        assertEquals(1, TestSupport.db().getRecordCount(null, null));
    }

    /** A restore dialog that the system recreates, as on rotation, closes instead of crashing. */
    @Test
    public void restoreDialogClosesWhenRecreated() {
        // setup() runs the activity through create, start and resume; the idle lets the settings
        // fragment attach before it is looked up.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        SettingsFragment f = (SettingsFragment) c.get().getFragmentManager().findFragmentById(android.R.id.content);
        TestSupport.click(f, f.getString(R.string.preference_key_restore));
        // Recreating with the restore dialog open must not crash, and the dialog must end up
        // closed.
        c.recreate();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Files that are not the app's database, or none, are refused with their codes (even first thing); data stays. */
    @Test
    public void restoreRefusesForeignFiles() throws Exception {
        // Called before any record exists, to show refusal works even as the first database call.
        assertEquals(DbExportImport.ERR_NO_FILE, TestSupport.db().restore("missing"));
        TestSupport.addRecord(day(0), "00:00", 1, 0, 1, "");
        File dir = TestSupport.app().getCacheDir();
        File text = new File(dir, "t.txt");
        write(text);
        // One schema has only an unrelated table; the other uses the app's table name with a
        // smaller set of columns. Both must be refused with ERR_SCHEMA.
        String[] schemas = {"CREATE TABLE other (x INTEGER)",
                "CREATE TABLE pupu_rec (_id INTEGER PRIMARY KEY, color INTEGER, date TEXT, time TEXT)"};
        File[] dbs = new File[2];
        for (int i = 0; i < 2; i++) {
            dbs[i] = new File(dir, "d" + i);
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbs[i], null);
            db.execSQL(schemas[i]);
            // Closed so each file is complete on disk before restore opens it.
            db.close();
        }
        PoopDbHelper h = TestSupport.db();
        assertEquals(DbExportImport.ERR_NO_FILE, h.restore(new File(dir, "missing").getPath()));
        assertEquals(DbExportImport.ERR_NOT_DATABASE, h.restore(text.getPath()));
        assertEquals(DbExportImport.ERR_SCHEMA, h.restore(dbs[0].getPath()));
        assertEquals(DbExportImport.ERR_SCHEMA, h.restore(dbs[1].getPath()));
        // None of the four refused restores may remove the record added earlier.
        assertEquals(1, h.getRecordCount(null, null));
        h.close();
    }
}
