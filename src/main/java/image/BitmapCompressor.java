/*
 * Runs a lossy round trip: the holder's bitmap is encoded at the given format and quality, decoded
 * back, and swapped into the holder.
 */
package image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapCompressor {
    // Re-encode the holder's bitmap and keep the decoded result in the holder
    public static void compress(BitmapHolder holder, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!holder.bitmap.compress(format, quality, out)) {
            // A failed encode leaves the holder unchanged.
            return;
        }
        byte[] bytes = out.toByteArray();
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (decoded != null) {
            Bitmap old = holder.bitmap;
            holder.bitmap = decoded;
            // The old bitmap is recycled only after the swap, so code still holding it directly
            // must not draw it afterwards.
            old.recycle();
        }
    }
}
