/*
 * Runs the camera once per activity instance, then passes its outcome on through the photo file
 * and closes.
 */
package com.garlator.dyrz.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import com.garlator.dyrz.api.AuthUserInfo;
import com.garlator.dyrz.utils.Utils;

import java.io.ByteArrayOutputStream;

/**
 * Takes the face photo for the three-element check with the camera, stores it Base64 in
 * "dyfacePhoto.data" and hands on to AuthUserInfo.authUser(). Without a photo the file is removed,
 * so authUser() reports its own "no photo" result.
 */
public class DYTakePhotoActivity extends Activity {
    private static final int REQUEST_CAMERA = 1;
    private static final String PHOTO_FILE = "dyfacePhoto.data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation launches the camera; after recreation, the pending result still
        // arrives in onActivityResult.
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            } catch (ActivityNotFoundException e) {
                onPhoto(null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA) {
            // A cancel, a null intent or a missing data extra each give null; without an output
            // file, the capture intent returns only a small thumbnail in "data".
            Bitmap photo = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
            onPhoto(photo);
        }
    }

    private void onPhoto(Bitmap photo) {
        if (photo != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Stored as JPEG at quality 90, then Base64 without line breaks.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            Utils.saveFile(this, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), PHOTO_FILE);
        } else {
            // Deleting removes a photo left from an earlier run, so it can't be taken for this
            // one.
            deleteFile(PHOTO_FILE);
        }
        // authUser() runs after the file is written or removed, because it reads the photo from
        // that file.
        AuthUserInfo.getInstance().authUser();
        finish();
    }
}
