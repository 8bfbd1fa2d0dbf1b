/*
 * Tests the Export screen of a report made from the fixture template, with extra SQL scripts
 * layering checks onto it. openExport builds the main activity, runs export.sql and any further
 * scripts, creates report 1 through CreateReport, and then opens Export from the main activity.
 * The server check refuses the test account, so upload, confirm and the tests call
 * ServerCheck.onSuccessfulOperation to run the uploading step. sign, signatureDialog and stroke
 * draw through real touch events on the signature view. row and sql read and write the database
 * directly between steps.
 */
package com.obleria.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obleria.R;
import com.obleria.TemplateFixture;
import com.obleria.TestSupport;
import com.obleria.dia.SelectReportReference;
import com.obleria.utility.SignatureArea;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The Export screen of a report made from template 900001 (TemplateFixture) with two signatures, the
 * first one mandatory (export.sql): summary, signatures, the Complete checks, upload to the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    /**
     * Set by openExport, and later used to deliver Export's result back and to download the
     * uploaded copy.
     */
    private InspectionActivity main;

    @After
    public void tearDown() {
        InspectionActivity.isManQ = false;   // CreateReport sets it from a ManQ template and never clears it
    }

    @Test
    public void exportScreenShowsTheReport() throws Exception {
        Export export = openExport();

        String texts = TestSupport.texts(export.findViewById(R.id.ll_e_commonInfo));
        // The creation date between these two fixed parts varies, so only the start and the end
        // are compared.
        assertTrue(texts, texts.startsWith("Report No: 1\nReport Title: Site Inspection\nReport Reference: Unit 4\nDate Created: "));
        assertTrue(texts, texts.endsWith("\nNot completed\nNot exported\n"));
        // The plain setup of export.sql hides the Upload button.
        assertEquals(View.GONE, export.findViewById(R.id.btn_upload).getVisibility());
    }

    @Test
    public void signatureAddEditClearDelete() throws Exception {
        Export export = openExport();
        export.findViewById(R.id.btn_e_signatures).performClick();

        // Taken before signing, so the stored SignatureDate can be checked as no older than this
        // moment.
        long before = System.currentTimeMillis();
        Dialog dialog = signatureDialog(export, 0);
        assertEquals("Inspector", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        sign(dialog, "A. Inspector");
        assertEquals("Edit Signature", export.btn_AddSignature[0].getText().toString());
        // Joins the name, the first two bytes of the image in hex, and 1 if the date is at least
        // before. FFD8 is the JPEG start marker, and "+ 0" makes the date compare as a number.
        assertEquals("A. Inspector|FFD8|1", row("SELECT SignatureName || '|' || hex(substr(SignatureData, 1, 2)) || '|' || (SignatureDate + 0 >= " + before + ") FROM ReportSignatures WHERE ReportID = 1 AND SignatureTitle = 'Inspector'"));

        dialog = signatureDialog(export, 0);
        assertEquals("A. Inspector", ((EditText) dialog.findViewById(R.id.et_sd_signatureName)).getText().toString());
        SignatureArea area = (SignatureArea) ((ViewGroup) dialog.findViewById(R.id.ll_s_signature)).getChildAt(0);
        // A stroke from (20,100) to (60,40) blackens the start pixel, which Clear must then turn
        // white.
        stroke(area, 20, 100, 60, 40);
        assertEquals(Color.BLACK, area.bmp_Signature.getPixel(20, 100));
        dialog.findViewById(R.id.btn_sd_clear).performClick();
        assertEquals(Color.WHITE, area.bmp_Signature.getPixel(20, 100));
        sign(dialog, "B. Inspector");
        assertEquals("B. Inspector", row("SELECT SignatureName FROM ReportSignatures WHERE ReportID = 1 AND SignatureTitle = 'Inspector'"));

        signatureDialog(export, 0).findViewById(R.id.btn_sd_delete).performClick();
        assertEquals("Add Signature", export.btn_AddSignature[0].getText().toString());
        // "1|0": the signature row remains, but its name, data and date are all NULL.
        assertEquals("1|0", row("SELECT COUNT(*) || '|' || (COUNT(SignatureName) + COUNT(SignatureData) + COUNT(SignatureDate)) FROM ReportSignatures WHERE ReportID = 1 AND SignatureTitle = 'Inspector'"));
    }

    @Test
    public void completeChecksComeFirstThenTheLicenceRefusal() throws Exception {
        Export export = openExport("/export-mandatory.sql");

        // The first Complete stops at the missing answer for the item named Site name.
        assertEquals("Site name\n", complete(export));
        ok();
        // The item editor answers the question, the camera adds the photo the item asks for.
        sql("UPDATE ReportItemHeader SET ManQOptions = replace(ManQOptions, 'Answered=\"False\"', 'Answered=\"True\"') WHERE ReportID = 1 AND ItemID = 1");
        assertEquals("Entrance\n", complete(export));
        ok();
        sql("INSERT INTO ReportPhoto (ReportID, ItemID, PhotoCaption, ItemPhoto) VALUES (1, 3, 'Gate', X'FFD8FFD9')");
        // With the answer and the photo in place, only the mandatory Inspector signature is still
        // listed.
        assertTrue(complete(export).endsWith("before the report can be completed:\nInspector\n"));
        ok();   // opens the missing signature
        ShadowLooper.idleMainLooper();
        sign(ShadowDialog.getLatestDialog(), "A. Inspector");
        // Clearing the drawing and saving again must make the signature count as missing once
        // more.
        Dialog cleared = signatureDialog(export, 0);
        cleared.findViewById(R.id.btn_sd_clear).performClick();
        cleared.findViewById(R.id.btn_sd_save).performClick();
        assertTrue(complete(export).endsWith("before the report can be completed:\nInspector\n"));
        ok();
        ShadowLooper.idleMainLooper();
        sign(ShadowDialog.getLatestDialog(), "A. Inspector");

        // All checks pass, so Complete asks its confirmation question.
        assertEquals(export.getString(R.string.dialog_message_export_complete), complete(export));
        assertEquals("Your account has not been approved yet.", confirm());
        // The refusal stopped the upload, so the report keeps ID 1 and has no ExportedDateTime.
        assertEquals("1|0", row("SELECT ReportID || '|' || COUNT(ExportedDateTime) FROM ReportHeader WHERE IsTemplate = 0"));
    }

    @Test
    public void completeUploadsTheReportResumingAtAFailedPhoto() throws Exception {
        Export export = openExport("/export-puwer.sql");
        // Adds an action-log row that must reach the server copy.
        sql("INSERT INTO ReportActionLog (ReportID, ItemID, ActionRequired, ActionLogDate) VALUES (1, 3, 'Oil the gate', '2024-03-04 10:00:00.000000')");
        sql("INSERT INTO ReportPhoto (ReportID, ItemID, PhotoCaption, ItemPhoto) VALUES (1, 3, 'Gate', X'FFD8FFD9')");
        // A caption the service cannot read (U+FFFE is no XML character): this photo fails.
        sql("INSERT INTO ReportPhoto (ReportID, ItemID, PhotoCaption, ItemPhoto) VALUES (1, 5, ?, X'FFD8FFE0FFD9')", "Fork\uFFFElift");
        sign(signatureDialog(export, 0), "A. Inspector");
        complete(export);
        assertEquals("Your account has not been approved yet.", confirm());

        // Behind the licence check: what its success runs.
        export.ServerCheck.onSuccessfulOperation();
        // The upload stops at the second photo and offers to retry from it.
        assertEquals("Photo 2 failed. Would you like to retry from that point?", TestSupport.waitForAlertMessage());
        sql("UPDATE ReportPhoto SET PhotoCaption = 'Forklift' WHERE ItemID = 5");
        // Photo 1 is on the server already: the retry resumes at photo 2 and leaves it as sent.
        sql("UPDATE ReportPhoto SET PhotoCaption = 'Gate renamed' WHERE ItemID = 3");
        // OK chooses the retry.
        ok();
        TestSupport.waitFor(() -> export.findViewById(R.id.LayoutExportConfirmation).getVisibility() == View.VISIBLE);

        // After a completed upload the report is renumbered, and its exported and completed times
        // are equal.
        int id = Integer.parseInt(row("SELECT ReportID FROM ReportHeader WHERE IsTemplate = 0 AND ExportedDateTime = CompletedDateTime"));
        // IDs from the server are at least 1000000, which keeps them apart from the local report
        // 1.
        assertTrue(id >= 1000000);
        // Every listed table must have moved all its rows from ID 1 to the server ID.
        for (String table : new String[]{"ReportCategories", "ReportSections", "ReportSectionColumns", "ReportItemHeader", "ReportItem", "ReportActionLog", "ReportSignatures", "ReportPhoto", "ReportOptions", "ReportTransfer"}) {
            assertEquals(table, "0", row("SELECT COUNT(*) FROM " + table + " WHERE ReportID = 1"));
            assertNotEquals(table, "0", row("SELECT COUNT(*) FROM " + table + " WHERE ReportID = " + id));
        }
        // The server's copy, found and downloaded through Search in place of the local one: what the upload sent.
        SearchTest.download(main, id, id + " PUWER RISK ASSESSMENT - Reference: Unit 4");
        // Expected: 19 items, a completed time, the action text and the signer. "Gate|Forklift"
        // shows that photo 1 kept the caption it was sent with before the local rename, and photo
        // 2 took the corrected caption.
        assertEquals("19 1 Oil the gate A. Inspector Gate|Forklift", SearchTest.query("SELECT COUNT(*), (SELECT COUNT(CompletedDateTime) FROM ReportHeader WHERE ReportID = ?1), (SELECT ActionRequired FROM ReportActionLog WHERE ReportID = ?1),"
                + " (SELECT SignatureName FROM ReportSignatures WHERE ReportID = ?1 AND SignatureTitle = 'Inspector'), (SELECT GROUP_CONCAT(PhotoCaption, '|') FROM ReportPhoto WHERE ReportID = ?1) FROM ReportItem WHERE ReportID = ?1", id));
    }

    @Test
    public void uploadWithoutCompletingThenHomeClosesTheReport() throws Exception {
        Export export = openExport("/export-upload.sql");
        sign(signatureDialog(export, 0), "A. Inspector");
        // Another report's photo of the same item does not count.
        sql("INSERT INTO ReportPhoto (ReportID, ItemID, PhotoCaption, ItemPhoto) VALUES (7, 3, 'Gate', X'FFD8FFD9')");
        // The Upload button is visible in the export-upload.sql setup.
        export.findViewById(R.id.btn_upload).performClick();
        // Upload runs the photo check first, and only report 1's photos count.
        assertEquals("Entrance\n", TestSupport.waitForAlertMessage());
        ok();
        sql("INSERT INTO ReportPhoto (ReportID, ItemID, PhotoCaption, ItemPhoto) VALUES (1, 3, 'Gate', X'FFD8FFD9')");

        assertEquals(export.getString(R.string.dialog_message_export_upload), upload(export, R.id.btn_upload));
        // One exported time and no completed time: Upload sends the report without completing it.
        assertEquals("1|0", row("SELECT COUNT(ExportedDateTime) || '|' || COUNT(CompletedDateTime) FROM ReportHeader WHERE IsTemplate = 0 AND ReportID >= 1000000"));

        export.findViewById(R.id.btn_ExportHome).performClick();
        assertTrue(export.isFinishing());
        // Robolectric does not deliver results by itself, so Export's result is handed to the main
        // activity's request here.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, shadowOf(export).getResultCode(), shadowOf(export).getResultIntent());
        // Home clears the open report, so ReportID becomes -1.
        assertEquals(-1, InspectionActivity.ReportID);
        assertEquals("No report open", ((TextView) main.findViewById(R.id.tv_main_reportId)).getText().toString());
    }

    @Test
    public void cancelConfirmedWhileTheUploadHoldsStopsItAndReleasesTheWakeLock() throws Exception {
        Export export = openExport("/export-upload.sql");
        sign(signatureDialog(export, 0), "A. Inspector");
        sql("INSERT INTO ReportPhoto (ReportID, ItemID, PhotoCaption, ItemPhoto) VALUES (1, 3, 'Gate', X'FFD8FFD9')");
        export.findViewById(R.id.btn_upload).performClick();
        TestSupport.waitForAlertMessage();
        assertEquals("Your account has not been approved yet.", confirm());
        // The upload's background work runs on a thread of the test's own, so Cancel is pressed before it starts.
        List<Runnable> work = new ArrayList<>();
        // The AsyncTask's work is collected into this list instead of running, so the test decides
        // when it starts.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        export.ServerCheck.onSuccessfulOperation();
        // Cancel on the upload's progress dialog is pressed while no background work has run yet.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_ul_cancel).performClick();
        Thread upload = new Thread(work.get(0));
        // A daemon thread cannot keep the JVM alive if the upload never ends.
        upload.setDaemon(true);
        upload.start();
        // Waits until the upload thread is parked in WAITING, which happens once it reaches the
        // pending cancel.
        TestSupport.waitFor(() -> upload.getState() == Thread.State.WAITING);

        ok();   // Yes, cancel the upload
        ShadowLooper.idleMainLooper();
        // The join is capped at ten seconds, so a stuck upload makes the isAlive check fail
        // instead of hanging the test.
        upload.join(10000);
        assertFalse(upload.isAlive());
        ShadowLooper.idleMainLooper();
        // The wake lock taken for the upload must be released after the cancel.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // No report received a server ID, so the upload stopped before renumbering.
        assertEquals("0", row("SELECT COUNT(*) FROM ReportHeader WHERE ReportID >= 1000000"));
    }

    /**
     * The main screen with a new report (1, "Unit 4") of template 900001, changed by export.sql and
     * the given SQL first, and the Export screen its Export button starts.
     */
    private Export openExport(String... sql) throws Exception {
        main = TemplateFixture.startMainScreen();
        SQLiteDatabase db = TestSupport.database();
        // export.sql always runs first, then the given scripts in order, all on one handle.
        TestSupport.runSql(db, "/export.sql");
        for (String s : sql) {
            TestSupport.runSql(db, s);
        }
        db.close();
        main.findViewById(R.id.btnReport).performClick();
        // Peek leaves the started intent queued for the main activity.
        CreateReport create = Robolectric.buildActivity(CreateReport.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        ListView templates = create.findViewById(R.id.lv_templates);
        // Building the row's view and clicking it selects the template, as a tap would.
        templates.getAdapter().getView(0, null, templates).performClick();   // 900001 is listed first
        // Choosing a template opens the SelectReportReference dialog, where the reference "Unit 4"
        // is typed.
        SelectReportReference reference = (SelectReportReference) ShadowDialog.getLatestDialog();
        reference.et_Name.setText("Unit 4");
        reference.findViewById(R.id.btn_SaveLayoutName).performClick();
        TemplateFixture.deliverResult(main, create);
        return exportScreen(main);
    }

    /** The main screen's Export button, and the Export screen it starts for the open report. */
    static Export exportScreen(InspectionActivity main) {
        main.findViewById(R.id.btnExport).performClick();
        AlertDialog moreAssets = ShadowAlertDialog.getLatestAlertDialog();
        if (moreAssets != null && moreAssets.isShowing()) {   // PUWER: "any other assets?" No
            moreAssets.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        // Export is started for a result with request code 23 and an empty EditMode extra.
        assertEquals(23, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        assertEquals("", intent.getStringExtra("EditMode"));
        return Robolectric.buildActivity(Export.class, intent).setup().get();
    }

    /** Taps Complete and returns the message it shows. */
    private static String complete(Export export) {
        export.findViewById(R.id.btn_complete).performClick();
        return TestSupport.waitForAlertMessage();
    }

    /**
     * Taps Complete or Upload and confirms its question (returned): the real server check shows the
     * licence refusal, then what its success runs uploads the report to the end.
     */
    static String upload(Export export, int button) {
        export.findViewById(button).performClick();
        String question = TestSupport.waitForAlertMessage();
        assertEquals("Your account has not been approved yet.", confirm());
        export.ServerCheck.onSuccessfulOperation();
        TestSupport.waitFor(() -> export.findViewById(R.id.LayoutExportConfirmation).getVisibility() == View.VISIBLE);
        return question;
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Confirms the Complete/Upload question and returns what the server check shows, then closes it. */
    private static String confirm() {
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        ok();
        // Waits until a new dialog replaces the question, then reads the server check's message.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != question);
        String message = TestSupport.waitForAlertMessage();
        // The negative button closes the refusal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return message;
    }

    private static Dialog signatureDialog(Export export, int index) {
        export.btn_AddSignature[index].performClick();
        // The signature dialog is shown through the looper, so it is idled before the latest
        // dialog is taken.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Draws on the dialog's signature area, types the name and saves. */
    private static void sign(Dialog dialog, String name) {
        ShadowLooper.idleMainLooper();
        // Five points give a stroke with four segments, which is enough to leave ink on the
        // signature bitmap.
        stroke(((ViewGroup) dialog.findViewById(R.id.ll_s_signature)).getChildAt(0), 20, 100, 60, 40, 100, 120, 160, 30, 240, 110);
        ((EditText) dialog.findViewById(R.id.et_sd_signatureName)).setText(name);
        dialog.findViewById(R.id.btn_sd_save).performClick();
    }

    private static void stroke(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        // Event times rise with the index. For (20,100,60,40) the DOWN at (20,100) is at time t,
        // the MOVE to (60,40) at t+2, and the UP at (60,40) at t+4.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    private static void sql(String statement, Object... args) {
        SQLiteDatabase db = TestSupport.database();
        // The args bind to the statement's ? placeholders in order.
        db.execSQL(statement, args);
        db.close();
    }

    private static String row(String query) {
        SQLiteDatabase db = TestSupport.database();
        Cursor c = db.rawQuery(query, null);
        // Only the first column of the first row is read, so each query must return at least one
        // row.
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        db.close();
        return s;
    }
}
