/*
 * Loads a content URI into a BitmapHolder. It opens the URI through the context's content
 * resolver, decodes the stream with BitmapFactory and closes the stream either way, and reports a
 * failed open or decode as IOException.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import image.BitmapHolder;

public class MediaUtils {

    public static BitmapHolder loadBitmap(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        // BitmapFactory returns null rather than throwing when the data cannot be decoded.
        if (bitmap == null) {
            throw new IOException("cannot decode " + uri);
        }
        return new BitmapHolder(bitmap, null);
    }
}
