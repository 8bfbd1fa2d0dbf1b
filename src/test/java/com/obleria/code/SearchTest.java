/*
 * Robolectric tests of the Search screen as the main inspection screen opens it. Each test creates
 * reports through TemplateFixture and seeds the shared test database with SQL. It then presses the
 * main screen's Search button, runs a search, taps a result and picks an action from that row's
 * options menu. Finally it hands Search's result back to the main screen and checks the header
 * text there and rows in the database. The static helpers at the bottom take a fixed order:
 * openSearch, then showAll or find, then choose and Continue, then returnToMain once Search is
 * finishing.
 */
package com.obleria.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obleria.R;
import com.obleria.TemplateFixture;
import com.obleria.TestSupport;
import com.obleria.dia.SelectReportReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Search (request 22 of the main screen): local search and report actions, online search and download. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The licence refusal that every online search in this class waits for before the test runs
     * the server check's success path itself.
     */
    private static final String REFUSAL = "Your account has not been approved yet.";

    @Test
    public void findsReportsByNumberAnswerAndReferenceAndOpensOneOnTheMainScreen() throws Exception {
        // Alpha becomes report 1 and Beta report 2, which is why the Report Number search for "1"
        // finds Alpha and opening Beta sets ReportID to 2.
        InspectionActivity main = TemplateFixture.openNewReport("Alpha");
        newReport(main, "Beta");
        sql("/search-answers.sql");   // answers of Beta
        sql("UPDATE ReportHeader SET ExportedDateTime = '2099-01-01 10:00:00.000000' WHERE ReportReference = 'Alpha'");
        Search search = openSearch(main);

        // Each title is the report number, template title and reference, listed here by report
        // number.
        assertEquals("[1 Site Inspection - Reference: Alpha, 2 Site Inspection - Reference: Beta]", showAll(search).toString());
        // Back is pressed between searches so that the next search starts from the search form.
        search.findViewById(R.id.btn_s_back).performClick();
        assertEquals("[Site Inspection - Reference: Alpha]", find(search, "Report Number", "1").toString());
        search.findViewById(R.id.btn_s_back).performClick();
        // Text Search matches answers regardless of case ("north" finds "North Depot"), and its
        // row shows the matching answer instead of the report title.
        assertEquals("[Details: North Depot]", find(search, "Text Search", "north").toString());
        search.findViewById(R.id.btn_s_back).performClick();
        // Report Reference matches part of a reference: "bet" finds Beta.
        assertEquals("[2 Site Inspection - Reference: Beta]", find(search, "Report Reference", "bet").toString());

        // Row 0 is the only result, Beta; Open and Continue send it back to the main screen, which
        // makes it the current report.
        choose(search, 0, "Open");
        search.findViewById(R.id.btn_s_continue).performClick();
        returnToMain(main, search);
        assertEquals(2, InspectionActivity.ReportID);
        // The header is "Report <id> - <template> <stage>" and then the reference on a second
        // line; with no stage set, a space is left before the line break.
        assertEquals("Report 2 - Site Inspection \nBeta", text(main, R.id.tv_main_reportId));
    }

    @Test
    public void deletesOneReportAndTheMainScreenClosesIt() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Alpha");
        Search search = openSearch(main);
        showAll(search);

        choose(search, 0, "Delete");
        search.findViewById(R.id.btn_s_continue).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        // Alpha was never exported, so Delete first asks for confirmation with this warning.
        assertEquals("This report may not have been exported. Its data will be lost if you delete it.", shadowOf(sure).getMessage());
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        returnToMain(main, search);

        // The deleted report was the one open, so the main screen closes it and ReportID falls
        // back to -1.
        assertEquals(-1, InspectionActivity.ReportID);
        assertEquals("No report open", text(main, R.id.tv_main_reportId));
        // The three counts (header, items, transfer rows of report 1) are joined by query into "0
        // 0 0".
        assertEquals("0 0 0", query("SELECT COUNT(*), (SELECT COUNT(*) FROM ReportItem WHERE ReportID = 1), (SELECT COUNT(*) FROM ReportTransfer WHERE ReportID = 1) FROM ReportHeader WHERE ReportID = 1"));
    }

    @Test
    public void bulkDeleteReviewsTheUnexportedReports() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Alpha");
        newReport(main, "Beta");
        newReport(main, "Gamma");
        sql("UPDATE ReportHeader SET CompletedDateTime = '2099-01-01 10:00:00.000000' WHERE ReportReference = 'Beta'");
        Search search = openSearch(main);
        assertEquals("[2 Site Inspection - Reference: Beta, 3 Site Inspection - Reference: Gamma, 1 Site Inspection - Reference: Alpha]", showAll(search).toString());

        search.findViewById(R.id.cb_showall_select_all).performClick();
        search.findViewById(R.id.btn_showall_delete).performClick();
        // Bulk delete opens a review dialog instead of deleting at once.
        Dialog review = TestSupport.latestDialog();
        ListView reviewed = review.findViewById(R.id.cst_lyt_lv);
        // The completed Beta is not offered for review; only Gamma and Alpha are.
        assertEquals("[3 Site Inspection - Reference: Gamma, 1 Site Inspection - Reference: Alpha]", titles(reviewed).toString());
        // Ticking Gamma's box alone confirms Gamma; Alpha is left unticked, so it survives along
        // with nothing else.
        reviewed.getAdapter().getView(0, null, reviewed).findViewById(R.id.cb_search_result).performClick();
        review.findViewById(R.id.cst_lyt_btnok).performClick();

        // The list only refreshes once the deletes have run, so the test polls until one row is
        // left.
        TestSupport.waitFor(() -> titles(search.findViewById(R.id.lv_s_list)).size() == 1);
        assertEquals("[1 Site Inspection - Reference: Alpha]", titles(search.findViewById(R.id.lv_s_list)).toString());
        // Only report 1's items remain; the bound of 900000 keeps the template's own rows, such as
        // those of template 900001, out of the count.
        assertEquals("1", query("SELECT GROUP_CONCAT(DISTINCT ReportID) FROM ReportItem WHERE ReportID < 900000"));
    }

    @Test
    public void convertsAReportIntoANewOneWithANewReference() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Alpha");
        // Gives report 1 the answers, photos and action log rows that conversion copies.
        sql("/search-answers.sql");
        Search search = openSearch(main);
        showAll(search);

        choose(search, 0, "Convert");
        search.findViewById(R.id.btn_s_continue).performClick();
        // Convert offers the old reference "Alpha" in the reference dialog, and the test replaces
        // it.
        enterReference("Alpha", "Second visit");
        returnToMain(main, search);

        // Conversion makes and opens a new report 2 rather than changing report 1.
        assertEquals("Report 2 - Site Inspection \nSecond visit", text(main, R.id.tv_main_reportId));
        // Answers are copied, except where the item's XML says ResetOnConvert.
        assertEquals("North Depot|Quay Road||", query("SELECT GROUP_CONCAT(FieldAnswer, '|') FROM (SELECT FieldAnswer FROM ReportItem WHERE ReportID = 2 AND ItemID < 4 ORDER BY ItemID, SubQuestionPosition)"));
        // With Copy photos left on, the new report has 2 photos and 1 action log row, read as "2
        // 1".
        assertEquals("2 1", query("SELECT COUNT(*), (SELECT COUNT(*) FROM ReportActionLog WHERE ReportID = 2) FROM ReportPhoto WHERE ReportID = 2"));
    }

    @Test
    public void convertWithoutAnswersAndPhotosKeepsWhatTheItemsSayNeverToReset() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Alpha");
        sql("/search-answers.sql");
        // Locations and a custom value are set so the test can see which photo and action columns
        // a conversion without copies still keeps.
        sql("UPDATE ReportPhoto SET Latitude = '51.5', Longitude = '-0.12'");
        sql("UPDATE ReportActionLog SET Custom1 = 'Site manager'");
        Search search = openSearch(main);
        showAll(search);

        choose(search, 0, "Convert");
        ((CheckBox) search.findViewById(R.id.cb_s_copyAnswers)).setChecked(false);
        ((CheckBox) search.findViewById(R.id.cb_s_copyPhotos)).setChecked(false);
        search.findViewById(R.id.btn_s_continue).performClick();
        enterReference("Alpha", "Second visit");
        // Only waits for Search to finish; nothing is delivered to the main screen, because the
        // checks read the database alone.
        TestSupport.waitFor(search::isFinishing);

        // With answers off, item 1 is blank but item 2 keeps "Quay Road", the item marked never to
        // reset.
        assertEquals("|Quay Road", query("SELECT GROUP_CONCAT(FieldAnswer, '|') FROM (SELECT FieldAnswer FROM ReportItem WHERE ReportID = 2 AND ItemID < 3 ORDER BY ItemID)"));
        // Even without photos, item 4's photo row stays with its caption and location.
        assertEquals("4 Exit 51.5 -0.12", query("SELECT ItemID, PhotoCaption, Latitude, Longitude FROM ReportPhoto WHERE ReportID = 2"));
        // The action log row keeps both its required action and its custom field.
        assertEquals("Clear the exit Site manager", query("SELECT ActionRequired, Custom1 FROM ReportActionLog WHERE ReportID = 2"));
    }

    @Test
    public void transfersAReportToAnotherTemplateThroughItsMap() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Alpha");
        sql("/search-answers.sql");
        // A mandatory item whose one cell is answered: it stays answered in the new report.
        String manQ = "<ManQ Enabled=\"True\" Answered=\"True\"><ManQSubQs><SubQ CellPos=\"0\"/></ManQSubQs></ManQ>";
        // Applies the mandatory-item XML described above to item 1 of report 1.
        sql("UPDATE ReportItemHeader SET ManQOptions = '" + manQ + "' WHERE ReportID = 1 AND ItemID = 1");
        Search search = openSearch(main);
        showAll(search);

        choose(search, 0, "Transfer to New Report");
        // Picking Transfer first shows a list of target templates, and Asset Survey is the first
        // entry.
        AlertDialog templates = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Asset Survey", templates.getListView().getAdapter().getItem(0));
        shadowOf(templates).clickOnItem(0);
        search.findViewById(R.id.btn_s_continue).performClick();
        // A transfer offers an empty reference, unlike Convert, which offers the old one.
        enterReference("", "North Depot assets");
        returnToMain(main, search);

        assertEquals("Report 2 - Asset Survey \nNorth Depot assets", text(main, R.id.tv_main_reportId));
        // The map sends item 1 to 101, which gets "North Depot", while 102 and 103 arrive empty.
        assertEquals("101 North Depot|102 |103 ", query("SELECT GROUP_CONCAT(ItemID || ' ' || FieldAnswer, '|') FROM ReportItem WHERE ReportID = 2"));
        // The mandatory-item options follow the answer to item 101 and still say Answered="True".
        assertTrue(query("SELECT ManQOptions FROM ReportItemHeader WHERE ReportID = 2 AND ItemID = 101").contains("Answered=\"True\""));
    }

    /** A transfer whose template has gone, and a conversion whose report has gone, show an error and stay. */
    @Test
    public void failedTransferAndConversionShowTheErrorAndStay() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Alpha");
        Search search = openSearch(main);
        showAll(search);

        choose(search, 0, "Transfer to New Report");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The picked template is deleted after the choice but before Continue, so the transfer
        // fails during its run.
        sql("DELETE FROM ReportHeader WHERE ReportTitle = 'Asset Survey'");
        search.findViewById(R.id.btn_s_continue).performClick();
        enterReference("", "North Depot assets");
        // The alert shows the exception's own text, here a NullPointerException.
        assertTrue(TestSupport.waitForAlertMessage().startsWith("java.lang.NullPointerException"));
        assertFalse(search.isFinishing());

        choose(search, 0, "Convert");
        search.findViewById(R.id.btn_s_continue).performClick();
        // Report 1 is removed after Continue but before the reference is saved, so the conversion
        // has nothing to copy.
        sql("DELETE FROM ReportHeader WHERE ReportID = 1");
        enterReference("Alpha", "Second visit");
        // Any alert message will do here; the check that matters is that Search stays open.
        TestSupport.waitForAlertMessage();
        assertFalse(search.isFinishing());
    }

    @Test
    public void changesTheStageOfAReportThatCanAlsoBeTransferred() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Alpha");
        // At stage 1 of "Survey,Remedial", the options menu offers the next stage as "Change to
        // Remedial".
        sql("UPDATE ReportHeader SET ReportStage = 1, ReportStageOptions = 'Survey,Remedial' WHERE ReportID = 1");
        // A named signature lets the test see what a stage change does to existing signatures.
        sql("INSERT INTO ReportSignatures (ReportID, SignatureTitle, SignatureName, SignatureData) VALUES (1, 'Inspector', 'A. Inspector', x'FFD8')");
        Search search = openSearch(main);
        showAll(search);

        choose(search, 0, "Change to Remedial");
        search.findViewById(R.id.btn_s_continue).performClick();
        returnToMain(main, search);

        // The stage name now appears after the template title in the header.
        assertEquals("Report 1 - Site Inspection Remedial\nAlpha", text(main, R.id.tv_main_reportId));
        // The stage is 2 and the signature keeps its title, but its name is now SQL NULL, which
        // query prints as "null".
        assertEquals("2 Inspector null", query("SELECT ReportStage, SignatureTitle, SignatureName FROM ReportHeader JOIN ReportSignatures USING (ReportID) WHERE ReportID = 1"));
    }

    @Test
    public void onlineSearchStopsAtTheLicenceRefusalAndDownloadReplacesTheLocalCopy() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Online");
        // After completion the local report carries the server's ID, which upload returns.
        int serverId = upload(main);
        // A local edit after upload makes the replacement by the download visible.
        sql("UPDATE ReportItem SET FieldAnswer = 'Changed' WHERE ItemID = 2 AND ReportID = " + serverId);   // changed on the device since

        download(main, serverId, serverId + " Site Inspection - Reference: Online");

        assertEquals("Report " + serverId + " - Site Inspection \nOnline", text(main, R.id.tv_main_reportId));
        // Five columns read "1 19 Quay Road 2 1": one header, 19 items, item 2 back to "Quay
        // Road", 2 photos and 1 action log row; ?1 binds the same ID in every subquery.
        assertEquals("1 19 Quay Road 2 1", query("SELECT COUNT(*), (SELECT COUNT(*) FROM ReportItem WHERE ReportID = ?1), (SELECT FieldAnswer FROM ReportItem WHERE ReportID = ?1 AND ItemID = 2),"
                + " (SELECT COUNT(*) FROM ReportPhoto WHERE ReportID = ?1), (SELECT COUNT(*) FROM ReportActionLog WHERE ReportID = ?1) FROM ReportHeader WHERE ReportID = ?1", serverId));
    }

    @Test
    public void onlineShowAllThenConvertsAServerReportIntoANewLocalOne() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Online convert");
        int serverId = upload(main);
        Search search = openSearch(main);
        // Switches to the server database before searching.
        online(search);

        search.findViewById(R.id.btn_s_showAll).performClick();
        // Show All online also stops at the licence refusal.
        assertEquals(REFUSAL, TestSupport.waitForAlertMessage());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Calls the server check's success callback directly so the listing runs past the refusal.
        search.ServerCheck.onSuccessfulOperation();
        TestSupport.waitFor(() -> titles(search.findViewById(R.id.lv_s_list)).size() > 0);
        // The row is found by its title, because the server list may hold other reports.
        int row = titles(search.findViewById(R.id.lv_s_list)).indexOf(serverId + " Site Inspection - Reference: Online convert");
        choose(search, row, "Convert to New Inspection");
        ((CheckBox) search.findViewById(R.id.cb_s_copyAnswers)).setChecked(false);
        search.findViewById(R.id.btn_s_continue).performClick();
        enterReference("Online convert", "Second visit");
        returnToMain(main, search);

        assertEquals("Report 2 - Site Inspection \nSecond visit", text(main, R.id.tv_main_reportId));
        // Copy answers was off: 19 items with none answered, but both photos copied, giving "19 0
        // 2".
        assertEquals("19 0 2", query("SELECT COUNT(*), SUM(FieldAnswer <> ''), (SELECT COUNT(*) FROM ReportPhoto WHERE ReportID = 2) FROM ReportItem WHERE ReportID = 2"));
    }

    // ---------------------------------------------------------------------------------------------

    /** Another report from template 900001 on the same main screen, as the user makes it. */
    static void newReport(InspectionActivity main, String reference) {
        // Picking the template shows the reference dialog; the CreateReport screen it returns
        // carries the result to deliver.
        CreateReport create = TemplateFixture.pickTemplate(main, TemplateFixture.SITE_INSPECTION);
        SelectReportReference dialog = (SelectReportReference) TestSupport.latestDialog();
        dialog.et_Name.setText(reference);
        dialog.findViewById(R.id.btn_SaveLayoutName).performClick();
        // Delivering CreateReport's result makes the main screen open the new report.
        TemplateFixture.deliverResult(main, create);
    }

    /** The main screen's Search button, and the Search screen it starts. */
    static Search openSearch(InspectionActivity main) {
        main.findViewById(R.id.btnSearch).performClick();
        // Search is built from the intent the main screen started; peek leaves that start recorded
        // for returnToMain.
        Search search = Robolectric.buildActivity(Search.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        // The options spinner gets its adapter only after setup has run, so the test waits for it.
        TestSupport.waitFor(() -> ((Spinner) search.findViewById(R.id.sp_s_options)).getAdapter() != null);
        return search;
    }

    /** The open report with the answers of search-answers.sql, completed on its Export screen (ExportTest.upload); its new ID, the server's. */
    static int upload(InspectionActivity main) {
        sql("/search-answers.sql");
        ExportTest.upload(ExportTest.exportScreen(main), R.id.btn_complete);
        // Exactly one non-template report exists, so its ID is the one the server gave on
        // completion.
        return Integer.parseInt(query("SELECT ReportID FROM ReportHeader WHERE IsTemplate = 0"));
    }

    /**
     * Search online by report number: the real server check shows the licence refusal, what its
     * success runs lists the one report (its title checked), and Download replaces the local copy.
     */
    static void download(InspectionActivity main, int serverId, String title) {
        Search search = openSearch(main);
        online(search);
        ((EditText) search.findViewById(R.id.et_s_search)).setText(String.valueOf(serverId));
        search.findViewById(R.id.btn_s_search).performClick();
        assertEquals(REFUSAL, TestSupport.waitForAlertMessage());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        search.ServerCheck.onSuccessfulOperation();
        TestSupport.waitFor(() -> titles(search.findViewById(R.id.lv_s_list)).size() == 1);
        assertEquals("[" + title + "]", titles(search.findViewById(R.id.lv_s_list)).toString());
        choose(search, 0, "Download");
        search.findViewById(R.id.btn_s_continue).performClick();
        returnToMain(main, search);
    }

    /**
     * Picks the second entry of the database spinner, the online source.
     */
    static void online(Search search) {
        ((Spinner) search.findViewById(R.id.sp_s_database)).setSelection(1);
        // Online the options list has two entries; waiting for that count shows the switch has
        // taken effect.
        TestSupport.waitFor(() -> ((Spinner) search.findViewById(R.id.sp_s_options)).getAdapter().getCount() == 2);
    }

    static List<String> showAll(Search search) {
        // Returns the titles the list shows right after Show All is pressed.
        search.findViewById(R.id.btn_s_showAll).performClick();
        return titles(search.findViewById(R.id.lv_s_list));
    }

    static List<String> find(Search search, String option, String text) {
        Spinner options = search.findViewById(R.id.sp_s_options);
        // Selects the option whose label matches; with no match, the current selection stays.
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getItemAtPosition(i).equals(option)) {
                options.setSelection(i);
            }
        }
        // Runs the pending main-looper work so the spinner's selection is handled before the text
        // is typed and searched.
        ShadowLooper.idleMainLooper();
        ((EditText) search.findViewById(R.id.et_s_search)).setText(text);
        search.findViewById(R.id.btn_s_search).performClick();
        return titles(search.findViewById(R.id.lv_s_list));
    }

    /** The title line of every row a list shows. */
    static List<String> titles(ListView list) {
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh with no view to reuse, and only its title line is read.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    /** Taps a result row and picks an action of its options menu. */
    static void choose(Search search, int row, String action) {
        ListView list = search.findViewById(R.id.lv_s_list);
        // Tapping a row opens an options menu as an AlertDialog, whose item labels are matched
        // below.
        list.getAdapter().getView(row, null, list).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (action.equals(menu.getListView().getAdapter().getItem(i))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Fails the test if the action is not offered, instead of clicking nothing.
        throw new AssertionError("no " + action + " in the options menu");
    }

    /** The reference dialog: checks what it offers, types the new reference and saves. */
    static void enterReference(String offered, String reference) {
        SelectReportReference dialog = (SelectReportReference) TestSupport.latestDialog();
        assertEquals(offered, dialog.et_Name.getText().toString());
        dialog.et_Name.setText(reference);
        dialog.findViewById(R.id.btn_SaveLayoutName).performClick();
    }

    /** Delivers Search's result to the main screen as request 22. */
    static void returnToMain(InspectionActivity main, Search search) {
        // Search sets its result and finishes on its own, sometimes off the main thread, so the
        // test polls.
        TestSupport.waitFor(search::isFinishing);
        // Unlike the peek in openSearch, this takes the recorded start, and receiveResult uses it
        // to pair the result with request 22.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
    }

    static String text(InspectionActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** A statement, or a test resource of statements. */
    static void sql(String sql) {
        SQLiteDatabase db = TestSupport.database();
        // A leading "/" marks a test resource path rather than a statement.
        if (sql.startsWith("/")) {
            TestSupport.runSql(db, sql);
        } else {
            db.execSQL(sql);
        }
        // The connection is closed after each call, so every helper call opens its own.
        db.close();
    }

    /** The query's first row, its values joined by spaces. */
    static String query(String sql, Object... args) {
        SQLiteDatabase db = TestSupport.database();
        // Every argument is turned into a string because rawQuery binds string parameters.
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = String.valueOf(args[i]);
        }
        Cursor c = db.rawQuery(sql, params);
        StringBuilder row = new StringBuilder();
        // A query with no rows yields an empty string.
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                // A SQL NULL comes back from getString as null and is appended as the word "null".
                row.append(i > 0 ? " " : "").append(c.getString(i));
            }
        }
        c.close();
        db.close();
        return row.toString();
    }
}
