/*
 * Robolectric tests for the photos of a report item, run with native graphics so that bitmaps have
 * real pixels that can be scaled, stamped and inspected. openGallery opens a new report through
 * TemplateFixture, taps the first item to start ReportEditItem for a result, then taps Photos to
 * start CameraGallery for a result, building each activity from the intent actually started.
 * addPhoto taps Add Photo and picks a source; answerCamera and answerGallery then play the outside
 * app by writing a JPEG and delivering the result to the activity. Saved photos are read back from
 * the ReportPhoto table and decoded from their blobs. Tests change InspectionActivity's static
 * location and storage settings after openGallery and before adding a photo.
 */
package com.obleria.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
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
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

/** The photos of an item: item editor, Photos, camera or gallery (answered as those apps would), captions, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraGalleryTest {

    private Application app;
    private ReportEditItem editor;
    /**
     * The intent ReportEditItem started for CameraGallery; the last test hands it back to the
     * editor together with the gallery's result.
     */
    private Intent galleryRequest;
    private CameraGallery gallery;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Camera, storage and fine location are granted and GPS is reported as present, so photo
        // taking can go ahead and read a location.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
    }

    /** New report, first item ("Site name") opened in the item editor, its Photos button tapped. */
    private void openGallery() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        ListView items = InspectionActivity.lv_QuestionItems;
        items.getAdapter().getView(0, null, items).performClick();
        // The item editor is started for a result, so its intent is taken from the
        // started-for-result queue and the editor is built from it.
        editor = Robolectric.buildActivity(ReportEditItem.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        editor.findViewById(R.id.b_rei_Photos).performClick();
        galleryRequest = shadowOf(editor).getNextStartedActivityForResult().intent;
        gallery = Robolectric.buildActivity(CameraGallery.class, galleryRequest).setup().get();
    }

    private void gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // A 5 m accuracy and the current time; simulateLocation hands the fix to the shadow
        // LocationManager so the gallery can read it as the device's location.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Add Photo, then source 0 (camera) or 1 (gallery); returns the intent the app started. */
    private Intent addPhoto(int source) {
        gallery.findViewById(R.id.buttonTakePhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        return shadowOf(gallery).getNextStartedActivityForResult().intent;
    }

    /** The camera app: writes its picture to the output the intent names and returns OK. */
    static void answerCamera(Activity activity, Intent camera, Bitmap picture) throws Exception {
        // The app names a content Uri in EXTRA_OUTPUT; writing through the content resolver puts
        // the picture in the file behind it, and the result carries no data, as a camera given an
        // output returns.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** The gallery app: returns the picked picture's address. */
    static void answerGallery(Activity activity, Intent pick, Bitmap picture) throws Exception {
        File file = new File(activity.getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A gallery returns the chosen picture in the result's data, here a file Uri to a JPEG in
        // the cache folder.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static Bitmap picture(int width, int height, int color) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private void waitForPhotos(int count) {
        TestSupport.waitFor(() -> gallery.lst_PhotoID.size() == count);
    }

    /** Whether the yellow stamp (bright on the blue test picture) shows in that area. */
    private static boolean stampIn(Bitmap b, int x0, int y0, int x1, int y1) {
        // Scans columns x0 to x1 and rows y0 to y1, upper bounds excluded, which must lie inside
        // the bitmap; pure blue has red and green at 0, so any pixel above 150 in both can only
        // come from the yellow stamp.
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                int p = b.getPixel(x, y);
                if (Color.red(p) > 150 && Color.green(p) > 150) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Cursor photos() {
        return TestSupport.database().rawQuery("SELECT ItemPhoto, PhotoCaption, Latitude, Longitude, Easting, Northing, ReportID, ItemID"
                + " FROM ReportPhoto ORDER BY ReportPhotoID", null);
    }

    private static String captions(SQLiteDatabase db) {
        // Joins the captions of report 1, item 1 with '|'; group_concat yields null when there are
        // no rows.
        Cursor c = db.rawQuery("SELECT group_concat(PhotoCaption, '|') FROM ReportPhoto WHERE ReportID = 1 AND ItemID = 1", null);
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    private String screen() {
        return TestSupport.texts(gallery.getWindow().getDecorView());
    }

    @Test
    public void cameraPhotoIsScaledStampedAndStoredWithItsLocation() throws Exception {
        openGallery();
        assertTrue(screen().contains("There are no photos in \"Site name\""));
        gpsFix(51.5, -0.12);

        // A 1600 × 1200 picture must be stored at 400 × 300, a quarter of each side; the other
        // tests show the same rule, 1200 × 1600 to 300 wide and 900 × 1200 to 300 × 400, so the
        // long side becomes 400 and the short side 300.
        answerCamera(gallery, addPhoto(0), picture(1600, 1200, Color.BLUE));
        waitForPhotos(1);

        assertTrue(screen().contains("Photo  1 of 1\n"));
        Cursor c = photos();
        assertTrue(c.moveToFirst());
        // Columns 1 to 7: the caption defaults to the item's name, latitude and longitude are the
        // fix, easting and northing are null in this unit, and the photo belongs to report 1, item
        // 1.
        assertEquals("Site name|51.5|-0.12|null|null|1|1", c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|"
                + c.getString(4) + "|" + c.getString(5) + "|" + c.getString(6) + "|" + c.getString(7));
        Bitmap stored = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
        assertEquals(400, stored.getWidth());
        assertEquals(300, stored.getHeight());
        // The location stamp must show near the bottom-left corner and the date stamp near the
        // bottom-right.
        assertTrue("location stamp", stampIn(stored, 10, 260, 100, 300));
        assertTrue("date stamp", stampIn(stored, 285, 270, 400, 300));
        // The camera's temporary file must be gone once the photo is stored.
        assertFalse(new File(app.getFilesDir(), "tmp.jpg").exists());
    }

    @Test
    public void osGridLocationAndACopyInThePicturesFolderThenAnImportWithoutIt() throws Exception {
        openGallery();
        // With OSGB36 the fix is stored as easting and northing, about 530478 and 179625 for 51.5,
        // -0.12, and latitude stays null.
        InspectionActivity.LOC_UNIT = "OSGB36";
        InspectionActivity.STORE_IN_LOCAL = true;
        gpsFix(51.5, -0.12);

        answerCamera(gallery, addPhoto(0), picture(1200, 1600, Color.BLUE));
        waitForPhotos(1);

        Cursor c = photos();
        assertTrue(c.moveToFirst());
        assertNull(c.getString(2));
        assertEquals(530478, Math.round(c.getDouble(4)));
        assertEquals(179625, Math.round(c.getDouble(5)));
        Bitmap stored = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
        assertEquals(300, stored.getWidth());
        // With STORE_IN_LOCAL a copy goes to DCIM/Inspection/Site Details/<report name>, named by
        // the item, a 1 and a number.
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Inspection/Site Details/Unit 4");
        String[] copies = folder.list();
        assertEquals(1, copies.length);
        assertTrue(copies[0].matches("Site name_1_\\d+\\.jpg"));

        answerGallery(gallery, addPhoto(1), picture(800, 600, Color.BLUE));
        waitForPhotos(2);
        c = photos();
        assertTrue(c.moveToPosition(1));
        // A photo imported from the gallery gets no easting even in this unit and with a fix
        // present.
        assertNull(c.getString(4));
    }

    @Test
    public void withoutAFixTheUserIsAskedAndThePhotoHasNoLocation() throws Exception {
        openGallery();
        gallery.findViewById(R.id.buttonTakePhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // No fix was simulated, so choosing the camera shows an alert; its positive button, "Take
        // Photo", goes on without a location, and both coordinate columns stay null.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Take Photo", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        answerCamera(gallery, shadowOf(gallery).getNextStartedActivityForResult().intent, picture(800, 600, Color.BLUE));
        waitForPhotos(1);

        Cursor c = photos();
        assertTrue(c.moveToFirst());
        assertNull(c.getString(2));
        assertNull(c.getString(4));
    }

    @Test
    public void whenThePicturesFolderCannotBeMadeTheCameraWritesToStorageRoot() throws Exception {
        openGallery();
        InspectionActivity.USE_GPS = false;
        InspectionActivity.STORE_IN_LOCAL = true;
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        // A plain file named Inspection stops the app making the pictures folder, so the camera
        // output must point at the provider's photos_external path instead.
        assertTrue(new File(dcim, "Inspection").createNewFile());

        Intent camera = addPhoto(0);

        String output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString();
        assertTrue(output, output.startsWith("content://com.obleria.provider/photos_external/"));
        answerCamera(gallery, camera, picture(800, 600, Color.BLUE));
        waitForPhotos(1);
    }

    @Test
    public void importFromTheGallery() throws Exception {
        openGallery();
        InspectionActivity.USE_GPS = false;

        Intent pick = addPhoto(1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick intent must grant both read and write access to the returned Uri and carry no
        // other flags.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, pick.getFlags());
        answerGallery(gallery, pick, picture(900, 1200, Color.GREEN));
        waitForPhotos(1);

        Cursor c = photos();
        assertTrue(c.moveToFirst());
        assertEquals("Site name", c.getString(1));
        Bitmap stored = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
        assertEquals(300, stored.getWidth());
        assertEquals(400, stored.getHeight());
        // The import's temporary copy must be deleted after storing.
        assertFalse(new File(app.getFilesDir(), "com.obleria.tmp.jpg").exists());

        // An address whose data is no picture and which the media store has no row for.
        Uri unknown = Uri.parse("content://media/external/images/media/7");
        // Three bytes that decode to no picture, and a cursor with the DATA column but no rows, so
        // neither reading the stream nor looking up a file path finds a picture.
        shadowOf(gallery.getContentResolver()).registerInputStream(unknown, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        RoboCursor noRow = new RoboCursor() {
            @Override
            public void registerContentObserver(ContentObserver observer) {
            }
        };
        noRow.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        shadowOf(gallery.getContentResolver()).setCursor(unknown, noRow);
        shadowOf(gallery).receiveResult(addPhoto(1), Activity.RESULT_OK, new Intent().setData(unknown));
        // The failed import must show the file-not-found message and leave the single stored photo
        // as the only one.
        assertEquals(gallery.getString(R.string.error_storage_file_not_found), TestSupport.waitForAlertMessage());
        assertEquals(1, gallery.lst_PhotoID.size());
    }

    @Test
    public void browseRenameDeleteAndCloseRefreshesTheItemEditor() throws Exception {
        InspectionActivity main = TemplateFixture.openNewReport("Unit 4");
        SQLiteDatabase db = TestSupport.database();
        // Two 40 × 30 photos are inserted straight into ReportPhoto for report 1, item 1 before
        // the item editor opens, so the editor and the gallery start from them.
        for (String caption : new String[]{"Front door", "Back door"}) {
            ContentValues v = new ContentValues();
            v.put("ReportID", 1);
            v.put("ItemID", 1);
            v.put("PhotoCaption", caption);
            java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
            picture(40, 30, Color.GRAY).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            v.put("ItemPhoto", jpeg.toByteArray());
            db.insert("ReportPhoto", null, v);
        }
        ListView items = InspectionActivity.lv_QuestionItems;
        items.getAdapter().getView(0, null, items).performClick();
        editor = Robolectric.buildActivity(ReportEditItem.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        Button photosButton = editor.findViewById(R.id.b_rei_Photos);
        // The Photos button shows the number of stored photos for the item.
        assertEquals("Photos (2)", photosButton.getText().toString());
        photosButton.performClick();
        galleryRequest = shadowOf(editor).getNextStartedActivityForResult().intent;
        gallery = Robolectric.buildActivity(CameraGallery.class, galleryRequest).setup().get();
        assertTrue(screen(), screen().contains("Photo  1 of 2\nFront door\n"));

        Gallery strip = gallery.findViewById(R.id.Gallery01);
        // Tapping the strip's second item must switch the shown caption and the position text to
        // photo 2.
        strip.performItemClick(strip.getAdapter().getView(1, null, strip), 1, 1);
        assertTrue(screen().contains("Photo 2 of 2\nBack door\n"));

        gallery.findViewById(R.id.btn_changeName).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.et_LayoutName);
        assertEquals("Back door", name.getText().toString());
        name.setText("Rear door");
        // Saving the rename must update the caption in the database; the first photo's caption
        // stays.
        rename.findViewById(R.id.btn_SaveLayoutName).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Front door|Rear door", captions(db));

        gallery.findViewById(R.id.buttonDeletePhoto).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The delete confirmation must name the photo's caption in quotes at the end of its
        // message.
        assertTrue(String.valueOf(shadowOf(confirm).getMessage()).endsWith("\"Rear door\""));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Front door", captions(db));
        assertTrue(screen().contains("Photo  1 of 1\nFront door\n"));

        gallery.findViewById(R.id.buttonPhotoClose).performClick();
        assertTrue(gallery.isFinishing());
        // The gallery's result code and intent are passed to the editor as a finished activity
        // would return them; the Photos button must then count the one remaining photo.
        shadowOf(editor).receiveResult(galleryRequest, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals("Photos (1)", photosButton.getText().toString());
        db.close();
    }
}
