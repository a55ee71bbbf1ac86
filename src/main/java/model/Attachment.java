/*
 * Holds one attachment, built in one of two ways: locally from a bitmap, with JPEG bytes kept in
 * memory, or from a service JSON object carrying URLs and metadata. getBitmap decodes from the
 * file path first, then from the in-memory bytes. toJson sends only the name, type and size. The
 * image, video and document checks all derive from the MIME prefix.
 */
package model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import image.BitmapHolder;
import res.DrawableIds;

/**
 * A file or image of a message, a card image or an agent avatar.
 */
public class Attachment {
    public String id;
    public String url;
    public String previewUrl;
    public String fileName;
    public String mimeType;
    public String thumbnail;
    public byte[] data;
    public long size;
    public int iconResId = DrawableIds.attachIcon;
    public int[] dimensions;
    public boolean loaded;
    private String path;

    /**
     * A local image is encoded as JPEG at quality 90 and named after a random UUID plus .jpg. It
     * is marked loaded, so needsDownload is false.
     */
    Attachment(BitmapHolder holder) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        holder.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        id = UUID.randomUUID().toString();
        data = stream.toByteArray();
        fileName = id + ".jpg";
        mimeType = "image/jpeg";
        size = data.length;
        dimensions = new int[]{holder.bitmap.getWidth(), holder.bitmap.getHeight()};
        path = holder.filePath;
        loaded = true;
    }

    /**
     * For a service copy, url, type and thumbnail are null when absent and fileName is empty.
     * dimensions stays null unless both width and height are positive, so isSquare is false for a
     * missing or zero size.
     */
    Attachment(JSONObject json) {
        id = json.optString("id");
        url = json.optString("url", null);
        previewUrl = json.optString("previewUrl", null);
        fileName = json.optString("fileName", "");
        mimeType = json.optString("mimeType", null);
        thumbnail = json.optString("thumbnail", null);
        size = json.optLong("size");
        if (json.optInt("width") > 0 && json.optInt("height") > 0) {
            dimensions = new int[]{json.optInt("width"), json.optInt("height")};
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("fileName", fileName);
        json.put("mimeType", mimeType);
        json.put("size", size);
        return json;
    }

    public Bitmap getBitmap(Context context) {
        // A set file path wins over in-memory bytes. With neither, the result is null.
        if (path != null) {
            return BitmapFactory.decodeFile(path);
        } else if (data != null) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return null;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isImage() {
        return mimeType != null && mimeType.startsWith("image/");
    }

    public boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public boolean isDocument() {
        // True for any MIME type that is neither image/ nor video/, such as application/pdf. A
        // null type is not a document.
        return mimeType != null && !isImage() && !isVideo();
    }

    public boolean needsDownload() {
        // Becomes false as soon as any local source exists: the loaded flag, a path or bytes.
        return !loaded && path == null && data == null;
    }

    public boolean isSquare() {
        // 200x200 is square; 200x150 is not.
        return dimensions != null && dimensions[0] == dimensions[1];
    }
}
