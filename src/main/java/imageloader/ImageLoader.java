package imageloader;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import network.HttpStack;
import image.BitmapHolder;

import java.util.Map;

// Image loader: bitmaps over the Volley queue, with a small memory cache.
public class ImageLoader {

    public static class Builder {
        public ImageLoaderConfig.HeaderProvider headerProvider;
    }

    public interface Callback {
        void onError(VolleyError error);

        void onSuccess(BitmapHolder bitmap, boolean cached);
    }

    /**
     * LruCache counts entries by default, so at most 16 bitmaps are kept, keyed by URL.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(16);
    private final ImageLoaderConfig.HeaderProvider headerProvider;
    private final RequestQueue queue;

    public ImageLoader(Builder builder, RequestQueue queue, HttpStack stack) {
        this.headerProvider = builder.headerProvider;
        this.queue = queue;
    }

    public void load(final String url, final Callback callback) {
        // A null URL is never looked up or cached, though the request is still made.
        Bitmap bitmap = url != null ? cache.get(url) : null;
        if (bitmap != null) {
            // A cache hit calls back at once, before load returns, with cached set to true.
            callback.onSuccess(new BitmapHolder(bitmap, null), true);
            return;
        }

        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // Null responses are not cached but are still passed to the callback.
                if (url != null && response != null)
                    cache.put(url, response);
                callback.onSuccess(new BitmapHolder(response, null), false);
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are asked for on every request; the builder must supply a header
                // provider.
                return headerProvider.getHeaders();
            }
        };
        // Volley's own cache is off; only the memory cache above is used.
        request.setShouldCache(false);
        queue.add(request);
    }
}
