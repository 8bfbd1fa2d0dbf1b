/*
 * Tests the dictionary backup screen, which is reached through Settings, then the Backup activity,
 * then the content intent of its "Dic" tab. The server check refuses the test account, so
 * clickPastTheLicenceCheck confirms that refusal, closes it, and then calls
 * ServerCheck.onSuccessfulOperation to run what a passed check would run. sql and rows change and
 * read the database around the screen's server calls. The second test depends on its order: back
 * up, change the data, back up again, then restore the first backup and compare.
 */
package com.obleria.code;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import com.obleria.R;
import com.obleria.TemplateFixture;
import com.obleria.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Backup → Dictionary: both dictionaries to the server, the server's list of backups, and a restore. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryBackupTest {

    /**
     * The message the server check shows for the test account, matched exactly.
     */
    private static final String REFUSAL = "Your account has not been approved yet.";

    private DictionaryBackup screen;

    @Before
    public void setUp() throws Exception {
        InspectionActivity main = TemplateFixture.startMainScreen();
        main.findViewById(R.id.btn_Settings).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Backup backup = Robolectric.buildActivity(Backup.class, shadowOf(main).getNextStartedActivity()).setup().get();
        screen = Robolectric.buildActivity(DictionaryBackup.class,
                shadowOf(shadowOf(backup.getTabHost()).getSpecByTag("Dic")).getContentAsIntent()).setup().get();
    }

    private static void sql(String... statements) {
        SQLiteDatabase db = TestSupport.database();
        for (String s : statements) {
            db.execSQL(s);
        }
        db.close();
    }

    private static String rows(String query) {
        SQLiteDatabase db = TestSupport.database();
        Cursor c = db.rawQuery(query, null);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                b.append(i == 0 ? "" : "|").append(c.getString(i));
            }
            // Every row, the last one included, ends with "; ", so the expected strings end in a
            // trailing space.
            b.append("; ");
        }
        c.close();
        db.close();
        return b.toString();
    }

    private boolean shows(int panel) {
        return screen.findViewById(panel).getVisibility() == View.VISIBLE;
    }

    /** The button's real path stops at the licence refusal; then the step its ServerTest runs on success. */
    private void clickPastTheLicenceCheck(int button) {
        screen.findViewById(button).performClick();
        assertEquals(REFUSAL, TestSupport.waitForAlertMessage());
        // The refusal is dismissed and the looper idled before the success step, so that step's
        // own dialogs are not confused with the refusal.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowLooper.idleMainLooper();
        screen.ServerCheck.onSuccessfulOperation();
    }

    @Test
    public void backupStopsAtTheLicenceRefusal() {
        screen.findViewById(R.id.ButtonBackupNow).performClick();

        assertEquals(REFUSAL, TestSupport.waitForAlertMessage());
        // After the refusal the screen stays on its backup panel and never reaches the completion
        // panel.
        assertEquals(true, shows(R.id.LayoutBackup));
        assertEquals(false, shows(R.id.LayoutBackupComplete));
    }

    @Test
    public void backupListAndRestoreOnceTheLicenceCheckHasPassed() {
        // The first backup holds one item with a NULL ListName, one in 'Sites', and one note each
        // in General and 'Action Log'.
        sql("INSERT INTO InspectionItemDictionary (ItemName, SubText, ListName) VALUES ('Gate', 'main', NULL), ('Fence', NULL, 'Sites')",
                "INSERT INTO InspectionNotesDictionary (InspectionCategoryID, InspectionNote, ListName) VALUES (0, 'Rusty', NULL), (0, 'Replace', 'Action Log')");
        clickPastTheLicenceCheck(R.id.ButtonBackupNow);
        TestSupport.waitFor(() -> shows(R.id.LayoutBackupComplete));
        // These changes come after the first backup: all items are removed and a 'Metal' note is
        // added, so a correct restore of the first backup must reverse both.
        sql("DELETE FROM InspectionItemDictionary", "INSERT INTO InspectionNotesDictionary (InspectionCategoryID, InspectionNote, ListName) VALUES (0, 'Later', 'Metal')");
        // Returns to the backup panel, which the completion panel replaced, so a second backup can
        // start.
        screen.findViewById(R.id.ButtonBackupTab1).performClick();
        clickPastTheLicenceCheck(R.id.ButtonBackupNow);
        TestSupport.waitFor(() -> shows(R.id.LayoutBackupComplete));

        screen.findViewById(R.id.ButtonBackupTab2).performClick();
        clickPastTheLicenceCheck(R.id.ButtonGetRestoreList);
        TestSupport.waitFor(() -> shows(R.id.LayoutRestore2));
        ListView backups = screen.findViewById(R.id.ListViewRestore);
        backups.performItemClick(null, 1, 1);   // newest first: row 1 is the first backup
        clickPastTheLicenceCheck(R.id.ButtonRestoreNow);
        TestSupport.waitFor(() -> shows(R.id.LayoutRestoreComplete));

        // The restore replaces both tables: the deleted items return and the later 'Metal' note is
        // gone.
        assertEquals("Gate|main|null; Fence|null|Sites; ", rows("SELECT ItemName, SubText, ListName FROM InspectionItemDictionary"));
        assertEquals("Rusty|null; Replace|Action Log; ", rows("SELECT InspectionNote, ListName FROM InspectionNotesDictionary"));
    }
}
