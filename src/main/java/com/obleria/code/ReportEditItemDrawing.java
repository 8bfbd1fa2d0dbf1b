/*
 * Lets the user view or edit one drawing attached to a report item, using rows keyed by ReportID
 * and ItemID in the ReportItem and ReportPhoto tables. In doc-photo mode it only shows the stored
 * image, scaled to the screen width, in an ImageView. Otherwise it hosts the inner DrawingView,
 * which keeps a base bitmap holding the stored picture and an overlay bitmap that finished strokes
 * and shapes are drawn onto. loadReportItem fills the ids, the caption and the bitmaps. In drawing
 * mode it first runs from DrawingView.onSizeChanged, because the bitmaps it writes into only exist
 * once the view has a size. saveItem later relies on those ids to decide whether to write, insert
 * or update. The tools, camera, gallery and comment dialogs change the view's paint or the stored
 * data, and myFinish hands the operation name and a has-drawing flag back to the caller.
 */
package com.obleria.code;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportItem;
import com.obleria.database.ReportItemHeader;
import com.obleria.database.ReportPhoto;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.PhotoProcessing;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({
        "CanBeFinal",
        "FieldCanBeLocal",
        "Convert2Diamond",
        "FinalizeCalledExplicitly",
        "RedundantCast",
        "TryFinallyCanBeTryWithResources",
        "WeakerAccess",
        "PointlessArithmeticExpression",
        "ConstantConditions",
        "CollectionAddAllCanBeReplacedWithConstructor",
        "ForLoopReplaceableByForEach",
        "BooleanMethodIsAlwaysInverted"
})

//------------------------CLASS ReportEditItemDrawing ----------------------------------------
public class ReportEditItemDrawing extends OrmLiteBaseActivity<InspectionDatabaseHelper> {

    // Log tag used by every Log.d call in this activity.
    String TAG = "my_debug";

    // Filled only in doc-photo mode, where it is the view inside the drawing container; it stays
    // null in drawing mode.
    ImageView Image;

    // Replaced by each call to startCamera or startGallery. onActivityResult uses it for gallery
    // and camera results, so one of those must have run first. onDestroy finalises and clears it.
    PhotoProcessing ProcessPhoto;

    protected View layout;

    // Request codes compared in onActivityResult. startGallery passes RETURN_USER_GALLERY to
    // startActivityForResult.
    final int RETURN_CAMERA = 789;
    final int RETURN_USER_GALLERY = 2;

    // ReportID and ItemID come from the launching intent and together select every row read,
    // written or deleted here. loadReportItem sets ReportItemID and ReportPhotoID to -1 and then
    // overwrites them with the ids of rows it finds, so -1 means no such row was found.
    int ReportID, ReportItemID, ReportPhotoID, ItemID;
    // Passed unchanged to every PhotoProcessing this activity creates.
    String EditMode;
    String Category, Section, ItemName;
    String SubText;

    // Read from the extras and returned unchanged by myFinish, so the caller gets back the list
    // position and section it started from.
    int PosMainList, CurrentSectionIndex;

    // Dismissed and cleared in onPause and onDestroy whenever it is showing.
    protected Dialog dialog;

    ArrayList<String> myItems;

    protected TextView _field;
    protected String _path;
    protected int progress;
    protected float stroke = 6;

    ListView lv_mainItemList;
    ListAdapter IconList;

    // Three-state flag. It stays null until loadReportItem finds a ReportItem row. It becomes true
    // when that row's FieldAnswer is null or empty, and false when a ReportPhoto row exists or a
    // save has run.
    Boolean drawingClear;

    int iUpdateDictionary;

    ArrayList<String> contentDictionaryList;

    // Chooses both the layout and whether this screen shows a read-only image or an editable
    // DrawingView.
    boolean isDocPhoto = false;

    // Created only in drawing mode, so it is null whenever isDocPhoto is true.
    private DrawingView drawingView;

    LinearLayout ll_Drawing;

    // Static, so its value is shared by every instance of this activity. loadReportItem resets it
    // to empty and then takes it from PhotoCaption; the comment dialog edits it, and saveItem
    // writes it back as PhotoCaption.
    public static String drawingComment;
    static {
        // Runs once when the class loads, before any onCreate. It makes OpenHelperManager build an
        // InspectionDatabaseHelper, which getHelper() returns for the DAO lookups below.
        OpenHelperManager.setOpenHelperFactory(new OpenHelperManager.SqliteOpenHelperFactory() {
            @Override
            public OrmLiteSqliteOpenHelper getHelper(Context context) {
                return new InspectionDatabaseHelper(context);
            }
        });
    }

    //------------- Tools menu Item Listener -------------//
    public class ToolsDialogListener implements DialogInterface.OnClickListener {

        /**
         * Holds the top-level tools dialog, assigned after that dialog is created, so the Back
         * button of each sub-dialog can show it again.
         */
        public AlertDialog alertDialog;

        /**
         * Empty here; the anonymous subclass built in onCreate supplies the real handling for each
         * tools entry.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }
    //------------- Tools menu Item Listener -------------//

    //--------------------------------- custom DrawingView Class ------------------------------------
    private class DrawingView extends View {

        /**
         * The freehand stroke in progress. onDraw previews it, and finishStroke commits it to the
         * overlay and then clears it.
         */
        private Path path;
        /**
         * Background picture. onSizeChanged creates it blank at the view's size, and
         * loadReportItem replaces it with the bitmap decoded from the stored blob.
         */
        private Bitmap baseBitmap;
        /**
         * Committed strokes and shapes live here. overlayCanvas draws into it, and resetCanvas
         * repaints it white and copies the base picture into it.
         */
        private Bitmap overlayBitmap;
        private Canvas overlayCanvas;
        private Paint bitmapPaint;
        private Paint strokePaint;
        private Context context;
        private int color;

        /**
         * startX and startY anchor the current gesture; currentX and currentY follow the latest
         * point. The rectangle, circle and line shapes use the two pairs as opposite ends.
         */
        public float startX;
        public float startY;

        public float currentX;
        public float currentY;

        /**
         * Last point actually added to the path. It moves only when a touch passes
         * TOUCH_TOLERANCE, so it can lag behind currentX and currentY.
         */
        private float lastX;
        private float lastY;
        /**
         * Minimum move in pixels, on either axis, before a new path segment is added. For example,
         * going from (10,10) to (10.5,10.5) gives dx = dy = 0.5, so the path is unchanged, but
         * currentX and currentY still move.
         */
        private static final float TOUCH_TOLERANCE = 0.80f;

        /**
         * 1 freehand (also used by the eraser), 2 circle, 3 rectangle, 4 dot, 5 line, as set by
         * the brush menu in onCreate.
         */
        private int shapeType = 1;

        /**
         * True while drawing and false while erasing; it mirrors the transfer mode that
         * setDrawMode puts on strokePaint.
         */
        protected Boolean drawMode;

        /**
         * Zeroes both the anchor and the current point. Between gestures, the shape previews in
         * onDraw therefore get a zero-size extent at the origin.
         */
        public void ResetPoints() {
            startX = 0;
            startY = 0;
            currentX = 0;
            currentY = 0;
        }

        /**
         * Starts in black freehand mode, five pixels wide, with round joins and caps so joined
         * quad segments look continuous.
         */
        private DrawingView(Context c) {
            super(c);

            context = c;

            // Lets saveItem take the rendered view, with its white fill, base and overlay, as a
            // bitmap through getDrawingCache.
            setDrawingCacheEnabled(true);

            path = new Path();
            bitmapPaint = new Paint();
            strokePaint = new Paint();

            color = Color.BLACK;

            strokePaint.setAntiAlias(true);
            strokePaint.setDither(true);
            strokePaint.setColor(color);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeWidth(5);
        }

        /**
         * Runs whenever the view's size changes. It replaces both bitmaps, so any unsaved strokes
         * on the old overlay are dropped.
         */
        @Override
        protected void onSizeChanged(int width, int height, int oldw, int oldh) {
            super.onSizeChanged(width, height, oldw, oldh);

            baseBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlayBitmap);

            // In drawing mode the first load happens here, not in onCreate. loadReportItem calls
            // resetCanvas, which needs overlayCanvas, and sets baseBitmap, which needs the view to
            // exist.
            loadReportItem();
        }

        /**
         * Starts a new gesture: it clears the path, moves it to the touch point and makes that
         * point the shape anchor.
         */
        private void startPath(float x, float y) {
            path.reset();
            path.moveTo(x, y);

            lastX = x;
            lastY = y;

            ResetPoints();

            startX = x;
            startY = y;
        }

        /**
         * Commits the gesture on release. The end point used is lastX and lastY, the last point
         * that passed the tolerance, not the last raw touch. Freehand strokes are drawn from the
         * path; the other shapes are drawn from the anchor to that end point.
         */
        private void finishStroke() {
            path.lineTo(lastX, lastY);
            if (shapeType == 1) { overlayCanvas.drawPath(path, strokePaint); }
            path.reset();

            currentX = lastX;
            currentY = lastY;

            if (shapeType == 2) {
                // The circle is centred on the midpoint of the anchor and end point, with a radius
                // of half the horizontal distance only. For example, start (100,100) and end
                // (160,200) give a centre of (130,150), a diameter of 60 and a radius of 30; the
                // 100-pixel vertical span does not change the radius.
                float hWidth = (currentX - startX) / 2;
                float centreX = startX + hWidth;

                hWidth = (currentY - startY) / 2;
                float CentreY = startY + hWidth;
                float diameter = Math.abs(startX - currentX);

                overlayCanvas.drawCircle(centreX, CentreY, diameter / 2, strokePaint);

            }  else if (shapeType == 3) {
                // The anchor and end point are opposite corners of the rectangle, in either order.
                overlayCanvas.drawRect(startX, startY, currentX, currentY, strokePaint);

            } else if (shapeType == 4) {
                // This local shadows the activity's stroke field. The dot's radius is the stroke
                // width plus one, so the default width of 5 gives a filled dot of radius 6 at the
                // end point.
                float stroke = strokePaint.getStrokeWidth();

                overlayCanvas.drawCircle(currentX, currentY, stroke + 1, strokePaint);

            } else if (shapeType == 5) {
                overlayCanvas.drawLine(startX, startY, currentX, currentY, strokePaint);

            }
            // Clears the points after committing, so onDraw stops previewing the finished shape.
            ResetPoints();
        }

        /**
         * Smooths the stroke by curving from the last accepted point to the midpoint between it
         * and the new point, with the last point as control. For example, last (0,0) and new
         * (10,4) add quadTo with control (0,0) and end (5,2), and last becomes (10,4). currentX
         * and currentY are updated even when the move is below the tolerance.
         */
        private void extendPath(float x, float y) {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);

            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);

                lastX = x;
                lastY = y;
            }

            currentX = x;
            currentY = y;
        }

        /**
         * Returns true for every event, so this view keeps receiving the move and up events of
         * each gesture it starts.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            float eventX = event.getX();
            float eventY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startPath(eventX, eventY);
                    // Feeds a second point offset by TOUCH_TOLERANCE on both axes right after
                    // startPath, so a tap with no move event still tries to give the path a short
                    // segment and an end point.
                    extendPath(eventX + TOUCH_TOLERANCE, eventY + TOUCH_TOLERANCE);
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    extendPath(eventX, eventY);
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    finishStroke();
                    invalidate();
                    break;
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Layers are painted in a fixed order: an opaque white fill, then the base picture,
            // then the overlay, then a live preview of the gesture in progress. Dots (type 4) have
            // no preview and appear only on release.
            canvas.drawColor(0xFFFFFFFF);

            canvas.drawBitmap(baseBitmap, 0, 0, bitmapPaint);
            canvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);

            if (shapeType == 1) {
                canvas.drawPath(path, strokePaint);

            } else if (shapeType == 2) {
                float hWidth = (currentX - startX) / 2;
                float centreX = startX + hWidth;

                hWidth = (currentY - startY) / 2;
                float CentreY = startY + hWidth;
                float diameter = Math.abs(startX - currentX);

                canvas.drawCircle(centreX, CentreY, diameter / 2, strokePaint);

            } else if (shapeType == 3) {
                canvas.drawRect(startX, startY, currentX, currentY, strokePaint);

            } else if (shapeType == 5) {
                canvas.drawLine(startX, startY, currentX, currentY, strokePaint);
            }
        }

        /**
         * False puts a CLEAR transfer mode on the paint, so committed strokes make overlay pixels
         * transparent and the base picture shows through where they were. True removes it again.
         */
        protected void setDrawMode(Boolean Mode) {
            if (Mode) {
                strokePaint.setXfermode(null);
                drawMode = true;
            } else {
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                drawMode = false;
            }
        }

        protected int getColor() {
            return color;
        }

        /**
         * Updates both the paint used for later strokes and the stored color; strokes already
         * committed keep their color.
         */
        public void setColor(int newColor) {
            strokePaint.setColor(newColor);
            color = newColor;
        }

        /**
         * Discards all committed strokes: it fills the overlay with opaque white and copies the
         * base picture over it when one exists. The Clear tool and every loadReportItem that finds
         * a photo call it.
         */
        protected void resetCanvas() {
            path = new Path();
            overlayCanvas.drawColor(0xFFFFFFFF);
            if (baseBitmap != null) {
                overlayCanvas.drawBitmap(baseBitmap, 0, 0, null);
            }
            invalidate();
        }
    }
    //--------------------------------- custom DrawingView Class ------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        //Prepare ReportItem Data
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras. ReportID and ItemID key every read and write
        // below, and any int key left out reads as 0.
        ReportID = extras.getInt("ReportID");
        ItemID = extras.getInt("ItemID");
        EditMode = extras.getString("EditMode");

        Category = extras.getString("CategoryName");
        Section = extras.getString("SectionName");
        ItemName = extras.getString("ItemName");
        SubText = extras.getString("SubText");

        // Absent flags fall back to these defaults: an editable drawing, and deletion allowed.
        isDocPhoto = extras.getBoolean("isDocPhoto", false);

        PosMainList = extras.getInt("PosMainList");
        CurrentSectionIndex = extras.getInt("CurrentSectionIndex");

        boolean canDelete = extras.getBoolean("canDelete", true);

        // The two modes use different layouts. Both provide the title, path, home button and a
        // view with id ll_reid_draw, but that view is treated as an ImageView in one and a
        // LinearLayout in the other.
        if (isDocPhoto) {
            setContentView(R.layout.report_edit_item_drawing_doc_photo);

        } else {
            setContentView(R.layout.report_edit_item_drawing);
        }

        TextView tvItemName = ((TextView) findViewById(R.id.tv_reid_title));
        tvItemName.setText(ItemName);
        ((TextView) findViewById(R.id.tv_reid_path)).setText("");

        // Home finishes without saving, so unsaved strokes are dropped; myFinish still reports
        // RESULT_OK.
        findViewById(R.id.b_reid_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myFinish("Home");
            }
        });

        // Doc-photo mode loads at once and wires no buttons other than Home. The drawing branch
        // below wires Save, Delete, Comment, Camera and Tools.
        if (isDocPhoto) {
            Image = (ImageView) findViewById(R.id.ll_reid_draw);
            loadReportItem();

        } else {
            ll_Drawing = (LinearLayout) findViewById(R.id.ll_reid_draw);

            // The view is added to the container, and its first onSizeChanged will trigger
            // loadReportItem.
            drawingView = new DrawingView(this);

            ll_Drawing.addView(drawingView);
            drawingView.setDrawMode(true);

            // Saves first, so the drawing cache is captured while the view is still on screen,
            // then finishes with "Save".
            findViewById(R.id.b_reid_save).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveItem();
                    myFinish("Save");
                }
            });
            // Delete asks for confirmation, then removes the photo, item and header rows for this
            // report and item before finishing.
            if (canDelete) {
                findViewById(R.id.b_reid_delete).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItemDrawing.this);
                        builder.setMessage(getResources().getString(R.string.dialog_confirmation_delete_item))
                                .setIcon(R.drawable.warning)
                                .setTitle("Delete")
                                .setCancelable(false)
                                .setPositiveButton(
                                        getResources().getString(R.string.words_yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                deleteItem();
                                                myFinish("Delete");
                                            }
                                        })
                                .setNegativeButton(
                                        getResources().getString(R.string.words_no), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            } else {
                // When the caller forbids deletion, the button stays visible but does nothing.
                findViewById(R.id.b_reid_delete).setEnabled(false);
            }

            // Opens a small dialog that edits the shared drawingComment. Save copies the text
            // back, Cancel leaves it as it was, and Clear empties only the field.
            findViewById(R.id.b_reid_comment).setOnClickListener(new View.OnClickListener() {
                                                                     public void onClick(View v) {

                                                                         final Dialog commentDialog = new Dialog(ReportEditItemDrawing.this);
                                                                         commentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                                         commentDialog.setContentView(R.layout.drawing_comment);

                                                                         final EditText commentField = (EditText) commentDialog.findViewById(R.id.et_dc_comment);
                                                                         commentField.setText(drawingComment);

                                                                         commentDialog.findViewById(R.id.btn_dc_save).setOnClickListener(new View.OnClickListener() {
                                                                             public void onClick(View v) {
                                                                                 InspectionActivity.ClickHandlerKeyboard(ReportEditItemDrawing.this, v);

                                                                                 drawingComment = commentField.getText().toString();
                                                                                 commentDialog.dismiss();
                                                                             }
                                                                         });

                                                                         commentDialog.findViewById(R.id.btn_dc_cancel).setOnClickListener(new View.OnClickListener() {
                                                                             public void onClick(View v) {
                                                                                 InspectionActivity.ClickHandlerKeyboard(ReportEditItemDrawing.this, v);

                                                                                 commentDialog.dismiss();
                                                                             }
                                                                         });

                                                                         commentDialog.findViewById(R.id.btn_dc_clear).setOnClickListener(new View.OnClickListener() {
                                                                             public void onClick(View v) {
                                                                                 InspectionActivity.ClickHandlerKeyboard(ReportEditItemDrawing.this, v);

                                                                                 commentField.setText("");
                                                                             }
                                                                         });

                                                                         // Runs on every dismissal, Cancel included, so
                                                                         // closing the comment dialog always writes the
                                                                         // current drawing and caption to the database.
                                                                         commentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                             @Override
                                                                             public void onDismiss(DialogInterface dialog) {
                                                                                 saveItem();
                                                                             }
                                                                         });

                                                                         commentDialog.show();
                                                                     }
                                                                 }
            );


            // The camera result comes back through onActivityResult, which sets the save task that
            // reloads the item.
            findViewById(R.id.b_reid_camera).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    startCamera();
                }
            });

            findViewById(R.id.b_reid_tools).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The entries are matched by index to case 0 to 4 of the listener below:
                    // import, clear, brush, colour and size, in that order.
                    final CharSequence[] toolsItems = new CharSequence[]{
                            getResources().getString(R.string.photo_import),
                            getResources().getString(R.string.words_clear),
                            getResources().getString(R.string.words_brush),
                            getResources().getString(R.string.words_colour),
                            getResources().getString(R.string.words_size)};

                    final Drawable[] toolsIcon = new Drawable[]{
                            getResources().getDrawable(R.drawable.import_file),
                            getResources().getDrawable(R.drawable.clear),
                            getResources().getDrawable(R.drawable.blur),
                            getResources().getDrawable(R.drawable.color),
                            getResources().getDrawable(R.drawable.size)};

                    // Handles a pick from the tools list. Each sub-dialog's Back button re-shows
                    // this listener's alertDialog, which is only set after the dialog has been
                    // created.
                    final ToolsDialogListener ToolsDialogListener = new ToolsDialogListener() {

                        @Override
                        public void onClick(final DialogInterface dialog1, int item) {

                            switch (item) {
                                case 0: {
                                    startGallery();
                                    break;
                                }
                                case 1: {
                                    // Clear drops every stroke but keeps the base picture; nothing
                                    // is written to the database until the next save.
                                    drawingView.resetCanvas();
                                    break;
                                }
                                case 2: {

                                    Resources res = getResources();
                                    // The menu order does not follow the shapeType numbers. Eraser
                                    // and pencil map to 1, dot to 4, rectangle to 3, circle to 2
                                    // and line to 5.
                                    final CharSequence[] BrushSelection = new CharSequence[]{
                                            res.getString(R.string.words_eraser),
                                            res.getString(R.string.words_pencil),
                                            res.getString(R.string.words_dot),
                                            res.getString(R.string.words_rectangle),
                                            res.getString(R.string.words_circle),
                                            res.getString(R.string.words_line)};

                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ReportEditItemDrawing.this);
                                    builder1.setTitle(res.getString(R.string.words_brush));
                                    builder1.setIcon(getResources().getDrawable(R.drawable.blur));
                                    builder1.setItems(BrushSelection, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog3, int item) {

                                            //--------------- Brush Type list select from -----------------//
                                            switch (item) {
                                                // Eraser is freehand with the CLEAR transfer mode,
                                                // so it takes out committed strokes and reveals the
                                                // base picture underneath.
                                                case 0: {              //eraser
                                                    drawingView.strokePaint.setStyle(Paint.Style.STROKE);
                                                    drawingView.shapeType = 1;
                                                    drawingView.setDrawMode(false);
                                                    break;
                                                }
                                                case 1: {              //pencil
                                                    drawingView.strokePaint.setStyle(Paint.Style.STROKE);

                                                    drawingView.setDrawMode(true);
                                                    drawingView.shapeType = 1;
                                                    break;
                                                }
                                                case 2: {              //dot
                                                    // Only the dot uses FILL. Every other choice sets
                                                    // STROKE again, so a rectangle or circle picked
                                                    // after a dot is drawn as an outline.
                                                    drawingView.strokePaint.setStyle(Paint.Style.FILL);
                                                    drawingView.setDrawMode(true);
                                                    drawingView.shapeType = 4;
                                                    break;
                                                }
                                                case 3: {              //rectangle
                                                    drawingView.strokePaint.setStyle(Paint.Style.STROKE);
                                                    drawingView.setDrawMode(true);
                                                    drawingView.shapeType = 3;
                                                    break;
                                                }
                                                case 4: {              //circle
                                                    drawingView.strokePaint.setStyle(Paint.Style.STROKE);
                                                    drawingView.setDrawMode(true);
                                                    drawingView.shapeType = 2;
                                                    break;
                                                }
                                                case 5: {              //line
                                                    drawingView.strokePaint.setStyle(Paint.Style.STROKE);
                                                    drawingView.setDrawMode(true);
                                                    drawingView.shapeType = 5;
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                    // Back closes this sub-dialog and re-opens the tools list
                                    // stored in alertDialog; Cancel only closes it.
                                    builder1.setPositiveButton(
                                            getResources().getString(R.string.words_back),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog2, int id) {
                                                    dialog2.cancel();
                                                    alertDialog.show();
                                                }
                                            });
                                    builder1.setNegativeButton(
                                            getResources().getString(R.string.words_cancel),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog2, int id) {
                                                    dialog2.cancel();
                                                }
                                            });
                                    // The button icons are set after show(), because the dialog's
                                    // buttons are fetched with getButton only once it is shown.
                                    // setCompoundDrawables draws nothing unless the drawable's
                                    // bounds are set, hence the 28 by 28 rectangles.
                                    final AlertDialog dialog2 = builder1.create();
                                    dialog2.show();
                                    Drawable BackArrow = getResources().getDrawable((R.drawable.left_arrow));
                                    BackArrow.setBounds(new Rect(0, 0, 28, 28));
                                    dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setCompoundDrawables(BackArrow, null, null, null);
                                    Drawable CancelRedCross = getResources().getDrawable((R.drawable.red_cross));
                                    CancelRedCross.setBounds(new Rect(0, 0, 28, 28));
                                    dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).setCompoundDrawables(CancelRedCross, null, null, null);
                                    break;
                                }
                                case 3: {

                                    Resources res = getResources();
                                    final CharSequence[] ColorSelection = new CharSequence[]{
                                            res.getString(R.string.words_white),
                                            res.getString(R.string.words_blue),
                                            res.getString(R.string.blue_light),
                                            res.getString(R.string.words_red),
                                            res.getString(R.string.words_yellow),
                                            res.getString(R.string.words_black)};

                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ReportEditItemDrawing.this);
                                    builder1.setTitle(res.getString(R.string.words_colour));
                                    builder1.setIcon(getResources().getDrawable(R.drawable.color));
                                    builder1.setItems(ColorSelection, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog3, int item) {

                                            //--------------- Color item list select from ----------------//
                                            switch (item) {
                                                // Colours are opaque ARGB ints, with FF as the alpha
                                                // byte. The new colour applies to later strokes
                                                // only.
                                                case 0:
                                                    drawingView.setColor(0xFFFFFFFF);        // WHITE
                                                    break;

                                                case 1:
                                                    drawingView.setColor(0xFF0000FF);        // BLUE
                                                    break;

                                                case 2:
                                                    drawingView.setColor(0xFF00FFFF);        // BLUE Light
                                                    break;

                                                case 3:
                                                    drawingView.setColor(0xFFFF0000);        // RED
                                                    break;

                                                case 4:
                                                    drawingView.setColor(0xFFFFFF00);        // Yellow
                                                    break;

                                                case 5:
                                                    drawingView.setColor(0xFF000000);        // BLACK
                                                    break;
                                            }
                                        }
                                    });
                                    builder1.setPositiveButton(
                                            getResources().getString(R.string.words_back),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog2, int id) {
                                                    dialog2.cancel();
                                                    alertDialog.show();
                                                }
                                            });
                                    builder1.setNegativeButton(
                                            getResources().getString(R.string.words_cancel),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog2, int id) {
                                                    dialog2.cancel();
                                                }
                                            });
                                    final AlertDialog dialog2 = builder1.create();
                                    dialog2.show();
                                    Drawable BackArrow = getResources().getDrawable((R.drawable.left_arrow));
                                    BackArrow.setBounds(new Rect(0, 0, 28, 28));
                                    dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setCompoundDrawables(BackArrow, null, null, null);
                                    Drawable CancelRedCross = getResources().getDrawable((R.drawable.red_cross));
                                    CancelRedCross.setBounds(new Rect(0, 0, 28, 28));
                                    dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).setCompoundDrawables(CancelRedCross, null, null, null);
                                    break;
                                }
                                case 4: {

                                    Resources res = getResources();
                                    final CharSequence[] SizeSelection = new CharSequence[]{
                                            res.getString(R.string.extra_small),
                                            res.getString(R.string.words_small),
                                            res.getString(R.string.words_medium),
                                            res.getString(R.string.words_large),
                                            res.getString(R.string.extra_large)};

                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ReportEditItemDrawing.this);
                                    builder1.setTitle(res.getString(R.string.words_size));
                                    builder1.setIcon(getResources().getDrawable(R.drawable.size));
                                    builder1.setItems(SizeSelection, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog3, int item) {

                                            //---------------- Brush Size list select from -----------------//
                                            switch (item) {
                                                // A width of 0 is a hairline in Android's Paint,
                                                // drawn one pixel wide. A dot at this size gets a
                                                // radius of 1.
                                                case 0: {              //extra small
                                                    drawingView.strokePaint.setStrokeWidth(0);
                                                    break;
                                                }
                                                case 1: {              //small
                                                    drawingView.strokePaint.setStrokeWidth(2);
                                                    break;
                                                }
                                                case 2: {              //medium
                                                    drawingView.strokePaint.setStrokeWidth(5);
                                                    break;
                                                }
                                                case 3: {              //large
                                                    drawingView.strokePaint.setStrokeWidth(10);
                                                    break;
                                                }
                                                case 4: {              //extra large
                                                    drawingView.strokePaint.setStrokeWidth(15);
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                    builder1.setPositiveButton(
                                            getResources().getString(R.string.words_back),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog2, int id) {
                                                    dialog2.cancel();
                                                    alertDialog.show();
                                                }
                                            });
                                    builder1.setNegativeButton(
                                            getResources().getString(R.string.words_cancel),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog2, int id) {
                                                    dialog2.cancel();
                                                }
                                            });
                                    final AlertDialog dialog2 = builder1.create();
                                    dialog2.show();
                                    Drawable BackArrow = getResources().getDrawable((R.drawable.left_arrow));
                                    BackArrow.setBounds(new Rect(0, 0, 28, 28));
                                    dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setCompoundDrawables(BackArrow, null, null, null);
                                    Drawable CancelRedCross = getResources().getDrawable((R.drawable.red_cross));
                                    CancelRedCross.setBounds(new Rect(0, 0, 28, 28));
                                    dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).setCompoundDrawables(CancelRedCross, null, null, null);
                                    break;
                                }
                            }
                        }
                    };

                    //----------------AlertDialog Items list builder----------------//
                    AlertDialog.Builder builder = new AlertDialog.Builder(ReportEditItemDrawing.this);
                    builder.setTitle(getResources().getString(R.string.words_tools));
                    builder.setIcon(getResources().getDrawable(R.drawable.options));

                    // Shows an icon next to each entry by using the adapter from setupList instead
                    // of a plain item list.
                    builder.setAdapter(setupList(toolsItems, toolsIcon), ToolsDialogListener);
                    builder.setNegativeButton(
                            getResources().getString(R.string.words_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    //------------------------AlertDialog Items list builder -----------

                    final AlertDialog dialog1 = builder.create();
                    // Links the dialog to the listener before it is shown, so every Back button
                    // can find it.
                    ToolsDialogListener.alertDialog = dialog1;
                    dialog1.show();
                    Drawable CancelRedCross = getResources().getDrawable((R.drawable.red_cross));
                    CancelRedCross.setBounds(new Rect(0, 0, 28, 28));
                    dialog1.getButton(DialogInterface.BUTTON_NEGATIVE).setCompoundDrawables(CancelRedCross, null, null, null);
                }
            });
        }
    }

    // Builds a new PhotoProcessing around the drawing container, with a save task whose callback
    // only closes the progress dialog and removes the temporary file. The reload for a camera
    // photo comes from the task that onActivityResult sets for RETURN_CAMERA.
    private void startCamera(){

        ProcessPhoto = new PhotoProcessing(ReportEditItemDrawing.this, EditMode, ReportID, ItemID, ItemName, ll_Drawing, null);
        ProcessPhoto.AsyncTask = ProcessPhoto.new SavePhotoTask() {

            @Override
            protected void onPostExecute(String result) {
                onResult((String) result);
            }

            protected void onResult(String result) {
                Log.d(TAG, "startCamera: onPostExecute: called");

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                //NOTE - loadReportItem() from OnActivityResult();
                try {
                    // Only when photos are not kept locally, the file at ProcessPhoto._path is
                    // deleted. If that path is not readable as given, it is tried again under the
                    // app's files directory. Any exception is shown in an ErrorDialog.
                    File tmpFile = new File(ProcessPhoto._path);

                    if (!InspectionActivity.STORE_IN_LOCAL) {
                        if (tmpFile.canRead()) {
                            tmpFile.delete();
                        } else {
                            File File1 = new File(getFilesDir() + "/" + ProcessPhoto._path);
                            if (File1.canRead()) File1.delete();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    new ErrorDialog(ReportEditItemDrawing.this, e.toString());
                }
            }
        };

        ProcessPhoto.buttonCamera_takePhoto();
    }

    // Builds a new PhotoProcessing whose save task reports any result other than "ok" and then
    // reloads the item either way, so the screen shows whatever the database holds after the
    // import.
    private void startGallery() {

        ProcessPhoto = new PhotoProcessing(ReportEditItemDrawing.this, EditMode, ReportID, ItemID, ItemName, ll_Drawing, null);
        ProcessPhoto.AsyncTask = ProcessPhoto.new SavePhotoTask() {

            @Override
            protected void onPostExecute(String result) {
                onResult((String) result);
            }

            protected void onResult(String result) {
                Log.d(TAG, "startGallery: onPostExecute: called");

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (!result.equals("ok")) {
                    new ErrorDialog(ReportEditItemDrawing.this, result);
                }

                loadReportItem();
            }
        };

        // Both camera and external-storage write permissions are required, even for a gallery
        // pick. Without them it asks for both with request code 667, and
        // onRequestPermissionsResult calls this method again once both are granted.
        int hasCameraPermission = ContextCompat.checkSelfPermission(ReportEditItemDrawing.this, Manifest.permission.CAMERA);
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(ReportEditItemDrawing.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        boolean hasPermissions = (hasCameraPermission == PackageManager.PERMISSION_GRANTED && hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED);

        if (hasPermissions) {

            // Opens an image picker. Its result arrives in onActivityResult as
            // RETURN_USER_GALLERY, where ProcessPhoto takes over.
            final Intent intent = new Intent(Intent.ACTION_PICK);

            intent.setType("image/*");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            startActivityForResult(intent, RETURN_USER_GALLERY);

        } else {
            // 667 = gallery permission request
            ActivityCompat.requestPermissions(ReportEditItemDrawing.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                    667);
        }
    }

    //-------------- Image Icon Alert dialog List extension ---------------//
    public ListAdapter setupList(CharSequence[] ListItems, Drawable[] ListIcon) {

        // Pairs each label with the icon at the same position, so both arrays need an entry for
        // every position the list shows.
        final CharSequence[] menuItem = ListItems;
        final Drawable[] menuIcon = ListIcon;

        ArrayAdapter<CharSequence> m_btwnlist = new ArrayAdapter<CharSequence>(
                this, R.layout.alert_dialog_icon_items, (CharSequence[]) menuItem) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ItemHolder holder = null;
                // Reuses recycled rows. A new row caches its text and icon views in an ItemHolder
                // tag, so a reused row skips the findViewById lookups.
                if (convertView == null) {

                    convertView = LayoutInflater.from(ReportEditItemDrawing.this).inflate(R.layout.alert_dialog_icon_items, null);

                    holder = new ItemHolder();
                    holder.textView = (TextView) convertView.findViewById(R.id.alert_list_text);
                    holder.iconView = (ImageView) convertView.findViewById(R.id.alert_icon_list);
                    convertView.setTag(holder);
                } else {
                    holder = (ItemHolder) convertView.getTag();
                }
                if (holder != null) {
                    holder.textView.setText(menuItem[position]);
                    holder.iconView.setImageDrawable(menuIcon[position]);
                }
                return convertView;
            }

            class ItemHolder {
                public TextView textView = null;
                public ImageView iconView = null;
            }
        };

        return m_btwnlist;
    }

    //-----------------------------------------------------------------------
    //------------------------ Load doc photo and DrawingView Reports items --------------------------------
    final String loadReportItem() {

        try {

            // Reset first, so a row missing now is not confused with one found by an earlier load.
            // saveItem writes nothing while ReportItemID is -1.
            ReportItemID = -1;
            ReportPhotoID = -1;

            //----------------- Start doc Photo/Drawing Data --------------------------
            drawingComment = ""; //Comment data
            //Get the Report Item Data
            try {
                final Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
                final QueryBuilder<ReportItem, Object> reportItemQb = reportItemDao.queryBuilder();
                // Takes at most one ReportItem row. When none exists, drawingClear keeps its
                // previous value and ReportItemID stays -1.
                reportItemQb.where().eq("ReportID", ReportID).and().eq("ItemID", ItemID);
                reportItemQb.limit(1);
                List<ReportItem> reportItem = reportItemDao.query(reportItemQb.prepare());
                if (reportItem.size() > 0) {
                    drawingClear = reportItem.get(0).FieldAnswer == null || reportItem.get(0).FieldAnswer.equals("");
                    ReportItemID = reportItem.get(0).ReportItemID;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return e.toString();
            }
            //Get the DocPhoto for the ItemID from the ReportPhoto table
            SQLiteDatabase con = openOrCreateDatabase("INSPECTIONDATA.db", MODE_PRIVATE, null);
            //Define a photo cursor
            Cursor Photo = con.query("ReportPhoto", new String[]{"ReportPhotoID", "ItemPhoto", "ReportID", "ItemID", "PhotoCaption"},
                    "ReportID = " + ReportID + " AND ItemID = " + ItemID, null, null, null, null);
            // Only the first matching photo row is used. Its id, caption and JPEG blob set the
            // fields and the picture.
            if (Photo.getCount() > 0) {
                Photo.moveToFirst();
                ReportPhotoID = Photo.getInt(Photo.getColumnIndex("ReportPhotoID"));
                drawingComment = Photo.getString(Photo.getColumnIndex("PhotoCaption"));
                byte[] ReportPhotoPhoto1 = Photo.getBlob(Photo.getColumnIndex("ItemPhoto"));
                Bitmap ItemDrawing = BitmapFactory.decodeByteArray(ReportPhotoPhoto1, 0, ReportPhotoPhoto1.length);
                // In drawing mode the decoded picture becomes the base, and resetCanvas copies it
                // into the overlay, dropping any strokes. In doc-photo mode it is scaled to the
                // display width instead.
                if (!isDocPhoto) {
                    drawingView.baseBitmap = ItemDrawing;
                    drawingView.resetCanvas();
                    drawingView.invalidate();
                } else {
                    Display display = getWindowManager().getDefaultDisplay();
                    //Resize image
                    float scale = (float) display.getWidth() / (float) ItemDrawing.getWidth();
                    int imageWidth = (int) (ItemDrawing.getWidth() * scale);
                    int imageHeight = (int) (ItemDrawing.getHeight() * scale);
                    Image.setImageBitmap(Bitmap.createScaledBitmap(ItemDrawing, imageWidth, imageHeight, false));
                }
                // Any stored photo marks the item as having a drawing, whatever FieldAnswer held.
                drawingClear = false;
            }
            Photo.close();
            con.close();
            //--------------- End doc Photo/Drawing Data -------------------------------

        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        }

        return "ok";
    }

    //------------------------ Save DrawingView Reports items ---------------------------------------------
    private void saveItem() {

        // The cache must be enabled, and the view invalidated, before getDrawingCache below can
        // return the current picture.
        drawingView.setDrawingCacheEnabled(true);
        drawingView.invalidate();

        try {
            //Save the ReportItem to the database
            final Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
            if (ReportItemID != -1) {
                final QueryBuilder<ReportItem, Object> reportItemQb = reportItemDao.queryBuilder();
                reportItemQb.where().eq("ReportItemID", ReportItemID);
                List<ReportItem> reportItem = reportItemDao.query(reportItemQb.prepare());
                // The row with ReportItemID is expected to still exist, since the id came from the
                // last load.
                ReportItem writeReportItem = reportItem.get(0);
                writeReportItem.FieldAnswer = "Drawing";
                drawingClear = false;
                reportItemDao.update(writeReportItem);
                // ---- Save DocPhoto/Drawing Data -----------------
                byte[] ReportPhotoArray1 = null;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap Drawing = drawingView.getDrawingCache();

                int tmpQuality;

                // A COMPRESS_PHOTOS_QUALITY of 1 selects JPEG quality 60; any other value selects
                // 95.
                if (InspectionActivity.COMPRESS_PHOTOS_QUALITY == 1) {
                    tmpQuality = 60;
                } else {
                    tmpQuality = 95;
                }

                Drawing.compress(Bitmap.CompressFormat.JPEG, tmpQuality, stream);
                ReportPhotoArray1 = stream.toByteArray();
                SQLiteDatabase con = openOrCreateDatabase("INSPECTIONDATA.db", MODE_PRIVATE, null);
                ContentValues wholePhotoValues = new ContentValues();
                if (ReportPhotoArray1 != null) {
                    wholePhotoValues.put("ItemPhoto", ReportPhotoArray1);
                }
                wholePhotoValues.put("ReportID", ReportID);
                wholePhotoValues.put("ItemID", ItemID);
                wholePhotoValues.put("PhotoCaption", drawingComment);
                // The choice between insert and update rests on ReportPhotoID as set by the last
                // loadReportItem or by the insert. An update matches by ReportID and ItemID, not by
                // ReportPhotoID.
                if (ReportPhotoID == -1) {
                    // SQLiteDatabase.insert returns the new row id as a long, or -1 on failure. It
                    // is narrowed to int here, so a failed insert leaves ReportPhotoID at -1 and
                    // the next save tries to insert again.
                    ReportPhotoID = (int) con.insert("ReportPhoto", null, wholePhotoValues);
                } else {
                    con.update("ReportPhoto", wholePhotoValues, "ReportID = " + ReportID + " AND ItemID = " + ItemID, null);
                }
                con.close();
                //---------------- End DocPhoto/Drawing Data -------------------
            }
        } catch (SQLException e) {
            // Only SQLException is caught; it is shown to the user in an ErrorDialog.
            e.printStackTrace();
            new ErrorDialog(ReportEditItemDrawing.this, e.toString());
        }
    }

    //--------------------------- delete Reports Item ----------------------------------------------------
    private void deleteItem() {

        try {
            final Dao<ReportPhoto, Object> reportPhotoDao = getHelper().getReportPhotoDao();
            final DeleteBuilder<ReportPhoto, Object> reportPhotoDb = reportPhotoDao.deleteBuilder();
            reportPhotoDb.where().eq("ReportID", ReportID).and().eq("ItemID", ItemID);
            reportPhotoDao.delete(reportPhotoDb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            new ErrorDialog(ReportEditItemDrawing.this, e.toString());
        }

        try {
            final Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
            final DeleteBuilder<ReportItem, Object> reportItemDb = reportItemDao.deleteBuilder();
            reportItemDb.where().eq("ReportID", ReportID).and().eq("ItemID", ItemID);
            reportItemDao.delete(reportItemDb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            new ErrorDialog(ReportEditItemDrawing.this, e.toString());
        }

        try {
            final Dao<ReportItemHeader, Object> reportItemHeaderDao = getHelper().getReportItemHeaderDao();
            final DeleteBuilder<ReportItemHeader, Object> reportItemHeaderDb = reportItemHeaderDao.deleteBuilder();
            reportItemHeaderDb.where().eq("ReportID", ReportID).and().eq("ItemID", ItemID);
            reportItemHeaderDao.delete(reportItemHeaderDb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            new ErrorDialog(ReportEditItemDrawing.this, e.toString());
        }
    }

    // Every operation, Home included, finishes with RESULT_OK. bDataAnswer_checkBoxHeader is true
    // only when drawingClear is exactly false, so a null flag, where no ReportItem row was found,
    // reports false.
    private void myFinish(String operation) {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("Operation", operation);
        extras.putInt("ItemID", ItemID);
        extras.putInt("PosMainList", PosMainList);
        extras.putInt("CurrentSectionIndex", CurrentSectionIndex);
        extras.putBoolean("bDataAnswer_checkBoxHeader", Boolean.FALSE.equals(drawingClear));
        intent.putExtras(extras);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A request that returns fewer than two results, such as one that was interrupted, is
        // ignored without any message.
        if (grantResults.length < 2) {
            return;
        }

        // 666 = camera request, 667 = gallery request
        if (requestCode == 666 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else if (requestCode == 667 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            startGallery();
        } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {

            new ErrorDialog(ReportEditItemDrawing.this, "Camera - At least one of the requested permissions were denied.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick or capture returns here, so ProcessPhoto is not called and
        // nothing is reloaded.
        if (resultCode != RESULT_OK) {
            Log.d(TAG, "onActivityResult: resultCode is null");
            return;
        }

        if (requestCode == RETURN_USER_GALLERY) {
            Log.d(TAG, "onActivityResult: RETURN_USER_GALLERY: Data: " + data);
            // ProcessPhoto is the instance built by startGallery, whose save task reloads the item
            // when it finishes.
            ProcessPhoto.onActivityResult(false, requestCode, resultCode, data);

        } else if (requestCode == RETURN_CAMERA) {
            Log.d(TAG, "onActivityResult: RETURN_CAMERA: Data: " + data);
        }

        if (requestCode == RETURN_CAMERA) {

            // Replaces the task set by startCamera. This one reloads the item after a successful
            // save and then, when photos are not kept locally, tidies up the camera files.
            ProcessPhoto.AsyncTask = ProcessPhoto.new SavePhotoTask() {

                @Override
                protected void onPostExecute(String result) {
                    onResult((String) result);
                }

                protected void onResult(String result) {
                    Log.d(TAG, "onActivityResult: onPostExecute: called");

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // On failure it shows the message and skips both the reload and the file
                    // cleanup.
                    if (!result.equals("ok")) {
                        new ErrorDialog(ReportEditItemDrawing.this, result);
                        return;
                    }

                    // The stored blob is read back before the temporary file is deleted below.
                    loadReportItem();

                    Cursor imageCursor = null;

                    try {
                        // Returns early when photos are kept locally; the finally block still
                        // runs, with imageCursor still null.
                        if (InspectionActivity.STORE_IN_LOCAL) {
                            return;
                        }

                        final String[] imageColumns = {MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATA};
                        final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                        // Below API 11 it uses the activity-managed query; from 11 on it uses a
                        // CursorLoader, whose loadInBackground runs on the calling thread here.
                        if (Build.VERSION.SDK_INT < 11) {
                            imageCursor = managedQuery(imageUri, imageColumns, null, null, null);
                        }

                        else if (Build.VERSION.SDK_INT >= 11) {
                            CursorLoader cursorLoader = new CursorLoader(ReportEditItemDrawing.this, imageUri, imageColumns, null, null, null);
                            imageCursor = cursorLoader.loadInBackground();

                        }

                        File currentImage = new File(ProcessPhoto._path);

                        // Remove the gallery copy of the photo if it was taken within two seconds of the saved file
                        if (imageCursor.moveToLast()) {
                            // DATE_MODIFIED is in seconds, so it is multiplied by 1000 to compare
                            // with lastModified in milliseconds. The last row of the cursor, which
                            // is queried with no sort order, is deleted only when it is 0 to 1999
                            // ms older than the saved file. For example, 1,000,500 ms against 999
                            // s gives 1500, so it is deleted.
                            if (currentImage.lastModified() - imageCursor.getLong(0) * 1000 > -1) {

                                if (currentImage.lastModified() - imageCursor.getLong(0) * 1000 < 2000) {

                                    File lastCameraPhoto = new File(imageCursor.getString(1));
                                    lastCameraPhoto.delete();
                                }
                            }
                        }
                        // The saved file is deleted whether or not a matching copy was found.
                        currentImage.delete();

                    } catch (Exception e) {
                        e.printStackTrace();
                        new ErrorDialog(ReportEditItemDrawing.this, e.toString());
                    } finally {
                        // Only cursors from the CursorLoader are closed here; the older path uses
                        // managedQuery, whose cursor the activity manages.
                        if (imageCursor != null && Build.VERSION.SDK_INT >= 11) {
                            imageCursor.close();
                        }
                    }
                }
            };

            // Starts the save of the captured photo, with false as the task's argument; the
            // callback above runs when it completes.
            ProcessPhoto.AsyncTask.execute(false); // Save photo from camera.
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause: called");

        // Dismisses the dialog field when the activity leaves the foreground.
        if (dialog != null && dialog.isShowing()) {
            Log.d(TAG, "onPause: isShowing: " + dialog.isShowing());

            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy: called");

        // Finalises and drops the current PhotoProcessing, if one was created, before the activity
        // goes away.
        if (ProcessPhoto != null) {
            Log.d(TAG, "onDestroy: ProcessPhoto is not null");

            ProcessPhoto.finalise();
            ProcessPhoto = null;
        }

        if (dialog != null && dialog.isShowing()) {
            Log.d(TAG, "onDestroy: isShowing: " + dialog.isShowing());

            dialog.dismiss();
            dialog = null;
        }
    }
}
//-------------------------------------------CLASS ReportEditItemDrawing END--------------------------------------------------
