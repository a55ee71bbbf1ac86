package image;

import android.graphics.Bitmap;

// A bitmap and, when it has one, its local file
public class BitmapHolder {
    public Bitmap bitmap;
    public String filePath;

    public BitmapHolder(Bitmap bitmap, String filePath) {
        this.bitmap = bitmap;
        this.filePath = filePath;
    }

    public boolean isValid() {
        return bitmap != null;
    }
}
