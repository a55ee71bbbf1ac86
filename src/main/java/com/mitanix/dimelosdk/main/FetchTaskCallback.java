/*
 * Handles the outcome of a FetchTask. A failure is retried by calling fetchImage again until the
 * client-wide fetchRetryCount passes 10. A success resets that count and reaches the caller's
 * callback.
 */
package com.mitanix.dimelosdk.main;

import image.BitmapHolder;
import imageloader.ImageLoader;

import com.android.volley.VolleyError;

class FetchTaskCallback implements ImageLoader.Callback{
    final FetchTask task;

    FetchTaskCallback(final FetchTask task) {
        this.task = task;
    }

    @Override
    public void onError(VolleyError error) {
        ApiClient.ApiError apiError = ApiClient.ApiError.from(error);

        // The count starts at 0, so the error reaches the callback on the twelfth consecutive
        // counted failure, when the count is 11. Status -3 (no connection) leaves the count
        // unchanged.
        if (task.apiClient.fetchRetryCount > 10) {
            task.apiClient.fetchRetryCount = 0;
            task.callback.onError(apiError);
        } else {
            if (apiError.statusCode != -3) {
                task.apiClient.fetchRetryCount++;
            }
            task.apiClient.fetchImage(task.url, task.callback);
        }
        // Runs after either branch and releases the next waiting item, even though this load
        // failed.
        task.apiClient.finishRequest(true);
    }

    @Override
    public void onSuccess(BitmapHolder bitmap, boolean cached) {
        // A missing bitmap is passed on as onSending and handling ends here, without finishRequest
        // or a count reset.
        if (bitmap == null || bitmap.bitmap == null) {
            task.callback.onSending();
            return;
        }

        task.apiClient.fetchRetryCount = 0;
        if (!cached) {
            task.apiClient.finishRequest(true);
        }
        task.callback.onSuccess(bitmap, cached);
    }
}
