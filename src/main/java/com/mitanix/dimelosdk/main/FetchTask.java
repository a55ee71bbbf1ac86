/*
 * Deferred image load by URL. Running it hands the URL to the client's ImageLoader, and
 * FetchTaskCallback decides whether to retry or deliver the result.
 */
package com.mitanix.dimelosdk.main;

import image.BitmapHolder;

class FetchTask implements Runnable {
    final String url;
    final ApiClient.ImageCallback<BitmapHolder> callback;
    final ApiClient apiClient;

    FetchTask(ApiClient apiClient, String url, ApiClient.ImageCallback<BitmapHolder> callback) {
        this.apiClient = apiClient;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        apiClient.imageLoader.load(url, new FetchTaskCallback(this));
    }
}
