/*
 * Drives the item editor under Robolectric. openReport builds report ED-1 with editor.sql's extra
 * items. openItem taps a main-screen row and builds ReportEditItem from the intent that tap
 * started. backToMain waits for the editor to finish and hands its result back to the main screen.
 * editRequest carries that intent between the two calls, so openItem must run before backToMain
 * for the same editor. Editor rows are found by their shown title, and saved answers are read from
 * ReportItem and ReportItemHeader through query, which always binds the open ReportID as its first
 * parameter.
 */
package com.obleria.code;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.obleria.R;
import com.obleria.TemplateFixture;
import com.obleria.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The item editor opened from the main screen. The report "ED-1" is made from template 900001 with
 * the items of editor.sql added to its section "Site": "All types" (one row of each answer type),
 * "Leak" (conditions, second questions, a sub-answer, a generated question), "Machinery on site"
 * (section options), "Serial plate" (mandatory questions), "Boiler" (photo and action-log prompts).
 * The screen is tall enough for every row of an item to be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class ReportEditItemTest {

    /**
     * The intent captured by the last openItem; backToMain passes it to receiveResult so the
     * result is matched to the request that started the editor. It is static, so each openItem
     * overwrites it.
     */
    private static Intent editRequest;

    /** Other tests rely on Robolectric's own spinner selection. */
    @After
    public void shadowSpinnerSelection() {
        // Clearing a property that was never set does nothing, so this is harmless after tests
        // that leave the default in place.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The main screen with report "ED-1" open, made from the template with editor.sql's items added. */
    static InspectionActivity openReport() throws Exception {
        // The main screen is started first, so the database exists when editor.sql runs on a
        // separate connection.
        InspectionActivity main = TemplateFixture.startMainScreen();
        SQLiteDatabase db = TestSupport.database();
        TestSupport.runSql(db, "/editor.sql");
        // The connection is closed before createReport, so the report is built from the template
        // after the added items are already in place.
        db.close();
        TemplateFixture.createReport(main, "ED-1");
        return main;
    }

    /**
     * Builds each adapter view afresh instead of reading the ListView's children, so rows that are
     * not laid out are still found. The title must be a whole line of the row's text, with a
     * newline on each side, so a longer title that merely contains it does not match. Returns null
     * when no row matches, which the delete test uses to show the item is gone.
     */
    static View mainRow(String item) {
        ListView items = InspectionActivity.lv_QuestionItems;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View row = items.getAdapter().getView(i, null, items);
            if (TestSupport.texts(row).contains("\n" + item + "\n")) {
                return row;
            }
        }
        return null;
    }

    /** Taps the item's row on the main screen and starts the editor with what that sent (request 21). */
    static ReportEditItem openItem(InspectionActivity main, String item) {
        // A null from mainRow makes this throw, so the item must be on the main screen.
        mainRow(item).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The tap must have started a request with code 21. Its intent is kept so backToMain can
        // answer the same request.
        assertEquals(21, started.requestCode);
        editRequest = started.intent;
        // setup() runs the editor through create, start and resume, so its list has children by
        // the time row() reads them.
        ReportEditItem editor = Robolectric.buildActivity(ReportEditItem.class, editRequest).setup().get();
        TestSupport.waitFor(() -> true);
        return editor;
    }

    /** Hands the finished editor's result to the main screen. */
    static Bundle backToMain(InspectionActivity main, ReportEditItem editor) {
        // Waits until the editor has called finish, so its result code and intent are final before
        // they are handed over.
        TestSupport.waitFor(editor::isFinishing);
        shadowOf(main).receiveResult(editRequest, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Waits for the main list to have rows again before any later mainRow call reads it.
        TestSupport.waitFor(() -> InspectionActivity.lv_QuestionItems.getAdapter().getCount() > 0);
        // The returned extras hold Operation and the other values the tests check.
        return shadowOf(editor).getResultIntent().getExtras();
    }

    /** The editor's row whose title is shown as given. */
    static View row(ReportEditItem editor, String title) {
        // Unlike mainRow, this reads only laid-out children, so a row that is not laid out is not
        // found. The h3000dp qualifier is what keeps every row of an item a child.
        ListView rows = editor.findViewById(R.id.lv_rei_inspItem);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView shown = rows.getChildAt(i).findViewById(R.id.tv_title);
            // Rows without a tv_title view are skipped, and the title has to match in full.
            if (shown != null && shown.getText().toString().equals(title)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Writes straight into the row's text field. The stored answer changes only once the editor
     * saves.
     */
    static void type(ReportEditItem editor, String title, String text) {
        ((EditText) row(editor, title).findViewById(R.id.actv_tb_content)).setText(text);
    }

    /**
     * choice is a child index in the row's RadioGroup, counting from 0; performClick checks that
     * button the way a tap would.
     */
    static void choose(ReportEditItem editor, String title, int choice) {
        ((RadioGroup) row(editor, title).findViewById(R.id.rg_choices)).getChildAt(choice).performClick();
        TestSupport.waitFor(() -> true);
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * button is a DialogInterface constant such as BUTTON_POSITIVE, applied to the most recent
     * alert dialog, so this must follow the action that opened it.
     */
    static void press(int button) {
        alert().getButton(button).performClick();
        TestSupport.waitFor(() -> true);
    }

    /** The first column of the first row of a query over this report: its first parameter is the ReportID. */
    static String query(String sql, String... more) {
        // Example: answer(20, "Notes") builds args {ReportID, "20", "Notes"}, which fill the three
        // ? of its SQL in order.
        String[] args = new String[more.length + 1];
        args[0] = String.valueOf(InspectionActivity.ReportID);
        System.arraycopy(more, 0, args, 1, more.length);
        SQLiteDatabase db = TestSupport.database();
        Cursor c = db.rawQuery(sql, args);
        // A query with no rows yields null rather than throwing; count would then fail in
        // parseInt.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    /**
     * Reads one field of one item of the open report, compared as text by the tests.
     */
    static String answer(int itemId, String field) {
        return query("SELECT FieldAnswer FROM ReportItem WHERE ReportID = ? AND ItemID = ? AND FieldName = ?", String.valueOf(itemId), field);
    }

    /**
     * For queries whose first column is a whole number, such as SELECT COUNT(*).
     */
    static int count(String sql, String... more) {
        return Integer.parseInt(query(sql, more));
    }

    @Test
    public void everyRowTypeIsAnsweredAndSaved() throws Exception {
        // A spinner selection reaches the listener as the real widget delivers it, with its view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        InspectionActivity main = openReport();
        ReportEditItem editor = openItem(main, "All types");

        type(editor, "Notes", "North wall");
        // Picks entry 0 from the list opened by im_tb_general. The saved answer is the typed text
        // and that entry joined by a newline.
        row(editor, "Notes").findViewById(R.id.im_tb_general).performClick();
        shadowOf(alert()).clickOnItem(0);
        // Adding to the dictionary and confirming with the positive button stores the combined
        // note under the Defects list, as checked below.
        row(editor, "Notes").findViewById(R.id.im_tb_addDictionary).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) row(editor, "Width").findViewById(R.id.et_num_num)).setText("3");
        ((EditText) row(editor, "Height").findViewById(R.id.et_num_num)).setText("4.5");
        // Width 3 and Height 4.5 give 13.5, their product, which the equals button writes into
        // et_total_answer.
        row(editor, "Area").findViewById(R.id.btn_total_equals).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals("13.5", ((EditText) row(editor, "Area").findViewById(R.id.et_total_answer)).getText().toString());
        ((Spinner) row(editor, "Safe").findViewById(R.id.sp_choices)).setSelection(1);
        // Selection index 1 is the second choice: it is stored as No for Safe and Green for
        // Colour.
        TestSupport.waitFor(() -> true);
        ((Spinner) row(editor, "Colour").findViewById(R.id.sp_choices)).setSelection(1);
        TestSupport.waitFor(() -> true);
        ((CheckBox) row(editor, "Checked").findViewById(R.id.cb_cb_cb)).performClick();
        // Index 1 stores Poor for Condition and H for Rating.
        choose(editor, "Condition", 1);
        choose(editor, "Rating", 1);
        ((DatePicker) row(editor, "Date").findViewById(R.id.dp_dp_dp)).updateDate(2024, 2, 5);
        // Date was set above with month index 2; DatePicker months count from 0, so it is saved as
        // 03 in day/month/year order.
        NumberPicker hour = row(editor, "Time").findViewById(R.id.HourPicker);
        hour.setValue(9);
        // setValue does not fire the change listener, so the listener is called directly with old
        // value 0 and new value 9. The saved Time starts with 09, and its minutes are whatever the
        // picker already held.
        shadowOf(hour).getOnValueChangeListener().onValueChange(hour, 0, 9);
        // When combines a minute picker with a date picker, and its hour is left unset, so the
        // check accepts any two digits there. Month index 9 is saved as 10.
        NumberPicker minute = row(editor, "When").findViewById(R.id.dateMinutePicker);
        minute.setValue(5);
        shadowOf(minute).getOnValueChangeListener().onValueChange(minute, 0, 5);
        ((DatePicker) row(editor, "When").findViewById(R.id.dp_dptp_dp)).updateDate(2024, 9, 7);
        // The sign button has no id lookup here and is taken as the row's third child.
        Button sign = (Button) ((ViewGroup) row(editor, "Signed")).getChildAt(2);
        sign.performClick();
        // The signature pad is a plain Dialog, not an AlertDialog, so it comes from ShadowDialog.
        Dialog pad = ShadowDialog.getLatestDialog();
        View area = ((ViewGroup) pad.findViewById(R.id.ll_s_signature)).getChildAt(0);
        // A down, move and up sequence draws one stroke, so the pad has something to save. The
        // saved answer is an encoded image whose opening characters are checked below.
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 100, 0));
        pad.findViewById(R.id.btn_sd_save).performClick();
        TestSupport.waitFor(() -> true);
        // The button's label changing to Edit Signature shows the signature was accepted.
        assertEquals("Edit Signature", sign.getText().toString());
        row(editor, "Inspected").findViewById(R.id.button).performClick();

        // Save on its own finishes the editor with no confirmation for this item.
        editor.findViewById(R.id.b_rei_save).performClick();
        Bundle result = backToMain(main, editor);

        assertEquals("Save", result.getString("Operation"));
        // bDataAnswer_checkBoxHeader comes back true, and after the save the main row's checkbox
        // is ticked as well.
        assertTrue(result.getBoolean("bDataAnswer_checkBoxHeader"));
        assertEquals("North wall\nCracked render", answer(20, "Notes"));
        // Exactly one dictionary row holds the combined note under Defects.
        assertEquals(1, DatabaseUtils.queryNumEntries(TestSupport.database(), "InspectionNotesDictionary",
                "ListName = 'Defects' AND InspectionNote = ?", new String[]{"North wall\nCracked render"}));
        assertEquals("13.5", answer(20, "Area"));
        assertEquals("No", answer(20, "Safe"));
        assertEquals("Green", answer(20, "Colour"));
        assertEquals("true", answer(20, "Checked"));
        assertEquals("Poor", answer(20, "Condition"));
        assertEquals("H", answer(20, "Rating"));
        assertEquals("05/03/2024", answer(20, "Date"));
        assertTrue(answer(20, "Time").matches("09:\\d\\d"));
        assertTrue(answer(20, "When").matches("\\d\\d:05 07/10/2024"));
        assertTrue(answer(20, "Signed").startsWith("/9j/"));
        assertEquals("true", answer(20, "Inspected"));
        // The item's ManQOptions are saved with every flag False and an empty ManQSubQs.
        assertEquals("<ManQ Answered=\"False\" ByQuestion=\"False\" Enabled=\"False\"><ManQSubQs/></ManQ>",
                query("SELECT ManQOptions FROM ReportItemHeader WHERE ReportID = ? AND ItemID = 20"));
        assertTrue(((CheckBox) mainRow("All types").findViewById(R.id.cb_mlv)).isChecked());
    }

    @Test
    public void homeLeavesWithoutSaving() throws Exception {
        InspectionActivity main = openReport();
        ReportEditItem editor = openItem(main, "All types");
        // The text is typed but never saved.
        type(editor, "Notes", "Not kept");

        editor.findViewById(R.id.b_rei_home).performClick();

        assertEquals("Home", backToMain(main, editor).getString("Operation"));
        // Home leaves without writing, so Notes is still empty.
        assertEquals("", answer(20, "Notes"));
    }

    @Test
    public void deleteRemovesTheItemAndTheQuestionItGenerated() throws Exception {
        InspectionActivity main = openReport();
        ReportEditItem editor = openItem(main, "Leak");
        // Choice 0 of Leak found is the answer that adds a generated question, stored as item 26.
        choose(editor, "Leak found", 0);
        editor.findViewById(R.id.b_rei_save).performClick();
        // Saving asks a question first. The negative button still saves, and the count below shows
        // item 26 was added.
        press(DialogInterface.BUTTON_NEGATIVE);
        backToMain(main, editor);
        assertEquals(1, count("SELECT COUNT(*) FROM ReportItemHeader WHERE ReportID = ? AND ItemID = 26"));

        // The editor is reopened on the same item, now with item 26 in place.
        editor = openItem(main, "Leak");
        editor.findViewById(R.id.b_rei_delete).performClick();
        // The positive button confirms the delete.
        press(DialogInterface.BUTTON_POSITIVE);
        Bundle result = backToMain(main, editor);

        assertEquals("Delete", result.getString("Operation"));
        // The result names item 26 in GenQItemIDs. Item 21 is Leak itself, and both items lose
        // their header and answer rows.
        assertArrayEquals(new int[]{26}, result.getIntArray("GenQItemIDs"));
        assertEquals(0, count("SELECT COUNT(*) FROM ReportItemHeader WHERE ReportID = ? AND ItemID IN (21, 26)"));
        assertEquals(0, count("SELECT COUNT(*) FROM ReportItem WHERE ReportID = ? AND ItemID IN (21, 26)"));
        assertNull(mainRow("Leak"));
    }
}
