/*
 * Robolectric tests of ReportEditItem's save-time prompts, its media buttons and voice input,
 * using helpers shared from ReportEditItemTest. Save asks for a photo first and then for an
 * action-log entry, and once an entry exists only the photo prompt comes back. The camera test
 * plays the camera app by writing a JPEG to the URI the editor asked for before returning the
 * result. The voice test registers a recognizer activity, feeds back three scored matches and
 * checks how the chosen match and its alternatives replace one another in the text.
 */
package com.obleria.code;

import static com.obleria.code.ReportEditItemTest.alert;
import static com.obleria.code.ReportEditItemTest.answer;
import static com.obleria.code.ReportEditItemTest.backToMain;
import static com.obleria.code.ReportEditItemTest.count;
import static com.obleria.code.ReportEditItemTest.openItem;
import static com.obleria.code.ReportEditItemTest.openReport;
import static com.obleria.code.ReportEditItemTest.press;
import static com.obleria.code.ReportEditItemTest.query;
import static com.obleria.code.ReportEditItemTest.row;
import static com.obleria.code.ReportEditItemTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.obleria.R;
import com.obleria.TestSupport;
import com.obleria.dia.ActionLogDial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The photo and action-log prompts, the Action Log, Photos and Camera buttons, and voice input. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class ReportEditItemPromptsTest {

    @Test
    public void saveAsksForAPhotoThenForAnActionLog() throws Exception {
        InspectionActivity main = openReport();
        ReportEditItem editor = openItem(main, "Boiler");
        // The button is kept so the test can watch its end drawable, which appears once a log
        // entry exists.
        Button actionLog = editor.findViewById(R.id.b_rei_actionLog);

        editor.findViewById(R.id.b_rei_save).performClick();
        assertEquals("This item needs a photo. Please take one now.", TestSupport.waitForAlertMessage());
        // Declining the photo leads straight to the action-log prompt.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("This item needs an action log entry. Please add one now.", TestSupport.waitForAlertMessage());
        // Accepting opens an ActionLogDial, which the next line takes as the latest dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        ActionLogDial log = (ActionLogDial) ShadowDialog.getLatestDialog();
        log.et_ActionLog.setText("Service the boiler");
        log.findViewById(R.id.btn_al_save).performClick();
        // Index 2 of getCompoundDrawables is the right-hand drawable; the test waits for it to be
        // set.
        TestSupport.waitFor(() -> actionLog.getCompoundDrawables()[2] != null);
        assertEquals("Service the boiler", query("SELECT ActionRequired FROM ReportActionLog WHERE ReportID = ? AND ItemID = 25"));

        // With a log entry stored only the photo prompt remains, and declining it completes the
        // save.
        editor.findViewById(R.id.b_rei_save).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Save", backToMain(main, editor).getString("Operation"));
    }

    @Test
    public void cameraStoresAPhotoAndPhotosOpensTheGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InspectionActivity main = openReport();
        ReportEditItem editor = openItem(main, "Boiler");
        Button photos = editor.findViewById(R.id.b_rei_Photos);
        // An interrupted permission request answers with no results.
        editor.onRequestPermissionsResult(666, new String[0], new int[0]);

        editor.findViewById(R.id.b_rei_TakePhoto).performClick();
        // The Take Photo button first shows a dialog, and its positive button starts the camera.
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult camera = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera app writes its picture, with the orientation it was taken in, where it was asked to.
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // Writes the picture to the content URI passed in EXTRA_OUTPUT, as a camera app would.
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // ProcessPhoto._path is the file behind that URI; its EXIF orientation is set to normal.
        ExifInterface exif = new ExifInterface(editor.ProcessPhoto._path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        exif.saveAttributes();
        // null data with RESULT_OK is how a camera app answers when it has written to
        // EXTRA_OUTPUT.
        shadowOf(editor).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The button label counts stored photos, so it reading "Photos (1)" marks the end of
        // processing.
        TestSupport.waitFor(() -> photos.getText().toString().equals("Photos (1)"));
        assertEquals(1, count("SELECT COUNT(*) FROM ReportPhoto WHERE ReportID = ? AND ItemID = 25 AND ItemPhoto IS NOT NULL"));

        photos.performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(CameraGallery.class.getName(), gallery.intent.getComponent().getClassName());
        assertEquals(777, gallery.requestCode);
        // The gallery gets the item's ID, 25, so it shows only that item's photos.
        assertEquals(25, gallery.intent.getIntExtra("ItemID", 0));
    }

    @Test
    public void voiceInputAppendsTheBestMatchAndOffersTheOthers() throws Exception {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        InspectionActivity main = openReport();
        ReportEditItem editor = openItem(main, "All types");
        type(editor, "Notes", "Flue: ");

        row(editor, "Notes").findViewById(R.id.detect_voice).performClick();
        ShadowActivity.IntentForResult speech = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        Intent heard = new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("pipe corroded", "pipe corrodes", "type corroded")))
                .putExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES, new float[]{0.5f, 0.9f, 0.1f});
        shadowOf(editor).receiveResult(speech.intent, Activity.RESULT_OK, heard);
        EditText notes = row(editor, "Notes").findViewById(R.id.actv_tb_content);
        // The best match is appended after the existing text with a capital first letter and a
        // trailing space.
        assertEquals("Flue: Pipe corrodes ", notes.getText().toString());

        ViewGroup voice = row(editor, "Notes").findViewById(R.id.voice_layout);
        // The last child of the voice layout opens the list of other matches.
        voice.getChildAt(voice.getChildCount() - 1).performClick();
        // The list leaves out the match now in the text and orders the rest by score: corroded
        // (0.5) before type (0.1).
        assertArrayEquals(new CharSequence[]{"Pipe corroded", "Type corroded"}, shadowOf(alert()).getItems());
        shadowOf(alert()).clickOnItem(0);
        // A pick replaces the current match in place, and the replaced match goes back into the
        // list.
        assertEquals("Flue: Pipe corroded ", notes.getText().toString());
        voice.getChildAt(voice.getChildCount() - 1).performClick();
        // corrodes (0.9) now comes first, again by score.
        assertArrayEquals(new CharSequence[]{"Pipe corrodes", "Type corroded"}, shadowOf(alert()).getItems());
        shadowOf(alert()).clickOnItem(1);
        assertEquals("Flue: Type corroded ", notes.getText().toString());
        // Text the user changed no longer holds the current match: a pick leaves it as it is.
        notes.setText("Flue: ");
        voice.getChildAt(voice.getChildCount() - 1).performClick();
        shadowOf(alert()).clickOnItem(0);
        assertEquals("Flue: ", notes.getText().toString());
        // Once the text ends with the current match again, the list works as before.
        notes.setText("Flue: Type corroded ");
        voice.getChildAt(voice.getChildCount() - 1).performClick();
        // The current match is "Type corroded", so the other two are offered by score: corrodes
        // (0.9), then corroded (0.5).
        assertArrayEquals(new CharSequence[]{"Pipe corrodes", "Pipe corroded"}, shadowOf(alert()).getItems());
        // Closing the list without a pick leaves the text unchanged.
        alert().dismiss();

        editor.findViewById(R.id.b_rei_save).performClick();
        backToMain(main, editor);
        // Item 20 stores the text exactly as last shown, trailing space included.
        assertEquals("Flue: Type corroded ", answer(20, "Notes"));
    }
}
