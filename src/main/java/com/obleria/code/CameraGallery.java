/*
 * Shows, captions, deletes and adds the photos stored in the ReportPhoto table for one report
 * item. onCreate reads the report and item from the intent extras, wires the buttons and the
 * Gallery strip, then calls BindPhotos. BindPhotos reloads the IDs and captions, then
 * load_photo_bitmap decodes each stored image into the static lst_Bitmaps and refreshes the large
 * image and the counter. lst_PhotoID, lst_PhotoTitles and lst_Bitmaps are parallel lists indexed
 * by the same position, and photoSelected points into all three. To add a photo, a PhotoProcessing
 * call or a picker intent is started only after a CameraGalleryCaptureTask or
 * CameraGalleryPickTask is installed on ProcessPhoto; that task later reloads the gallery with the
 * new photo selected.
 */
package com.obleria.code;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obleria.R;
import com.obleria.Resources2;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.PhotoProcessing;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraGallery extends OrmLiteBaseActivity<InspectionDatabaseHelper> {

    ImageView imageView;
    Button ChangeName;
    int ItemID;
    String ItemName;
    String Category;
    int ReportID;
    String Section;
    String ReportReference;
    PhotoProcessing ProcessPhoto;
    /**
     * Static and shared with GalleryAdapter. Entry i is the image for lst_PhotoID entry i, or a
     * placeholder when that row has no image.
     */
    public static ArrayList<Bitmap> lst_Bitmaps;
    /**
     * Row IDs in the order the query returned them; this order defines the positions used by every
     * list and by the Gallery.
     */
    List<Integer> lst_PhotoID = null;
    ArrayList<String> lst_PhotoTitles = null;
    /**
     * Set by the add-photo tasks so that the next load scrolls the Gallery to photoSelected;
     * load_photo_bitmap clears it after use.
     */
    boolean showLastPhoto;
    Gallery ga;
    TextView tv_indexPhotoG, tv_PhotoTitle;
    /**
     * Position of the shown photo in the parallel lists. It may briefly point one past the end
     * until load_photo_bitmap clamps it.
     */
    int photoSelected;
    /**
     * Carries the caption from the Save button to the dismiss listener; null means there is
     * nothing to write.
     */
    String newPhotoCaption;
    final int RETURN_CAMERA = 789;
    /**
     * Request code for the picker; its result reaches onActivityResult and is passed on to
     * ProcessPhoto.
     */
    final int RETURN_USER_GALLERY = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cam_gallery);

        Bundle extras = getIntent().getExtras();
        // ReportID and ItemID together select which ReportPhoto rows this screen shows and edits.
        ReportID = extras.getInt("ReportID");
        ItemID = extras.getInt("ItemID");
        ItemName = extras.getString("ItemName");

        // The value "View" makes the screen read-only for deletion.
        final String editMode = extras.getString("EditMode");
        Category = extras.getString("CategoryName");
        ReportReference = extras.getString("ReportReference");
        Section = extras.getString("SectionName");

        lst_PhotoID = new ArrayList<>();
        lst_Bitmaps = new ArrayList<>();
        lst_PhotoTitles = new ArrayList<>();

        final LinearLayout l = findViewById(R.id.ll_gal1);
        final LinearLayout l2 = findViewById(R.id.ll_im1);

        imageView = l2.findViewById(R.id.image);
        photoSelected = 0;
        tv_indexPhotoG = l.findViewById(R.id.tv_indexPhotoGallery);
        tv_PhotoTitle = l2.findViewById(R.id.tv_PhotoTitle);

        // False so that the first load does not scroll the Gallery.
        showLastPhoto = false;

        // Change Name Button
        ChangeName = findViewById(R.id.btn_changeName);
        // Opens a caption dialog filled with the caption currently shown.
        ChangeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(CameraGallery.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.name_layout_dlg);

                final EditText text = dialog.findViewById(R.id.et_LayoutName);
                text.setText(tv_PhotoTitle.getText().toString());
                Button cancel = dialog.findViewById(R.id.btn_CancelLayoutName);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cleared so that the dismiss listener, which also runs on cancel, writes
                        // nothing.
                        newPhotoCaption = null;
                        dialog.dismiss();
                    }
                });
                Button save = dialog.findViewById(R.id.btn_SaveLayoutName);
                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Keep the new caption; it is saved when the dialog closes
                        String texty = text.getText().toString();
                        // An empty caption keeps the dialog open and shows a toast, so a stored
                        // caption is never empty text from this dialog.
                        if (texty.length() > 0) {
                            newPhotoCaption = texty;
                            dialog.dismiss();
                        } else {
                            Toast.makeText(CameraGallery.this, getResources().getString(R.string.error_layout_name_empty), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Set layout title on dialog
                TextView title = dialog.findViewById(R.id.tv_titleDialogName);
                title.setText(getResources().getString(R.string.dialog_photo_caption_new) + ":");

                // Runs for every dismissal. It writes only when Save has set newPhotoCaption, then
                // clears it so a later dismissal cannot write the caption again.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (newPhotoCaption != null) {
                            tv_PhotoTitle.setText(newPhotoCaption);
                            updatePhotoCaption(newPhotoCaption);
                            newPhotoCaption = null;
                        }
                    }
                });
                dialog.show();
            }
        });
        TextView tv = findViewById(R.id.tv_galleryTitle);
        tv.setText(getResources().getString(R.string.words_photos) + " " + ItemName);

        Button b = findViewById(R.id.buttonTakePhoto);
        // One PhotoProcessing per activity. The add-photo tasks read its _path, its AsyncTask
        // field is replaced before each capture or pick, and it is finalised in onDestroy.
        ProcessPhoto = new PhotoProcessing(this, editMode, ReportID, ItemID, ItemName, null, b);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order of these items matches the switch below: index 0 starts the camera and
                // index 1 starts the picker.
                final CharSequence[] items = {getResources().getString(R.string.words_camera), getResources().getString(R.string.gallery_user)};
                AlertDialog.Builder builder = new AlertDialog.Builder(CameraGallery.this);
                builder.setTitle(getResources().getString(R.string.words_source));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0: {
                                startCamera();
                                break;
                            }
                            case 1: {
                                startGallery();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.words_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        dialog1.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                // setCompoundDrawables draws nothing without bounds, so a fixed 28 by 28 box is
                // set. getButton returns the button only after show(), which is why this comes
                // after alert.show().
                Drawable d = getResources().getDrawable(R.drawable.red_cross);
                d.setBounds(new Rect(0, 0, 28, 28));
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setCompoundDrawables(d, null, null, null);
            }
        });

        findViewById(R.id.buttonDeletePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read-only reports refuse deletion with a toast.
                if (editMode.equals("View")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_report_read_only), Toast.LENGTH_LONG).show();
                } else {
                    // The bounds checks make the button do nothing when there are no photos, for
                    // example when the list is empty and photoSelected is 0.
                    if (photoSelected > -1) {
                        if (photoSelected < lst_PhotoID.size()) {
                            // DeletePhoto only shows a confirmation dialog. The row is removed and
                            // the gallery is reloaded in its confirm handler, so the BindPhotos
                            // call after it reloads the rows as they still are.
                            DeletePhoto(lst_PhotoID.get(photoSelected));
                            BindPhotos();
                        }
                    }
                }
            }
        });
        findViewById(R.id.buttonPhotoClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_OK with an empty intent; no data is passed back.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        ga = l.findViewById(R.id.Gallery01);
        // The adapter reads the static lst_Bitmaps, so it shows whatever the most recent load put
        // there.
        ga.setAdapter(new GalleryAdapter(this));
        ga.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The counter is 1-based; tapping position 2 of 5 thumbnails shows "3 of 5".
                photoSelected = position;
                tv_indexPhotoG.setText(getResources().getString(R.string.words_photo) + " " + (photoSelected + 1) + " of " + lst_Bitmaps.size());
                imageView.setImageBitmap(lst_Bitmaps.get(photoSelected));
                tv_PhotoTitle.setText(lst_PhotoTitles.get(photoSelected));
            }
        });
        newPhotoCaption = null;
        // First load; all views and lists must already exist, because load_photo_bitmap writes to
        // them.
        BindPhotos();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Finalises the helper and nulls it; onActivityResult checks for null, so a late result
        // after this point is ignored.
        if (ProcessPhoto != null) {
            ProcessPhoto.finalise();
            ProcessPhoto = null;
        }
    }

    /**
     * Needs both CAMERA and WRITE_EXTERNAL_STORAGE. If either is missing, both are requested with
     * code 666, and onRequestPermissionsResult calls startCamera again once both are granted.
     */
    public void startCamera() {
        // Check whether both permissions are already granted
        boolean hasCamera = ContextCompat.checkSelfPermission(CameraGallery.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean hasStorage = ContextCompat.checkSelfPermission(CameraGallery.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean result = (hasCamera && hasStorage);

        if (result) {
            // The task is set before capture starts so that the result is handled by
            // CameraGalleryCaptureTask.
            ProcessPhoto.AsyncTask = new CameraGalleryCaptureTask(this, ProcessPhoto);
            ProcessPhoto.buttonCamera_takePhoto();
        } else {
            ActivityCompat.requestPermissions(CameraGallery.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, 666);
        }
    }

    /**
     * Moves a captured file into DCIM/Inspection/<Category>/<ReportReference>/. Returns the new
     * File when renameTo succeeds and the original file otherwise, including when an exception is
     * caught, so the caller always gets a file to scan.
     */
    public File RenameFilenameandMove(File sourceLocation) {
        String target = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/Inspection/" + Category + "/" + ReportReference + "/";
        // The time is in whole seconds. With ItemName "Door", ItemID 12 and a clock of
        // 1700000000123 ms, the name is Door_12_1700000000.jpg.
        String newFileName = ItemName + "_" + ItemID + "_" + (System.currentTimeMillis() / 1000) + ".jpg";
        File _dir = new File(target);
        if (!_dir.exists()) {
            _dir.mkdirs();
        }
        File targetLocation = new File(target + newFileName);

        Log.v("ContentValues", "sourceLocation: " + sourceLocation);
        Log.v("ContentValues", "targetLocation: " + targetLocation);

        try {
            boolean yippee = sourceLocation.renameTo(targetLocation);
            if (yippee) {
                return targetLocation;
            } else {
                return sourceLocation;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sourceLocation;
    }

    /**
     * Same permission rule as startCamera, with code 667. The task is set before the pick so that
     * the result is handled by CameraGalleryPickTask.
     */
    public void startGallery() {
        boolean hasCamera = ContextCompat.checkSelfPermission(CameraGallery.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean hasStorage = ContextCompat.checkSelfPermission(CameraGallery.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean result = (hasCamera && hasStorage);

        if (result) {
            ProcessPhoto.AsyncTask = new CameraGalleryPickTask(this, ProcessPhoto);
            Intent i = new Intent(Intent.ACTION_PICK);

            i.setType("image/*");

            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            startActivityForResult(i, RETURN_USER_GALLERY);
        } else {
            ActivityCompat.requestPermissions(CameraGallery.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, 667);
        }
    }

    // Update the photo caption to the text given
    public void updatePhotoCaption(String text) {
        try {
            // Opens the database file directly, not through the ORMLite helper, and closes it
            // after the single update.
            SQLiteDatabase db = openOrCreateDatabase("INSPECTIONDATA.db", MODE_PRIVATE, null);
            // Uses bound arguments. The row is matched by both ReportID and the ID at
            // photoSelected, so photoSelected must still point at the photo whose caption was
            // edited.
            db.execSQL("UPDATE ReportPhoto SET PhotoCaption = ? WHERE ReportID = ? AND ReportPhotoID = ?", new Object[]{text, ReportID, lst_PhotoID.get(photoSelected)});
            db.close();
            // The in-memory caption changes only after the update succeeds. On an exception the
            // error dialog is shown and the list keeps its old text.
            lst_PhotoTitles.set(photoSelected, text);
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorDialog(CameraGallery.this, e.toString());
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Fewer than two results, such as the empty array Android returns when a permission
        // request is interrupted, end the handler without a message.
        if (grantResults.length < 2) {
            return;
        }
        // Results are indexed in request order: 0 is WRITE_EXTERNAL_STORAGE and 1 is CAMERA. Code
        // 666 retries the camera and 667 retries the picker, and only when both are granted.
        if (requestCode == 666 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (requestCode == 667 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            startGallery();
        } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
            // At least one permission was denied
            new ErrorDialog(this, "Camera - At least one of the requested permissions were denied.");
        }
    }

    static {
        // Runs once when the class loads, before any onCreate, so the helper OrmLiteBaseActivity
        // obtains is an InspectionDatabaseHelper.
        OpenHelperManager.setOpenHelperFactory(new OpenHelperManager.SqliteOpenHelperFactory() {
            @Override
            public OrmLiteSqliteOpenHelper getHelper(Context context) {
                return new InspectionDatabaseHelper(context);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ProcessPhoto != null) {
            // Every result is forwarded, including camera results that use PhotoProcessing's own
            // request code; PhotoProcessing then runs the task installed in startCamera or
            // startGallery.
            ProcessPhoto.onActivityResult(true, requestCode, resultCode, data);
        }
    }

    /**
     * Rebuilds the ID and caption lists from the rows that match this item and report, then
     * reloads the images. Both lists are cleared first, so the call can be repeated after any
     * change.
     */
    final void BindPhotos() {
        // Clear current lists
        lst_PhotoID.clear();
        lst_PhotoTitles.clear();

        // Open database
        SQLiteDatabase db = openOrCreateDatabase("INSPECTIONDATA.db", MODE_PRIVATE, null);
        // There is no ORDER BY, so positions follow whatever order SQLite returns. ItemID and
        // ReportID are ints concatenated into the clause.
        Cursor cursor = db.query("ReportPhoto", new String[]{"ReportPhotoID", "ItemPhoto", "ReportID", "ItemID", "PhotoCaption"}, "ItemID=" + ItemID + " AND ReportID=" + ReportID, null, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                lst_PhotoID.add(cursor.getInt(cursor.getColumnIndex("ReportPhotoID")));
                lst_PhotoTitles.add(cursor.getString(cursor.getColumnIndex("PhotoCaption")));
            }
            cursor.close();
        }
        db.close();
        // Must run after both lists are filled, because it iterates lst_PhotoID and indexes
        // lst_PhotoTitles.
        load_photo_bitmap();
    }

    /**
     * Fetches each image blob with a separate query by ID. A missing row or a null blob adds the
     * placeholder drawable, so lst_Bitmaps always ends with the same length as lst_PhotoID.
     */
    private void load_photo_bitmap() {
        // Clear current bitmaps
        lst_Bitmaps.clear();
        Bitmap bitmap = null;

        String name = null;
        byte[] imgBytes = null;
        SQLiteDatabase db = openOrCreateDatabase("INSPECTIONDATA.db", MODE_PRIVATE, null);

        for (int i = 0; i < lst_PhotoID.size(); i++) {
            Cursor cursor = db.query("ReportPhoto", new String[]{"ReportPhotoID", "ItemPhoto", "ReportID", "ItemID", "PhotoCaption"}, "ReportPhotoID=" + lst_PhotoID.get(i), null, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                imgBytes = cursor.getBlob(cursor.getColumnIndex("ItemPhoto"));
                name = cursor.getString(cursor.getColumnIndex("PhotoCaption"));
                cursor.close();
            } else {
                imgBytes = null;
                name = null;
            }

            if (imgBytes != null) {
                bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                lst_Bitmaps.add(bitmap);
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image);
                lst_Bitmaps.add(bitmap);
            }

            if (name != null) {
                tv_PhotoTitle.setText(name);
            } else {
                tv_PhotoTitle.setText(getResources().getString(R.string.error_loading_title));
            }
        }

        // With no photos the rename button is hidden, the camera icon is centred unscaled, and the
        // counter becomes a "no photos in" message. photoSelected is left as it is.
        if (lst_PhotoID.size() == 0) {
            tv_PhotoTitle.setText(getResources().getString(R.string.error_no_photos));
            ChangeName.setVisibility(View.GONE);
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.camera));
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            tv_indexPhotoG.setText(getResources().getString(R.string.error_no_photos_in) + " \"" + ItemName + "\"");
        } else {
            // Clamps after a shrink. For example, with photoSelected 2 among 3 photos, deleting
            // one leaves 2 rows, so 2 >= 2 sets it to 1. After an add, the task sets photoSelected
            // to the old count, say 3, and the reload finds 4 rows, so index 3, the last row, is
            // shown without clamping.
            if (photoSelected >= lst_PhotoTitles.size()) {
                photoSelected = lst_PhotoTitles.size() - 1;
            }
            ChangeName.setVisibility(View.VISIBLE);
            tv_indexPhotoG.setText(getResources().getString(R.string.words_photo) + "  " + (photoSelected + 1) + " of " + lst_Bitmaps.size());
            // Restored to FIT_CENTER because the empty case above switches the view to CENTER.
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(lst_Bitmaps.get(photoSelected));
            tv_PhotoTitle.setText(lst_PhotoTitles.get(photoSelected));
        }
        // Update photo gallery regardless of size
        if (ga != null) {
            ((BaseAdapter) ga.getAdapter()).notifyDataSetChanged();
            if (showLastPhoto) {
                // Scrolls, with animation, to the photo just added; the flag is then reset so that
                // later reloads keep the current scroll.
                ga.setSelection(photoSelected, true);
                showLastPhoto = false;
            }
        }
        db.close();
    }

    /**
     * Asks for confirmation in a dialog that cannot be cancelled by tapping outside or by Back.
     * Only Confirm deletes the row by ID and reloads; Cancel changes nothing.
     */
    private void DeletePhoto(final int ReportPhotoID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.photo_delete));
        // The message quotes the caption at photoSelected, which the caller has already checked is
        // in range.
        builder.setMessage(getResources().getString(R.string.dialog_confirmation_delete) + " " + "\"" + lst_PhotoTitles.get(photoSelected) + "\"").setCancelable(false).setPositiveButton(getResources().getString(R.string.words_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SQLiteDatabase db = openOrCreateDatabase("INSPECTIONDATA.db", MODE_PRIVATE, null);
                db.delete("ReportPhoto", "ReportPhotoID=" + ReportPhotoID, null);
                db.close();
                BindPhotos();
            }
        }).setNegativeButton(getResources().getString(R.string.words_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

        // Buttons exist only after show(). The icons take their own intrinsic size here, unlike
        // the fixed bounds used in the source dialog.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.continue_triangle), null, null, null);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.red_cross), null, null, null);
    }

    /**
     * Feeds the Gallery strip from the static lst_Bitmaps. Both getItem and getItemId return the
     * position, so the click listener works only by position.
     */
    public class GalleryAdapter extends BaseAdapter {
        private Context context;
        int backgroundResId;

        public GalleryAdapter(Context c) {
            context = c;

            // Background resource for the gallery items
            TypedArray a = obtainStyledAttributes(Resources2.Styleable.GalleryItem);
            backgroundResId = a.getResourceId(
                    0, 1);
            a.recycle();
        }

        @Override
        public int getCount() {
            return lst_Bitmaps.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new view on every call without reusing convertView. Each view is 203 by 162
            // pixels, and its background is the resource read in the constructor.
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(lst_Bitmaps.get(position));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new Gallery.LayoutParams(203, 162));
            imageView.setBackgroundResource(backgroundResId);
            return imageView;
        }
    }
}
