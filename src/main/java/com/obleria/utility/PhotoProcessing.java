/*
 * Lets a user take or pick a photo for one inspection item, stamps it with a date and an optional
 * location, scales it, and stores it as a JPEG blob in the ReportPhoto table of a local SQLite
 * database. buttonCamera_takePhoto checks the edit mode and location fix, then startCameraActivity
 * finds or creates an output file, records its path in _path and launches the camera with
 * RETURN_CAMERA. onActivityResult takes the launched activity's request and result codes plus an
 * orientation flag; for a gallery pick it first copies the image into a private temp file and
 * points _path there. Both routes then execute the SavePhotoTask held in the AsyncTask field,
 * which reads the shared _path, Loc, ItemID, ReportID and sheight. finalise closes the cursor that
 * a gallery lookup can leave open.
 */
package com.obleria.utility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obleria.R;
import com.obleria.code.InspectionAPP;
import com.obleria.code.InspectionActivity;
import com.obleria.dia.ErrorDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.OSRef;

public class PhotoProcessing {

    /**
     * Log tag shared by the debug messages of SavePhotoTask.
     */
    String TAG = "my_debug";

    Activity ParentActivity;
    String EditMode;
    int ReportID;
    int ItemID;
    String ItemName;
    Button btn_Photo;
    LinearLayout ld;                //its measured height is used to scale photos that are not taken in landscape mode
    /**
     * Location stamped on the next saved photo; only buttonCamera_takePhoto sets it, and
     * SavePhotoTask sets it back to null once it has stored it under a known LOC_UNIT.
     */
    Location Loc = null;
    /**
     * Request code sent with the camera intent; onActivityResult starts the save task when a
     * RESULT_OK result carries it.
     */
    static final int RETURN_CAMERA = 789;
    /**
     * Request code that routes a result into the gallery branch of onActivityResult, which reads
     * the picked image from the result intent.
     */
    static final int RETURN_USER_GALLERY = 2;
    /**
     * Holds the media-store cursor from a gallery lookup as a field so that finalise can close it
     * later.
     */
    Cursor cursor;
    /**
     * Task run after a successful capture or pick; when null the result is ignored. An AsyncTask
     * instance can execute only once, so a new SavePhotoTask has to be assigned before each
     * result.
     */
    public SavePhotoTask AsyncTask;
    /**
     * Measured layout size captured in the constructor; sheight is the target length of the long
     * side for photos saved when orientationLandscape is false.
     */
    int swidth;
    int sheight;
    /**
     * Path of the image SavePhotoTask decodes; startCameraActivity, createImageFile and the
     * gallery branch of onActivityResult each overwrite it before the task runs.
     */
    public String _path;

    /**
     * Only stores the item context and measures the layout; nothing is launched until a method
     * below is called.
     */
    public PhotoProcessing(Activity prnt, String editMode, int reportID, int itemID, String itemName, LinearLayout layout, Button buttonCamera) {

        ParentActivity = prnt;
        EditMode = editMode;
        ReportID = reportID;
        ItemID = itemID;
        ItemName = itemName;
        ld = layout;
        // getMeasuredWidth and getMeasuredHeight return 0 until the layout has been through a
        // measure pass, so building this object earlier leaves swidth and sheight at 0.
        if (ld!=null) swidth = ld.getMeasuredWidth();
        if (ld!=null) sheight = ld.getMeasuredHeight();
        btn_Photo = buttonCamera;

    }


    /**
     * Entry point for the photo button. In "View" mode only a read-only toast appears. Otherwise,
     * with GPS on, it refreshes the fix and copies the application's location into Loc; with a fix
     * the camera starts at once, without one the user is asked to continue or cancel. With GPS off
     * the camera starts straight away.
     */
    public void buttonCamera_takePhoto() {
        // EditMode must not be null here, or equals throws a NullPointerException.
        if(EditMode.equals("View"))
        {
            // Oops you are in view editMode !
            Toast.makeText(ParentActivity.getApplicationContext(),ParentActivity.getApplicationContext().getResources().getString(R.string.error_report_read_only), Toast.LENGTH_LONG).show();
        }
        else
        {
            if (InspectionActivity.USE_GPS) {
                if(InspectionActivity.gps_signalReciver != null) {
                    InspectionActivity.gps_signalReciver.updateLocation();
                    // Loc is only reassigned inside this block, so when there is no receiver any
                    // value left over from an earlier call stays in place.
                    Loc = ((InspectionAPP) ParentActivity.getApplication()).getGestLocation();
                    if (Loc != null) {
                        // Replaces the accuracy reported by the fix with the configured
                        // GPS_ACCURACY value.
                        Loc.setAccuracy(InspectionActivity.GPS_ACCURACY);
                    }
                }
            }
            if (Loc != null) {

                startCameraActivity();

            } else {
                if (InspectionActivity.USE_GPS) {
                    //Prompt user to either go back and try to get location fix or continue anyway
                    AlertDialog.Builder builder = new AlertDialog.Builder(ParentActivity);
                    builder.setTitle(ParentActivity.getApplicationContext().getResources().getString(R.string.words_location_none));
                    // setCancelable(false) means the back key cannot dismiss the prompt; the user
                    // has to press one of the two buttons.
                    builder.setMessage(ParentActivity.getApplicationContext().getResources().getString(R.string.dialog_message_gps_none))
                            .setCancelable(false)
                            .setPositiveButton(ParentActivity.getApplicationContext().getResources().getString(R.string.photo_take), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startCameraActivity();
                                }
                            })
                            .setNegativeButton(ParentActivity.getApplicationContext().getResources().getString(R.string.words_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    // show() has to come before the getButton calls below, because the dialog's
                    // buttons only exist once it has been shown.
                    dialog.show();
                    //in the below lines of code I insert images on the buttons of the dialog. This is achieved by inserting the icons (which are included in the drawables folder along with the app) into the buttons of the dialog
                    //One line for the positive button and another for the negative button. The parameters represent (left_drawable, top_drawable, right_drawable, bottom_drawable)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setCompoundDrawablesWithIntrinsicBounds(ParentActivity.getResources().getDrawable(R.drawable.continue_triangle), null, null, null);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setCompoundDrawablesWithIntrinsicBounds(ParentActivity.getResources().getDrawable(R.drawable.red_cross), null, null, null);
                } else {
                    startCameraActivity();
                }
            }
        }
    }


    /**
     * Launches the camera app with an output file. Without both CAMERA and WRITE_EXTERNAL_STORAGE
     * it only requests them and returns, so the user has to press again after granting. Otherwise
     * it locks orientation, picks an output file through a chain of fallback locations, sets _path
     * and starts the capture for RETURN_CAMERA.
     */
    protected void startCameraActivity() {

        boolean permissionGranted = (ContextCompat.checkSelfPermission(ParentActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(ParentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (permissionGranted) {
            // Pins the requested orientation to the value read from the current configuration;
            // SavePhotoTask later sets full-sensor orientation again in landscape mode.
            ParentActivity.setRequestedOrientation(ParentActivity.getResources().getConfiguration().orientation);

            // With STORE_IN_LOCAL the name is the current time in whole seconds, so two shots in
            // the same second share one file; otherwise it is always tmp.jpg and each capture
            // reuses it.
            String _fname = (InspectionActivity.STORE_IN_LOCAL ? String.valueOf(System.currentTimeMillis() / 1000) : "tmp") + ".jpg";
            // Public DCIM/Inspection folder on external storage when STORE_IN_LOCAL is set,
            // otherwise the app's private files directory.
            File _path_dir = InspectionActivity.STORE_IN_LOCAL ? new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/Inspection") : ParentActivity.getFilesDir();
            if (!_path_dir.exists())
                _path_dir.mkdirs();
            Exception e1 = null;
            Exception e2 = null;
            // True once any createNewFile call below returns without an exception; it decides
            // later whether the camera receives a FileProvider content URI or a plain file URI.
            Boolean photoCreated = false;

            File photo = null;
            if (_path_dir.exists()) {
                photo = new File(_path_dir, _fname);
                try {
                    // createNewFile returns false instead of throwing when the file already
                    // exists, so an existing file still counts as created and is reused.
                    photo.createNewFile();
                    photoCreated = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    e1 = e;
                    photoCreated = false;
                }
            }

            // First fallback: the root of external storage, tried with the same file name.
            if (!photoCreated) {
                _path_dir = Environment.getExternalStorageDirectory();
                // photo is set to the directory first so the error message below still has a path
                // to show when the directory does not exist.
                photo = _path_dir;
                if (_path_dir.exists()) {
                    photo = new File(_path_dir, _fname);
                    try {
                        photo.createNewFile();
                        photoCreated = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        e2 = e;
                        photoCreated = false;
                    }
                }

                if (!photoCreated && Build.VERSION.SDK_INT >= 24) //From API 24 a plain file URI can no longer be handed to the camera app
                {
                    // Shows both exception messages, the first from the chosen folder and the
                    // second from the storage root, then gives up without launching the camera.
                    new ErrorDialog(ParentActivity,
                            "Camera - Photo Output Location Processing:"
                                    + "\nNew temporary photo file could not be created."
                                    + "\n_path = " + photo.getAbsolutePath()
                                    + "\nSpecific Inner Issue:" + (e1 != null? e1.getLocalizedMessage() : "")
                                    + "\nSpecific Outer Issue:" + (e2 != null? e2.getLocalizedMessage() : ""));
                    return;
                } else if (!photoCreated) {
                    // Fixed mount points tried in order; the loop stops at the first one that
                    // exists, and if none does, _path_dir ends as the last candidate.
                    String[] seekLocationsArray = {"/storage/emmc/"
                            ,"/storage/emulated/0/"
                    };
                    for (byte i = 0; i < seekLocationsArray.length; i++) {
                        _path_dir = new File(seekLocationsArray[i]);
                        if (_path_dir.exists()) {
                            break;
                        }
                    }
                    photo = _path_dir;
                    if (_path_dir.exists()) {

                        // photoCreated stays false even when this succeeds, so the launch step
                        // below hands the camera a plain file URI, which this pre-API-24 branch
                        // allows.
                        photo = new File(_path_dir, _fname);
                        try {
                            photo.createNewFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            new ErrorDialog(ParentActivity,
                                    "Camera - Photo Output Location Processing - Manual Photo:"
                                            + "\nNew temporary photo file could not be created."
                                            + "\n_path = " + photo.getAbsolutePath()
                                            + "\nSpecific Issue:" + e.getLocalizedMessage());
                            return;
                        }
                    } else {

                        try {
                            // Last attempt: put the photo in the folder of the newest image in the Android Media Store
                            Uri mediaImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            String[] IMAGE_PROJECTION = {MediaStore.Images.Media.DATA};

                            Cursor cur = null;
                            // managedQuery before API 11, CursorLoader from API 11;
                            // loadInBackground runs the query synchronously on the calling thread.
                            if (Build.VERSION.SDK_INT < 11) {
                                cur = ParentActivity.managedQuery
                                        (mediaImageUri,IMAGE_PROJECTION, null, null, null);
                            } else if (Build.VERSION.SDK_INT >= 11) {
                                cur = new CursorLoader
                                        (ParentActivity, mediaImageUri, IMAGE_PROJECTION, null,
                                            null, null).loadInBackground();
                            }

                            // The folder of the image path at the cursor's last row is reused with
                            // the new name: "/a/b/c.jpg" with _fname "tmp.jpg" becomes
                            // "/a/b/tmp.jpg". With no rows, photo stays as the missing directory.
                            if (cur != null && cur.moveToLast()) {
                                String path = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                                path = path.substring(0, path.lastIndexOf("/") + 1) + _fname;
                                photo = new File(path);
                                try {
                                    photo.createNewFile();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    new ErrorDialog(ParentActivity,
                                            "Camera - Store Photos - Photo Output Location Processing - Manual Photo Retrieved:"
                                                    + "\nNew temporary photo file could not be created."
                                                    + "\n_path = " + photo.getAbsolutePath()
                                                    + "\nSpecific Issue:" + e.getLocalizedMessage());
                                    return;
                                }
                            }
                        } catch (CursorIndexOutOfBoundsException ex2) {
                            ex2.printStackTrace();
                            // Only a cursor index failure reaches here; it is reported as absent
                            // external storage and the camera is not launched.
                            new ErrorDialog(ParentActivity,
                                    "Camera - Photo Output Location Processing:"
                                            + "\nExternal storage does not exist. Please insert a memory card to use the camera."
                                            + "\n Specific Issue:" + ex2.getLocalizedMessage());
                            return;
                        }
                    }
                }
            }

            // With photoCreated a FileProvider content URI is built; without it a plain file URI
            // is used only below API 24. If neither applies, _imgUri stays null and no camera
            // activity starts.
            if (photo != null) {
                final Intent startCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri _imgUri = null;
                if (photoCreated) {
                    _path = photo.getAbsolutePath();

                    // The authority follows the build flags, with isA taking precedence over isWA;
                    // getUriForFile throws IllegalArgumentException when no provider with that
                    // authority is declared or its paths do not cover the file's folder.
                    String PROVIDER = InspectionActivity.isWA ? "com.obleria.wa.provider" : "com.obleria.provider";
                    if (InspectionActivity.isA) {
                        PROVIDER = "com.obleria.a.provider";
                    }
                    _imgUri = FileProvider.getUriForFile(ParentActivity, PROVIDER, photo);

                    // let every camera app that can handle the intent read and write the photo file
                    List<ResolveInfo> resInfoList = ParentActivity.getPackageManager().queryIntentActivities(startCamera, PackageManager.MATCH_DEFAULT_ONLY);
                    // The content URI is private to this app, so each activity that can handle the
                    // capture intent is granted read and write access; without this the camera app
                    // could not write the photo.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        ParentActivity.grantUriPermission(packageName, _imgUri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                } else if (Build.VERSION.SDK_INT < 24) {
                    _path = photo.getAbsolutePath();
                    _imgUri = Uri.fromFile(photo);
                }
                if (_imgUri != null) {
                    startCamera.putExtra(MediaStore.EXTRA_OUTPUT, _imgUri);

                    // The captured image ends up in the file at _path, and the result comes back
                    // with RETURN_CAMERA for onActivityResult to handle.
                    ParentActivity.startActivityForResult(startCamera, RETURN_CAMERA);
                }
            }
        } else {
            // Asks for both permissions; the request code is what a permission-result handler
            // matches on, and nothing here starts the camera again after a grant.
            ActivityCompat.requestPermissions
                    (
                            ParentActivity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                            666 // The request code used in onRequestPermissionsResult(int, String[], int[])
                    );
        }
    }


    /**
     * Launches the camera only when some activity resolves the capture intent. createImageFile
     * supplies the output file and sets _path; if it throws, the error is only printed and the
     * intent is still launched, but without EXTRA_OUTPUT.
     */
    public void dispatchTakePictureIntent(String photoFileName) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(ParentActivity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(photoFileName);
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri imgUri = Uri.fromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,imgUri);
            }

            ParentActivity.startActivityForResult(takePictureIntent, RETURN_CAMERA);
        }
    }

    /**
     * Like dispatchTakePictureIntent, but it launches only when a file was created, and from API
     * 24 it passes a FileProvider URI whose authority is the package name plus ".provider";
     * earlier versions get a plain file URI.
     */
    private void dispatchTakePictureNIntent(String fileName) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(ParentActivity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(fileName);
            } catch (IOException ex) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                Uri photoURI = null;
                // SDK_INT above 23 is the same test as SDK_INT of 24 or more.
                if (Build.VERSION.SDK_INT > 23) { //From Android 7 (API 24)
                    photoURI = FileProvider.getUriForFile(ParentActivity.getApplicationContext(),
                            ParentActivity.getApplicationContext().getPackageName() + ".provider", photoFile);

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                } else {
                    Uri imgUri = Uri.fromFile(photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,imgUri);
                }
                ParentActivity.startActivityForResult(takePictureIntent, RETURN_CAMERA);
            }
        }
    }


    /**
     * Picks the same folder as startCameraActivity but does not create it, so createTempFile
     * throws IOException when it is missing. The name gets "1" appended and createTempFile then
     * inserts random digits before ".jpg", so "item" becomes "item1<digits>.jpg".
     */
    private File createImageFile(String photoFileName) throws IOException {
        // Create an image file name
        File storageDir = InspectionActivity.STORE_IN_LOCAL ? new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/" + "Inspection") : ParentActivity.getFilesDir();
        // createTempFile rejects prefixes shorter than three characters with
        // IllegalArgumentException, so an empty name ("1") or a one-letter name ("a1") fails,
        // while "ab" becomes "ab1" and is accepted.
        photoFileName = photoFileName + "1";
        File photoFile = File.createTempFile(photoFileName, ".jpg", storageDir);
        //store the path in the class variable
        _path = photoFile.getAbsolutePath();
        return photoFile;
    }

    /**
     * Acts only on RESULT_OK. A camera result just runs the save task on _path. A gallery pick is
     * decoded and re-encoded as JPEG into the private file com.obleria.tmp.jpg; if that fails, the
     * picked file's path is looked up and its bytes copied raw. _path then points at the private
     * file and the task runs with the orientation flag passed through.
     */
    public void onActivityResult (boolean orientationLandscape, int requestCode, int resultCode, Intent data){
        if (InspectionActivity.IS_DEV)
            Log.i("MakeMachine", "resultCode: " + resultCode);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RETURN_CAMERA:
                    if (AsyncTask != null) {
                        // With no task assigned, the captured image stays at _path and nothing is
                        // saved to the database.
                        AsyncTask.execute(orientationLandscape);

                    }
                    break;
                case RETURN_USER_GALLERY: {

                    Bitmap bmp = null;

                    // data must not be null for a gallery result, or getData throws a
                    // NullPointerException.
                    Uri imgUri = data.getData();
                    boolean error = true;

                    if (imgUri != null) {
                        //try to convert all gallery images to a byte array

                        try {
                            InputStream inputStream = ParentActivity.getContentResolver().openInputStream(data.getData());
                            if (inputStream != null) {
                                bmp = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                                // save the temp bitmap to avoid the String->Bitmap hassle
                                if (bmp != null) {
                                    // Mode 0 is MODE_PRIVATE, so the file lives in the app's files
                                    // directory and replaces the one from the previous pick.
                                    FileOutputStream fos = ParentActivity.openFileOutput("com.obleria.tmp.jpg", 0);
                                    // Re-encodes at quality 99; the pixels are released with
                                    // recycle once compressed, before the stream is closed.
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 99, fos);
                                    bmp.recycle();
                                    fos.close();
                                    // error is cleared only when both decoding and writing
                                    // finished; a stream that is not an image decodes to null and
                                    // leaves error true, sending control to the raw copy below.
                                    error = false;
                                }
                            }
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                            // The dialog is shown but error is still true, so the path lookup and
                            // raw copy below are still attempted.
                            new ErrorDialog(ParentActivity, ParentActivity.getResources().getString(R.string.error_storage_file_not_found));
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }

                        if (error) {
                            //convert Uri to the image path
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            if (android.os.Build.VERSION.SDK_INT < 11) {
                                cursor = ParentActivity.managedQuery(imgUri, filePathColumn, null, null, null);
                            } else if (android.os.Build.VERSION.SDK_INT >= 11) {
                                cursor = new CursorLoader
                                        (ParentActivity, imgUri, filePathColumn, null,
                                        null, null).loadInBackground();
                            }
                            // getColumnIndexOrThrow throws IllegalArgumentException when the
                            // provider offers no DATA column.
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            // An empty result means the picked item has no file path; the error is
                            // shown and no task runs.
                            if (!cursor.moveToFirst()) {
                                new ErrorDialog(ParentActivity, ParentActivity.getResources().getString(R.string.error_storage_file_not_found));
                                return;
                            }
                            // copy the image file to the temporary photo file
                            _path = cursor.getString(columnIndex);
                            try {
                                FileInputStream is = new FileInputStream(_path);
                                FileOutputStream fos = ParentActivity.openFileOutput("com.obleria.tmp.jpg", 0);

                                // Copies 1 KB at a time until read returns -1 at end of stream; a
                                // read of 0 bytes writes nothing.
                                byte[] buffer = new byte[1024];
                                int size = 0;
                                try {
                                    while ((size = is.read(buffer)) > -1) {
                                        fos.write(buffer, 0, size);
                                    }
                                    is.close();
                                    fos.close();
                                } catch (IOException ex) {
                                    // The copy error is shown but the method does not return, so
                                    // the task below still runs on whatever was written.
                                    new ErrorDialog(ParentActivity, ex.toString());
                                }

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                new ErrorDialog(ParentActivity, ParentActivity.getResources().getString(R.string.error_storage_file_not_found));
                                return;
                            }

                        }
                        // Both gallery routes leave the image in the private temp file, so the
                        // task reads it from this fixed path.
                        _path = ParentActivity.getFilesDir() + "/com.obleria.tmp.jpg";
                        if (AsyncTask != null) {
                            AsyncTask.execute(orientationLandscape);
                        } else if (InspectionActivity.IS_DEV) {
                            Log.e("Testing", "You need to create the AsyncTask and override its onPostExecute method");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // user canceled capture
            if (InspectionActivity.IS_DEV)
                Log.i("MakeMachine", "Camera activity canceled");
        }
    }


    /**
     * Background save of the photo at _path. The single parameter is the orientationLandscape
     * flag; the result is "ok" on success or the text of the exception that stopped it. Nothing in
     * this class dismisses progressDialog, which is public so that an overriding onPostExecute can
     * close it.
     */
    public class SavePhotoTask extends AsyncTask<Boolean,Void,String> {

        public ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            Log.d(TAG, "onPhotoTakenAsync: onPreExecute: called");

            progressDialog = new ProgressDialog(ParentActivity);
            progressDialog.setMessage(ParentActivity.getApplicationContext().getResources().getString(R.string.words_saving)+"...");
            progressDialog.show();
        }



        @SuppressLint("InlinedApi")
        @Override
        protected String doInBackground(Boolean... params) {

            String estr = null;


            Log.d(TAG, "onPhotoTakenAsync: doInBackground: called");
            // Exactly one Boolean must be passed to execute, or params[0] throws
            // ArrayIndexOutOfBoundsException; both calls in onActivityResult pass one.
            boolean orientationLandscape = (params[0]);

            // SCREEN_ORIENTATION_FULL_SENSOR exists from API 9, hence the version test and the
            // InlinedApi suppression.
            if (Build.VERSION.SDK_INT >= 9 && orientationLandscape) ParentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

            // process the image
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension, so a 4000x3000 capture decodes as
            // 2000x1500 and uses a quarter of the memory.
            options.inSampleSize = 2;
            //LOAD A PHOTO FOR PROCESSING
            Bitmap photo = BitmapFactory.decodeFile(_path,options);
            // fall back to the app's private files when the path cannot be decoded directly
            if (photo == null) {
                try {
                    // openFileInput rejects names that contain path separators, so only the last
                    // segment is passed: "/x/y/com.obleria.tmp.jpg" gives "com.obleria.tmp.jpg".
                    String last = _path.substring(_path.lastIndexOf("/") + 1);
                    // openFileInput only opens files inside the app's files directory; if the name
                    // is not found there, photo stays null.
                    FileInputStream fileStream = ParentActivity.openFileInput(last);
                    photo = BitmapFactory.decodeStream(fileStream, null, options);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
            //process the photo and retrieve the exif data
            ExifInterface ex = null;
            // EXIF is read only in landscape mode; otherwise ex stays null and the stamp below
            // uses the current time.
            if (orientationLandscape) {

                try {

                    // ExifInterface reads the file at _path itself, not the stream used by the
                    // fallback decode above.
                    ex = new ExifInterface(_path);

                    Bitmap bOutput = photo;
                    Matrix matrix = new Matrix();
                    // A null photo throws a NullPointerException here, which the generic catch
                    // below turns into the returned error text.
                    int w = photo.getWidth();
                    int h = photo.getHeight();

                    int orientation = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // Only the three pure rotations are corrected; normal, flipped and transposed
                    // values leave the bitmap as decoded. A 90-degree turn makes a 2000x1500
                    // bitmap 1500x2000.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.postRotate(90);
                            bOutput = Bitmap.createBitmap(photo, 0, 0, w, h, matrix, true);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.postRotate(180);
                            bOutput = Bitmap.createBitmap(photo, 0, 0, w, h, matrix, true);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.postRotate(270);
                            bOutput = Bitmap.createBitmap(photo, 0, 0, w, h, matrix, true);
                            break;
                    }

                    photo = bOutput;

                } catch (IOException e) {
                    e.printStackTrace();
                    estr = e.toString();
                    // Any EXIF or rotation failure ends the task early and returns the exception
                    // text in place of "ok".
                    return estr;
                }
                catch (Exception ex2) {ex2.printStackTrace();
                    estr = ex2.toString();
                    return estr;
                }
            }

            //resize the photo

            float wOld = photo.getWidth();
            float hOld = photo.getHeight();
            float scaleFactor = 1;
            if (wOld>=hOld) {
                if (!orientationLandscape) {
                    scaleFactor = (float) sheight / wOld;

                } else {
                    int photoW = InspectionActivity.COMPRESS_PHOTOS_QUALITY != 3 ? 400 : 800;
                    scaleFactor = (float) photoW / wOld;

                }
            } else {
                if (!orientationLandscape) {
                    scaleFactor = (float) sheight / hOld;
                } else {
                    int photoW = InspectionActivity.COMPRESS_PHOTOS_QUALITY != 3 ? 400 : 800;
                    scaleFactor = (float) photoW / hOld;
                }
            }
            Matrix matNew = new Matrix();
            matNew.postScale(scaleFactor, scaleFactor);
            Log.d(TAG, "doInBackground: scaleWidth: "+ scaleFactor +" scaleHeight: "+ scaleFactor);
            // A wide photo saved in non-landscape mode is also turned 90 degrees, so with sheight
            // 800 a 2000x1500 image scales by 0.4 to 800x600 and ends up 600x800.
            if (!orientationLandscape && (wOld>=hOld)) matNew.postRotate(90);
            // Scaling and rotation are applied in one createBitmap call with filtering on, over
            // the full source rectangle.
            photo = Bitmap.createBitmap(photo, 0, 0, (int)wOld, (int)hOld, matNew, true);

            //PHOTO TIME TO PARSE
            Date dt;
            String sDate = "";
            //get the photo date
            if (ex == null) {
                dt = new Date();
                sDate = DateFormat.format("dd-MMM-yyyy kk:mm", dt).toString();

            } else if (ex.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                sDate = ex.getAttribute(ExifInterface.TAG_DATETIME);
            } else {
                dt = new Date();
                sDate = DateFormat.format("dd-MMM-yyyy kk:mm", dt).toString();
            }
            // The stamp becomes day/month/year hour:minutes with no leading zeros except two-digit
            // minutes, and seconds dropped. When EXIF exists but the text came from the current
            // time, its dd-MMM-yyyy form fails to parse and is kept unchanged.
            if (ex != null) {
                //get date in a exif format 2014:09:13 15:50:04, after that transform it to the application date format
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss");
                    Date d = sdf.parse(sDate);

                    StringBuilder sb = new StringBuilder();
                    // The Date getters give the local day of month, a month counted from 0 (hence
                    // +1) and a year counted from 1900 (hence +1900).
                    sb.append(d.getDate()).append("/");
                    sb.append(d.getMonth() + 1).append("/");
                    sb.append(d.getYear() + 1900).append(" ");
                    sb.append(d.getHours()).append(":");
                    if (d.getMinutes() < 10)
                        sb.append("0").append(d.getMinutes());
                    else
                        sb.append(d.getMinutes());
                    //update text
                    sDate = sb.toString();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
//          update the photo
            try {
                Bitmap bmToScale = photo;
                // Canvas needs a mutable bitmap and createBitmap may return an immutable one, so
                // an ARGB_8888 mutable copy is drawn on instead.
                photo = bmToScale.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(photo);
                Paint paint = new Paint();

                paint.setColor(Color.YELLOW);
                paint.setStrokeWidth(20);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                canvas.drawBitmap(photo, 0, 0, paint);
                // The date sits 10 px above the bottom edge and 115 px from the right edge in
                // landscape mode, 175 px otherwise; on a 400x300 landscape photo it starts at x =
                // 285, y = 290.
                if (orientationLandscape)
                    canvas.drawText(sDate,photo.getWidth() - 115, photo.getHeight() - 10, paint);
                else {
                    canvas.drawText(sDate,photo.getWidth() - 175, photo.getHeight() - 10, paint);
                }
                paint.setStrokeWidth(15);
                //if have GPS co-ordinates, update the photo.
                if (InspectionActivity.USE_GPS){
                    // Two location lines go on the bottom left, 25 px and 10 px above the edge; a
                    // LOC_UNIT other than the two handled values draws no location.
                    if (Loc != null){
                        Loc.setAccuracy(InspectionActivity.GPS_ACCURACY);
                        if(InspectionActivity.LOC_UNIT.equals("Latitude & Longitude")){
                            // convert the GPS data to String format
                            String sLatitude = String.valueOf(Loc.getLatitude());
                            String sLongitude = String.valueOf(Loc.getLongitude());

                            //update values in the photo
                            canvas.drawText("Lat: " + sLatitude,10, photo.getHeight() - 25, paint);
                            canvas.drawText("Lon: " + sLongitude,10, photo.getHeight() - 10, paint);
                        } else if(InspectionActivity.LOC_UNIT.equals("OSGB36")){
                            // convert from lat/lng to OSGB36
                            LatLng latLng = new LatLng(Loc.getLatitude(), Loc.getLongitude());
                            // jcoord converts the latitude and longitude into an OS grid reference
                            // with an easting and a northing.
                            OSRef osgb = latLng.toOSRef();
                            if (InspectionActivity.IS_DEV) {
                                Log.i("Testing", "LongLat = " + Loc.getLatitude() + " " + Loc.getLongitude());
                            }

                            if (InspectionActivity.IS_DEV) {
                                Log.i("Testing", "OSGB = " + osgb.getNorthing() + " " + osgb.getEasting());
                            }
                            // The casts drop the fractions for the printed text; the values stored
                            // below keep them as doubles.
                            int Na = (int)osgb.getNorthing();   //northing
                            int Ea = (int)osgb.getEasting();   //easting
                            //update values in the photo
                            canvas.drawText("Easting " + Ea ,10, photo.getHeight() - 25, paint);
                            canvas.drawText("Northing " +  Na, 10, photo.getHeight() - 10 , paint);
                        }
                    }
                }

                //STORE IN OUR APPLICATION
                SQLiteDatabase myDatabase;                                                        //database object
                // Mode 0 opens the database privately; it is opened for each save and closed again
                // after the insert.
                myDatabase = ParentActivity.openOrCreateDatabase("INSPECTIONDATA.db", 0, null);   //create object that points inside the database and then open the database object
                // In non-landscape mode, earlier rows for this item and report are deleted first
                // so the new photo replaces them; in landscape mode each save adds another row.
                if (!orientationLandscape)
                myDatabase.delete("ReportPhoto","ItemID=" + ItemID + " AND ReportID=" + ReportID,null);
                //convert image to binary stream
                ByteArrayOutputStream BAO = new ByteArrayOutputStream();
                // Quality 60 when COMPRESS_PHOTOS_QUALITY is 1 and 95 for any other value.
                photo.compress(Bitmap.CompressFormat.JPEG, InspectionActivity.COMPRESS_PHOTOS_QUALITY==1 ? 60:95, BAO);
                byte[] byteArray = BAO.toByteArray();
                //create the date to be inserted
                ContentValues cv = new ContentValues();
                cv.put("ItemPhoto", byteArray);
                cv.put("ReportID",ReportID);
                cv.put("ItemID",ItemID);
                // The item name is stored as the photo caption.
                cv.put("PhotoCaption",ItemName);

                // LOC_UNIT decides whether Latitude/Longitude or Northing/Easting are stored; any
                // other value stores no location. Both branches clear Loc once it is stored.
                if (InspectionActivity.USE_GPS){
                    if (Loc != null){
                        if(InspectionActivity.LOC_UNIT.equals("Latitude & Longitude")){
                            cv.put("Latitude", Loc.getLatitude());
                            cv.put("Longitude", Loc.getLongitude());

                            //since we do not need the location any more set to null
                            Loc = null;
                        } else if(InspectionActivity.LOC_UNIT.equals("OSGB36")){
                            //convert to OSGB
                            LatLng latLng = new LatLng(Loc.getLatitude(), Loc.getLongitude());
                            OSRef osgb = latLng.toOSRef();
                            double Na = osgb.getNorthing();   //northing
                            double Ea = osgb.getEasting();   //easting
                            cv.put("Northing", Na);
                            cv.put("Easting", Ea);

                            Loc = null;
                        }
                    }
                }
                // insert signals a failed row by returning -1 rather than by throwing, so it never
                // reaches the catch below.
                myDatabase.insert("ReportPhoto",null,cv);
                myDatabase.close();

                //clean photo from memory
                photo.recycle();

            } catch (Exception e) {
                // Any failure while stamping or storing ends the task with the exception text in
                // place of "ok".
                e.printStackTrace();
                estr = e.toString();
                return estr;
            }

            // "ok" is the success value that onPostExecute receives.
            return "ok";
        }
    }

        /**
         * Closes the cursor left open by a gallery path lookup. Its spelling differs from
         * Object.finalize, so the runtime never calls it; the owner has to call it once photo
         * handling is over.
         */
        public void finalise()
        {
            if (cursor != null)
                cursor.close();

        }



}
