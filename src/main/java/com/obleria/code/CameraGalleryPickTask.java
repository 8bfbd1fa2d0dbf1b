/*
 * Finishes a photo pick started from CameraGallery. The temporary file at ProcessPhoto._path is
 * always deleted, first as given and then under the app's files directory. Nothing is moved or
 * scanned. On "ok" the task selects the new last photo and reloads the gallery; any other result
 * string is shown in an error dialog.
 */
package com.obleria.code;

import com.obleria.dia.ErrorDialog;
import com.obleria.utility.PhotoProcessing;

import java.io.File;

class CameraGalleryPickTask
extends PhotoProcessing.SavePhotoTask {
    final CameraGallery cameraGallery;

    CameraGalleryPickTask(CameraGallery cameraGallery, PhotoProcessing processing) {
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
            if (file.canRead()) {
                file.delete();
            } else {
                File file2 = new File(this.cameraGallery.getFilesDir() + "/" + this.cameraGallery.ProcessPhoto._path);
                if (file2.canRead()) {
                    file2.delete();
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            new ErrorDialog(this.cameraGallery, exception.toString());
        }
        // photoSelected is set to the old photo count, which after the reload is the index of the
        // newly added last row.
        if (result.equals("ok")) {
            this.cameraGallery.showLastPhoto = true;
            this.cameraGallery.photoSelected = this.cameraGallery.lst_PhotoID.size();
            this.cameraGallery.BindPhotos();
        } else {
            new ErrorDialog(this.cameraGallery, result);
        }
    }
}
