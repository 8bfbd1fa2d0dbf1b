/*
 * Handles the end of a photo save for a report item. It closes the progress dialog and refreshes
 * the photo button's count. Unless photos are stored locally, it deletes the working photo file
 * and possibly a matching media store image. onPostExecute simply forwards to onResult. Below API
 * 11 the media store lookup uses managedQuery, and from 11 up it uses a CursorLoader; both apply
 * the same two-second rule. A result other than "ok", or an exception during cleanup, is passed to
 * an ErrorDialog.
 */
package com.obleria.code;

import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.obleria.R;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.PhotoProcessing;

import java.io.File;

class ReportEditItemPhotoTask extends PhotoProcessing.SavePhotoTask {
    final ReportEditItem item;

    ReportEditItemPhotoTask(ReportEditItem item, PhotoProcessing processing) {
        processing.super();
        this.item = item;
    }

    @Override
    protected void onPostExecute(String result) {
        onResult(result);
    }

    protected void onResult(String result) {
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if(result.equals("ok")) {
            // The label is the photos string followed by the current count in parentheses, for
            // example the string then " (3)" for three photos.
            item.btn_Photo.setText(item.getResources().getString(R.string.words_photos) +" (" + String.valueOf(item.getPhotosAmt()) + ")");

            if(!(InspectionActivity.STORE_IN_LOCAL)) {
                // before deleting the photo we delete the newest image in the media store
                // if it was saved less than 2 seconds before the photo
                if(Build.VERSION.SDK_INT < 11) {
                    try {
                        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        String[] projection = { MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATA };
                        // managedQuery hands the cursor's lifecycle to the activity, and this
                        // branch does not close it.
                        Cursor imageCursor = item.managedQuery(imageUri,
                                projection, // Which columns to return
                                null,       // Which rows to return (all rows)
                                null,       // Selection arguments (none)
                                null        // Ordering
                        );

                        File f1 = new File(item.ProcessPhoto._path);
                        // With no ordering given, moveToLast lands on the provider's last row. An
                        // empty result skips the media store deletion, but the photo file is still
                        // deleted.
                        if (imageCursor.moveToLast()) {
                            // DATE_MODIFIED is in seconds, so it is scaled to milliseconds before
                            // it is compared with lastModified(). For example, a file at
                            // 1,000,001,500 ms and a row at 1,000,000 s give a diff of 1500, which
                            // lies in the 0 to 1999 range, so the row's file is deleted.
                            long diff = f1.lastModified() - imageCursor.getLong(0) * 1000;
                            if(diff > -1) {
                                if((f1.lastModified() - (imageCursor.getLong(0) * 1000)) < 2000) {
                                    File f2 = new File(imageCursor.getString(1));
                                    f2.delete();
                                }
                            }
                        }
                        f1.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorDialog dia = new ErrorDialog(item, e.toString());
                    }
                } else if (Build.VERSION.SDK_INT >= 11) {
                    try {
                        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        String[] projection = { MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATA };
                        CursorLoader cursorLoader = new CursorLoader (item, imageUri, projection, null, null, null);
                        // loadInBackground is called directly, so the query runs synchronously
                        // inside this method.
                        Cursor imageCursor = cursorLoader.loadInBackground();

                        File f1 = new File(item.ProcessPhoto._path);
                        if (imageCursor.moveToLast()) {
                            long diff = f1.lastModified() - imageCursor.getLong(0) * 1000;
                            if(diff > -1) {
                                if((f1.lastModified() - (imageCursor.getLong(0) * 1000)) < 2000) {
                                    File f2 = new File(imageCursor.getString(1));
                                    f2.delete();
                                }
                            }
                        }
                        // The activity does not manage this cursor, so it is closed here.
                        imageCursor.close();
                        f1.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorDialog dia = new ErrorDialog(item, e.toString());
                    }
                }
            }
        } else {
            ErrorDialog dia = new ErrorDialog(item, result);
        }
    }
}
