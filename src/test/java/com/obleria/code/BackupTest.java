/*
 * Robolectric tests for the Backup screen that the main screen's Settings menu opens, and for its
 * database tab, which copies the app's database into a folder on external storage, trims old
 * copies, moves them when the folder changes, restores one and deletes one. setUp starts the main
 * screen through TemplateFixture, picks the third Settings option and builds Backup from the
 * intent the main screen started; tests that need the database tab then build it themselves with
 * openDatabaseTab. Results are read back from the Settings table and the file system, with a fresh
 * database connection opened and closed per read or write. Background work is awaited by polling
 * until no progress dialog is showing.
 */
package com.obleria.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obleria.R;
import com.obleria.TemplateFixture;
import com.obleria.TestSupport;
import com.obleria.utility.ConnectionsTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

/** Settings → Backup/Restore: the two tabs, and the database tab's backups on the device's storage. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private Backup backup;
    /**
     * The database tab's activity; it is set only by openDatabaseTab, so backups() and any tap on
     * its buttons need that call first.
     */
    private BackupApp screen;
    /**
     * Storage root read after the write permission is granted; the folder picker opens here and
     * the default backup folder is made inside it.
     */
    private File storage;

    @Before
    public void setUp() throws Exception {
        // The Settings button shows a list dialog whose item 2 opens Backup; building Backup from
        // the main screen's next started intent gives it exactly the extras the app sent.
        InspectionActivity main = TemplateFixture.startMainScreen();
        main.findViewById(R.id.btn_Settings).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        backup = Robolectric.buildActivity(Backup.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Granted before any tab is started, so the database tab can list and write files as soon
        // as it is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storage = Environment.getExternalStorageDirectory();
    }

    /** Robolectric's TabHost keeps the tabs' specs without starting them: the database tab is started from its spec. */
    private void openDatabaseTab() {
        // "DB" is the tag the database tab is registered under; each call builds a new BackupApp
        // that reads the folder again, which deleteRemovesTheBackupFile uses to get a fresh list.
        Intent tab = shadowOf(shadowOf(backup.getTabHost()).getSpecByTag("DB")).getContentAsIntent();
        screen = Robolectric.buildActivity(BackupApp.class, tab).setup().get();
    }

    private static String label(TabHost.TabSpec spec) {
        // The tab indicator is a custom view, so the label comes from its TabLabel text view.
        return ((TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.TabLabel)).getText().toString();
    }

    private static String setting(String name) {
        SQLiteDatabase db = TestSupport.database();
        // Yields null when no row has that Setting, as before the first backup when BackupDir is
        // unset.
        Cursor c = db.rawQuery("SELECT Value FROM Settings WHERE Setting = ?", new String[]{name});
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    private static void setBackupDir(File folder) {
        SQLiteDatabase db = TestSupport.database();
        // Stores the folder the way a chosen folder would be kept, so the tab opens on it and
        // Backup writes there at once, with no picker.
        TestSupport.setting(db, "BackupDir", null, folder.getPath());
        db.close();
    }

    private static void backupFile(File folder, String name, long modified) throws Exception {
        folder.mkdirs();
        File f = new File(folder, name);
        Files.write(f.toPath(), name.getBytes());
        // Modification time in milliseconds since the epoch; backupKeepsAtMostMaxBackups relies on
        // these times to tell the oldest backups from the newest.
        f.setLastModified(modified);
    }

    private ListView backups() {
        return screen.findViewById(R.id.lv_backups);
    }

    /** Taps a backup in the list and picks Restore (0) or Delete (1) from the options. */
    private void chooseOnBackup(int option) {
        // Position 0 is the only backup in the tests that use this; the looper is idled so the
        // option's handler and any dialog it posts run before the test reads the latest dialog.
        backups().performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        ShadowLooper.idleMainLooper();
    }

    private static void waitForTask() {
        TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Done once the latest dialog is not a progress dialog, or is one that has been
            // dismissed; right after the tap the latest dialog may be the task's progress dialog,
            // which ends the wait only when closed.
            return !(d instanceof ProgressDialog) || !d.isShowing();
        });
    }

    @Test
    public void backupScreenHasDictionaryAndDatabaseTabs() {
        TabHost tabs = backup.getTabHost();
        TabHost.TabSpec dictionary = shadowOf(tabs).getSpecByTag("Dic");
        TabHost.TabSpec database = shadowOf(tabs).getSpecByTag("DB");

        assertEquals("Dictionary", label(dictionary));
        assertEquals(DictionaryBackup.class.getName(), shadowOf(dictionary).getContentAsIntent().getComponent().getClassName());
        assertEquals("Database", label(database));
        assertEquals(BackupApp.class.getName(), shadowOf(database).getContentAsIntent().getComponent().getClassName());
        // The database tab must find its parent Backup activity in the static ParentAct.
        assertEquals(backup, BackupApp.ParentAct);
    }

    @Test
    public void firstBackupAsksForTheFolderThenWritesADatedCopyWithTheUser() throws Exception {
        openDatabaseTab();
        // With no BackupDir row the tab shows this placeholder, and tapping Backup opens the
        // folder picker instead of writing.
        assertEquals("<No Directory Set>", ((TextView) screen.findViewById(R.id.tv_cdir)).getText().toString());

        screen.findViewById(R.id.btn_backup).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(storage.getPath(), ((TextView) picker.findViewById(R.id.tv_cdir)).getText().toString());
        // Accepting the storage root must make a "TIM DB Backups" subfolder in it, save that
        // folder as BackupDir and write the first copy there.
        picker.findViewById(R.id.btn_ok).performClick();
        waitForTask();

        File folder = new File(storage, "TIM DB Backups");
        assertEquals(folder.getPath(), setting("BackupDir"));
        String[] files = folder.list();
        assertEquals(1, files.length);
        // Expected name: two-digit day, two-digit month, four-digit year, the time with dashes in
        // place of colons, then the logged-in user and the .tim extension.
        assertTrue(files[0], files[0].matches("\\d\\d-\\d\\d-\\d{4} - \\d\\d-\\d\\d-\\d\\d - inspector@company\\.example\\.tim"));
        // The backup is itself an SQLite database; finding the stored login in its Settings table
        // shows the whole database was copied.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(new File(folder, files[0]).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = copy.rawQuery("SELECT Name FROM Settings WHERE Setting = 'LoginDetails'", null);
        assertTrue(c.moveToFirst());
        assertEquals(TestSupport.USER, c.getString(0));
        c.close();
        copy.close();
        assertEquals(files[0], backups().getAdapter().getItem(0));
    }

    /** The folder may hold more than MaxBackups (5), e.g. after a move into a folder with backups of its own. */
    @Test
    public void backupKeepsAtMostMaxBackups() throws Exception {
        File folder = new File(storage, "TIM DB Backups");
        // File i is dated i days after the epoch, so files 1 and 2 are the oldest; the new backup
        // makes seven, and keeping five must drop exactly those two.
        for (int i = 1; i <= 6; i++) {
            backupFile(folder, "0" + i + "-01-2024 - 10-00-00 - inspector@company.example.tim", i * 86400000L);
        }
        setBackupDir(folder);
        openDatabaseTab();

        // BackupDir is already set, so Backup writes straight away without showing the picker.
        screen.findViewById(R.id.btn_backup).performClick();
        waitForTask();

        List<String> files = Arrays.asList(folder.list());
        assertEquals(5, files.size());
        assertFalse(files.contains("01-01-2024 - 10-00-00 - inspector@company.example.tim"));
        assertFalse(files.contains("02-01-2024 - 10-00-00 - inspector@company.example.tim"));
        assertEquals(5, backups().getAdapter().getCount());
    }

    @Test
    public void changingTheFolderMovesTheBackups() throws Exception {
        File oldFolder = new File(storage, "TIM DB Backups");
        backupFile(oldFolder, "01-01-2024 - 10-00-00 - inspector@company.example.tim", 86400000L);
        // Creating Card/Photos makes Card a folder the picker lists.
        new File(storage, "Card/Photos").mkdirs();
        setBackupDir(oldFolder);
        openDatabaseTab();

        screen.findViewById(R.id.btn_cdir).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(storage.getPath(), ((TextView) picker.findViewById(R.id.tv_cdir)).getText().toString());
        ListView folders = picker.findViewById(R.id.lv_files);
        int card = 0;
        // The test does not rely on the picker's order, so Card is found by name; the loop
        // presumes Card is listed.
        while (!"Card".equals(folders.getAdapter().getItem(card))) {
            card++;
        }
        folders.performItemClick(null, card, card);
        picker.findViewById(R.id.btn_ok).performClick();
        // The positive button of the alert shown after OK confirms the move; the backups must then
        // sit in a "TIM DB Backups" subfolder of Card, and both the setting and the label must
        // name it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTask();

        File newFolder = new File(storage, "Card/TIM DB Backups");
        assertEquals(newFolder.getPath(), setting("BackupDir"));
        assertEquals(newFolder.getPath(), ((TextView) screen.findViewById(R.id.tv_cdir)).getText().toString());
        assertEquals("[01-01-2024 - 10-00-00 - inspector@company.example.tim]", Arrays.toString(newFolder.list()));
        assertEquals("01-01-2024 - 10-00-00 - inspector@company.example.tim", backups().getAdapter().getItem(0));
    }

    /** The restore ends in System.exit(0): the test's security manager refuses that exit, so the JVM lives on. */
    @Test
    public void restoreReplacesTheDatabaseAndSchedulesTheRestart() throws Exception {
        openDatabaseTab();
        // A real backup is made first, so the restore has a copy of the database as it stands now.
        screen.findViewById(R.id.btn_backup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        waitForTask();
        SQLiteDatabase db = TestSupport.database();
        // A row added after the backup; after the restore the dictionary must have no rows, which
        // shows the live database was replaced by the copy.
        db.execSQL("INSERT INTO InspectionItemDictionary (ItemName) VALUES ('added after the backup')");
        db.close();

        // Option 0 is Restore, which asks for confirmation before doing anything.
        chooseOnBackup(0);
        assertEquals("Restoring this backup will replace all current data. Do you want to continue?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        final int[] exit = {-1};
        SecurityManager previous = System.getSecurityManager();
        // checkPermission is left empty so the test and Robolectric keep every other permission;
        // checkExit records the status and throws, so System.exit fails with an exception instead
        // of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit refused by the test");
            }
        });
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The restore runs off the main thread, so the test polls until the exit status is
            // recorded; finally puts the earlier security manager back even when the wait times
            // out.
            TestSupport.waitFor(() -> exit[0] != -1);
        } finally {
            System.setSecurityManager(previous);
        }

        assertEquals(0, exit[0]);
        AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        // The restart is a pending intent set on the AlarmManager; its saved intent must start
        // InspectionActivity.
        Intent restart = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(InspectionActivity.class.getName(), restart.getComponent().getClassName());
        db = TestSupport.database();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM InspectionItemDictionary", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
        db.close();
        assertFalse(new File(new File(ConnectionsTable.DATABASE_LOCATION).getParent(), "INSPECTIONDATA1.db").exists());
    }

    @Test
    public void deleteRemovesTheBackupFile() throws Exception {
        File folder = new File(storage, "TIM DB Backups");
        backupFile(folder, "01-01-2024 - 10-00-00 - inspector@company.example.tim", 86400000L);
        setBackupDir(folder);
        openDatabaseTab();

        // Option 1 is Delete, which runs without a confirmation and reports in an alert.
        chooseOnBackup(1);

        assertEquals("Backup 01-01-2024 - 10-00-00 - inspector@company.example.tim was successfully deleted.", TestSupport.waitForAlertMessage());
        assertEquals(0, folder.list().length);
        // An empty folder gives a one-item list holding this placeholder rather than an empty
        // list.
        assertEquals("<No Backups Found>", backups().getAdapter().getItem(0));

        // A backup that has gone from the folder since the list was read cannot be deleted.
        backupFile(folder, "02-01-2024 - 10-00-00 - inspector@company.example.tim", 86400000L);
        // The reopened tab lists the second file, which is then removed before the tap, so the
        // list names a file that is gone and the delete must report failure.
        openDatabaseTab();
        new File(folder, "02-01-2024 - 10-00-00 - inspector@company.example.tim").delete();
        chooseOnBackup(1);
        assertEquals("Failed to delete backup 02-01-2024 - 10-00-00 - inspector@company.example.tim", TestSupport.waitForAlertMessage());
    }
}
