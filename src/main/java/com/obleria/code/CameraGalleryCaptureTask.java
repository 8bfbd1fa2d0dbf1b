/*
 * Handles the end of a camera capture started from CameraGallery, once PhotoProcessing's save task
 * finishes. It deletes the captured file, or moves it into the DCIM folder when
 * InspectionActivity.STORE_IN_LOCAL is set. It then asks the media scanner to refresh and, on
 * "ok", selects the new photo and reloads the gallery. It reads ProcessPhoto._path and the photo
 * list from the activity, so it must be built with the PhotoProcessing that the activity holds.
 */
package com.obleria.code;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.obleria.dia.ErrorDialog;
import com.obleria.utility.PhotoProcessing;

import java.io.File;

class CameraGalleryCaptureTask
extends PhotoProcessing.SavePhotoTask {
    final CameraGallery cameraGallery;

    CameraGalleryCaptureTask(CameraGallery cameraGallery, PhotoProcessing processing) {
        // SavePhotoTask is an inner class, so it must be bound to the outer PhotoProcessing
        // instance with this form of super call.
        processing.super();
        this.cameraGallery = cameraGallery;
    }

    @Override
    protected void onPostExecute(String object) {
        this.handleResult(object);
    }

    protected void handleResult(String result) {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        try {
            File file = new File(this.cameraGallery.ProcessPhoto._path);
            if (!InspectionActivity.STORE_IN_LOCAL) {
                // The path is tried as given first, then relative to the app's files directory.
                if (file.canRead()) {
                    file.delete();
                } else {
                    file = new File(this.cameraGallery.getFilesDir() + "/" + this.cameraGallery.ProcessPhoto._path);
                    if (file.canRead()) {
                        file.delete();
                    }
                }
            } else {
                file = this.cameraGallery.RenameFilenameandMove(file);
            }
            // API 19 and above scan the one file, which is the moved file when it was moved. Older
            // versions broadcast MEDIA_MOUNTED for all of external storage.
            if (Build.VERSION.SDK_INT >= 19) {
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                Uri uri = Uri.fromFile(file);
                intent.setData(uri);
                this.cameraGallery.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("android.intent.action.MEDIA_MOUNTED", Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                this.cameraGallery.sendBroadcast(intent);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            new ErrorDialog(this.cameraGallery, exception.toString());
        }
        // Runs even if the file handling threw. The old photo count, for example 3, becomes the
        // index of the new last row once the reload finds 4.
        if (result.equals("ok")) {
            this.cameraGallery.showLastPhoto = true;
            this.cameraGallery.photoSelected = this.cameraGallery.lst_PhotoID.size();
            this.cameraGallery.BindPhotos();
        } else {
            new ErrorDialog(this.cameraGallery, result);
        }
    }
}
