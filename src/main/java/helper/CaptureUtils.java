/*
 * Starts a camera activity that writes its photo to a new temp file, and keeps that file's path in
 * one static field until the file is decoded and deleted. Calls must go captureImage, then
 * createBitmap once the result arrives, then finishCapture. A second capture before finishing
 * overwrites the path and leaves the first file behind.
 */
package helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

import util.Logger;

// Camera capture into a temp file; the file path is kept until finishCapture
public class CaptureUtils {
    private static String capturePath;

    public static void captureImage(Activity activity, int requestCode) {
        File dir = activity.getExternalCacheDir();
        if (dir == null) {
            // Falls back to internal cache when external storage is unavailable.
            dir = activity.getCacheDir();
        }
        try {
            File file = File.createTempFile("capture_", ".jpg", dir);
            capturePath = file.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            activity.startActivityForResult(intent, requestCode);
        } catch (IOException e) {
            Logger.error("cannot create capture file: " + e.getMessage());
            // After a failure no path is kept, so createBitmap returns null.
            capturePath = null;
        }
    }

    public static Bitmap createBitmap() {
        if (capturePath == null) {
            return null;
        }
        return BitmapFactory.decodeFile(capturePath);
    }

    public static void finishCapture(Activity activity) {
        if (capturePath != null) {
            new File(capturePath).delete();
            capturePath = null;
        }
    }
}
