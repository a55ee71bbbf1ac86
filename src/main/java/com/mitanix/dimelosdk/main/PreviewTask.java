/*
 * Deferred attachment preview load. Running it hands attachment.previewUrl to the client's
 * ImageLoader, and PreviewTaskCallback handles retry or delivery.
 */
package com.mitanix.dimelosdk.main;

import image.BitmapHolder;

import model.Attachment;

class PreviewTask implements Runnable {
    final Attachment attachment;
    final ApiClient.ImageCallback<BitmapHolder> callback;
    final ApiClient apiClient;

    PreviewTask(ApiClient apiClient, Attachment attachment, ApiClient.ImageCallback<BitmapHolder> callback) {
        this.apiClient = apiClient;
        this.attachment = attachment;
        this.callback = callback;
    }

    @Override
    public void run() {
        apiClient.imageLoader.load(attachment.previewUrl, new PreviewTaskCallback(this));
    }
}
