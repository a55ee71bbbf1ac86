/*
 * Mirrors FetchTaskCallback for previews. It uses the client's previewRetryCount and resubmits
 * through loadPreview, which refuses with a disabled error while the source is inactive.
 */
package com.mitanix.dimelosdk.main;

import image.BitmapHolder;
import imageloader.ImageLoader;

import com.android.volley.VolleyError;

class PreviewTaskCallback implements ImageLoader.Callback {
    final PreviewTask task;

    PreviewTaskCallback(PreviewTask task) {
        this.task = task;
    }

    @Override
    public void onError(VolleyError error) {
        ApiClient.ApiError apiError = ApiClient.ApiError.from(error);
        // Gives up on the twelfth consecutive counted failure. No-connection errors (-3) are
        // retried without raising the count.
        if(task.apiClient.previewRetryCount > 10){
            task.apiClient.previewRetryCount = 0;
            task.callback.onError(apiError);
        } else {
            if (apiError.statusCode != -3) {
                task.apiClient.previewRetryCount++;
            }
            task.apiClient.loadPreview(task.attachment, task.callback);
        }
        task.apiClient.finishRequest(true);
    }

    @Override
    public void onSuccess(BitmapHolder bitmap, boolean cached) {
        if (bitmap == null || bitmap.bitmap == null) {
            task.callback.onSending();
        } else {
            task.apiClient.previewRetryCount = 0;
            // Cached results skip finishRequest, so only a network load releases the next waiting
            // item here.
            if (!cached) {
                task.apiClient.finishRequest(true);
            }

            task.callback.onSuccess(bitmap, cached);
        }
    }
}
