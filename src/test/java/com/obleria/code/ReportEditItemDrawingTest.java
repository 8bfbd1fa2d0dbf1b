/*
 * Robolectric tests of ReportEditItemDrawing, run with native graphics so that drawn pixels can be
 * read back. setUp grants camera and storage permissions, opens a new report and presses the main
 * screen's right arrow four times; openItem then taps the first list row and builds the editor
 * from the intent main started. tool drives the Tools menu, drag sends a touch stroke to the
 * drawing view, and screen renders that view to a bitmap. Saved work is checked by decoding the
 * JPEG stored in ReportPhoto for report 1, item 9, and comparing pixels with near, which allows
 * for the colour shift that JPEG compression brings.
 */
package com.obleria.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.obleria.R;
import com.obleria.TemplateFixture;
import com.obleria.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;

/** The drawing item (FieldType 29, "Site plan" in section 5 of the fixture) and the document photo (39). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportEditItemDrawingTest {

    private InspectionActivity main;
    /**
     * The start request is kept so a result can be delivered back to main against the same intent.
     */
    private Intent request;
    private ReportEditItemDrawing editor;
    /**
     * Stays null when ll_reid_draw is not a ViewGroup, as in the document photo test where it is
     * an ImageView.
     */
    private View drawing;

    @Before
    public void setUp() throws Exception {
        // Granted up front so the camera and import paths do not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = TemplateFixture.openNewReport("Unit 4");
        // USE_GPS is static and outlives the activity, so it is set here for every test.
        InspectionActivity.USE_GPS = false;
        for (int i = 0; i < 4; i++) {
            // Four presses of the right arrow, done once here so every test starts on the same
            // section.
            main.findViewById(R.id.im_mainRA).performClick();
        }
    }

    /** Taps "Site plan" on the main screen; the editor opens as the main screen starts it. */
    private void openItem() {
        // lv_QuestionItems is static, so it holds the main screen's current list.
        ListView items = InspectionActivity.lv_QuestionItems;
        // getView builds row 0 afresh and clicks it, the same as a tap on the first row.
        items.getAdapter().getView(0, null, items).performClick();
        // get, not peek, removes the request, so a second openItem in the same test reads the new
        // start and not the old one.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        editor = Robolectric.buildActivity(ReportEditItemDrawing.class, request).setup().get();
        if (editor.findViewById(R.id.ll_reid_draw) instanceof ViewGroup) {
            drawing = ((ViewGroup) editor.findViewById(R.id.ll_reid_draw)).getChildAt(0);
        }
    }

    /** Tools, then an entry (0 import, 1 clear, 2 brush, 3 colour, 4 size) and, for 2-4, a choice in its list. */
    private void tool(int entry, int choice) {
        editor.findViewById(R.id.b_reid_tools).performClick();
        // The entry index follows the menu order listed above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        // Import and clear have no second list, so callers pass -1 to skip the choice.
        if (choice >= 0) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        }
    }

    private void drag(float x1, float y1, float x2, float y2) {
        // One stroke is a down, a move to the midpoint, a move to the end and an up, 10 ms apart;
        // with equal start and end points it is a tap, which the dot test uses.
        long t = SystemClock.uptimeMillis();
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private Bitmap screen() {
        // The bitmap is the size of the view, so pixel coordinates match those passed to drag.
        Bitmap b = Bitmap.createBitmap(drawing.getWidth(), drawing.getHeight(), Bitmap.Config.ARGB_8888);
        drawing.draw(new Canvas(b));
        return b;
    }

    private void waitForSave() {
        // Only the latest dialog is checked: the wait ends once it is no longer a showing
        // ProgressDialog.
        TestSupport.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    private static Bitmap storedDrawing() {
        Cursor c = TestSupport.database().rawQuery("SELECT ItemPhoto FROM ReportPhoto WHERE ReportID = 1 AND ItemID = 9", null);
        // Fails the test outright when no photo row was stored.
        assertTrue(c.moveToFirst());
        byte[] jpeg = c.getBlob(0);
        c.close();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static boolean near(int pixel, int r, int g, int b) {
        // Each channel must be within 59 of its target; for example, (200, 10, 10) counts as red
        // (255, 0, 0) because the differences are 55, 0 and 10... rather 55, 10 and 10, all under
        // 60.
        return Math.abs(Color.red(pixel) - r) < 60 && Math.abs(Color.green(pixel) - g) < 60 && Math.abs(Color.blue(pixel) - b) < 60;
    }

    @Test
    public void drawWithEachToolCommentAndSave() {
        openItem();
        tool(3, 3);                      // red
        // This red stroke is cleared next; the later check at (110, 30) expects white there.
        drag(20, 30, 200, 30);
        tool(1, -1);                     // clear
        tool(2, 1); tool(3, 1); tool(4, 3);   // pencil, blue, large
        drag(20, 60, 300, 60);
        tool(2, 2); tool(3, 2); tool(4, 2);   // dot, light blue, medium
        // Same start and end point, so the dot lands at (40, 110).
        drag(40, 110, 40, 110);
        tool(2, 3); tool(3, 3); tool(4, 4);   // rectangle, red, extra large
        // Outline from (80, 90) to (150, 150): the left edge at x = 80 is checked red and the
        // centre (115, 120) white, so only the outline is drawn.
        drag(80, 90, 150, 150);
        tool(2, 4); tool(3, 4); tool(4, 1);   // circle, yellow, small
        // Circle inside the box (170, 90) to (250, 170); the check at (249, 130) sits on its right
        // edge at the middle height (90 + 170) / 2 = 130.
        drag(170, 90, 250, 170);
        tool(2, 5); tool(3, 5); tool(4, 0);   // line, black, extra small
        // With the tolerance of 60 the expected grey allows channels from 41 to 159, so pure black
        // would fail: the thinnest black line is expected to come out as a grey blend.
        drag(20, 200, 300, 200);
        tool(2, 0); tool(3, 0); tool(4, 4);   // eraser (white), extra large
        // This white stroke crosses the blue pencil line at (250, 60), which must read white
        // afterwards.
        drag(250, 50, 250, 70);

        editor.findViewById(R.id.b_reid_comment).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.et_dc_comment)).setText("North is up");
        comment.findViewById(R.id.btn_dc_save).performClick();
        // Lets the work posted by the comment dialog finish before the item is saved.
        ShadowLooper.idleMainLooper();
        editor.findViewById(R.id.b_reid_save).performClick();

        // A saved drawing is stored as the fixed answer "Drawing".
        assertEquals("Drawing", TestSupport.value(TestSupport.database(), "SELECT FieldAnswer FROM ReportItem WHERE ReportID = 1 AND ItemID = 9"));
        // One query checks that there is exactly one photo row and that it carries the comment as
        // its caption.
        assertEquals("1|North is up", TestSupport.value(TestSupport.database(), "SELECT COUNT(*) || '|' || PhotoCaption FROM ReportPhoto WHERE ReportID = 1 AND ItemID = 9"));
        Bitmap stored = storedDrawing();
        assertTrue("cleared", near(stored.getPixel(110, 30), 255, 255, 255));
        assertTrue("pencil", near(stored.getPixel(100, 60), 0, 0, 255));
        assertTrue("eraser", near(stored.getPixel(250, 60), 255, 255, 255));
        // Light blue is checked as (0, 255, 255).
        assertTrue("dot", near(stored.getPixel(40, 110), 0, 255, 255));
        assertTrue("rectangle", near(stored.getPixel(80, 120), 255, 0, 0));
        assertTrue("inside the rectangle", near(stored.getPixel(115, 120), 255, 255, 255));
        assertTrue("small yellow circle", near(stored.getPixel(249, 130), 255, 255, 100));
        assertTrue("thinnest black line", near(stored.getPixel(150, 200), 100, 100, 100));
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals("Save", result.getStringExtra("Operation"));
        // The result tells main to tick the item's box, which the list check below confirms.
        assertTrue(result.getBooleanExtra("bDataAnswer_checkBoxHeader", false));

        // Delivers the editor's result to main as Android would, so main can update the list row.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        ListView items = InspectionActivity.lv_QuestionItems;
        assertTrue(((CheckBox) items.getAdapter().getView(0, null, items).findViewById(R.id.cb_mlv)).isChecked());
    }

    @Test
    public void aPhotoOrAnImportedPictureBecomesTheBackground() throws Exception {
        openItem();
        editor.findViewById(R.id.b_reid_camera).performClick();
        // The camera is answered with a 1600 by 1200 green picture built by CameraGalleryTest.
        CameraGalleryTest.answerCamera(editor, shadowOf(editor).getNextStartedActivityForResult().intent,
                CameraGalleryTest.picture(1600, 1200, Color.GREEN));
        // Storing the picture shows a ProgressDialog, so the test waits until it is gone.
        waitForSave();
        // The photo now fills the background at (50, 50).
        assertTrue(near(screen().getPixel(50, 50), 0, 255, 0));

        // Tools entry 0, import, starts the gallery, which is answered with a 300 by 600 yellow
        // picture.
        tool(0, -1);
        CameraGalleryTest.answerGallery(editor, shadowOf(editor).getNextStartedActivityForResult().intent,
                CameraGalleryTest.picture(300, 600, Color.YELLOW));
        waitForSave();

        assertTrue(near(screen().getPixel(50, 50), 255, 255, 0));
        // Still one photo row: the imported picture replaces the camera one instead of adding a
        // second.
        assertEquals("1", TestSupport.value(TestSupport.database(), "SELECT COUNT(*) FROM ReportPhoto WHERE ReportID = 1 AND ItemID = 9"));
        Bitmap stored = storedDrawing();
        // The stored drawing keeps the drawing view's height, not the 600 pixels of the imported
        // picture.
        assertEquals(drawing.getHeight(), stored.getHeight());
    }

    @Test
    public void anItemWithoutStoredAnswerIsSavedToo() {
        SQLiteDatabase db = TestSupport.database();
        // A NULL answer must not stop the save.
        db.execSQL("UPDATE ReportItem SET FieldAnswer = NULL WHERE ReportID = 1 AND ItemID = 9");
        openItem();
        drag(20, 60, 300, 60);

        editor.findViewById(R.id.b_reid_save).performClick();

        assertEquals("Drawing", TestSupport.value(TestSupport.database(), "SELECT FieldAnswer FROM ReportItem WHERE ReportID = 1 AND ItemID = 9"));
        // With no tool chosen the stroke is black, so black is the default colour.
        assertTrue(near(storedDrawing().getPixel(100, 60), 0, 0, 0));
    }

    @Test
    public void deleteRemovesTheItem() {
        openItem();
        drag(20, 60, 300, 60);
        editor.findViewById(R.id.b_reid_save).performClick();
        // Reopens the same row, which now has a stored drawing to delete.
        openItem();

        editor.findViewById(R.id.b_reid_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted before the results are checked.
        ShadowLooper.idleMainLooper();

        assertTrue(editor.isFinishing());
        assertEquals("Delete", shadowOf(editor).getResultIntent().getStringExtra("Operation"));
        // The photo count covers every report, while the answer and header counts cover report 1
        // only; all three must be 0.
        assertEquals("0|0|0", TestSupport.value(TestSupport.database(), "SELECT (SELECT COUNT(*) FROM ReportPhoto WHERE ItemID = 9) || '|' || (SELECT COUNT(*) FROM ReportItem"
                + " WHERE ReportID = 1 AND ItemID = 9) || '|' || (SELECT COUNT(*) FROM ReportItemHeader WHERE ReportID = 1 AND ItemID = 9)"));
    }

    @Test
    public void aDocumentPhotoOpensReadOnly() {
        SQLiteDatabase db = TestSupport.database();
        // FieldType 39 turns the same item into a document photo.
        db.execSQL("UPDATE ReportItem SET FieldType = 39 WHERE ReportID = 1 AND ItemID = 9");
        ContentValues v = new ContentValues();
        v.put("ReportID", 1);
        v.put("ItemID", 9);
        v.put("PhotoCaption", "Permit");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        CameraGalleryTest.picture(160, 240, Color.GRAY).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        v.put("ItemPhoto", jpeg.toByteArray());
        // The stored photo is a 160 by 240 grey JPEG with the caption Permit.
        db.insert("ReportPhoto", null, v);

        openItem();

        // Main marks the start as a document photo through this extra.
        assertTrue(request.getBooleanExtra("isDocPhoto", false));
        // A document photo has no Save or Delete button.
        assertNull(editor.findViewById(R.id.b_reid_save));
        assertNull(editor.findViewById(R.id.b_reid_delete));
        // Here ll_reid_draw is an ImageView, which is why openItem left drawing null.
        ImageView photo = editor.findViewById(R.id.ll_reid_draw);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The photo is scaled to the display's width, whatever its own 160-pixel width.
        assertEquals(editor.getWindowManager().getDefaultDisplay().getWidth(), shown.getWidth());
        editor.findViewById(R.id.b_reid_home).performClick();
        assertEquals("Home", shadowOf(editor).getResultIntent().getStringExtra("Operation"));
        // After Home the item's answer reads as an empty string.
        assertEquals("", TestSupport.value(TestSupport.database(), "SELECT FieldAnswer FROM ReportItem WHERE ReportID = 1 AND ItemID = 9"));
    }
}
