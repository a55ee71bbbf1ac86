/*
 * Error handler for sendMessage. Lost-connection failures are resent after a delay, up to three
 * times per message; other failures go straight to the callback.
 */
package com.mitanix.dimelosdk.main;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import model.ChatMessage;

import org.json.JSONObject;

class RetryErrorListener implements Response.ErrorListener {
    final ChatMessage message;
    final ApiClient.RequestCallback<JSONObject> callback;
    final ApiClient apiClient;

    RetryErrorListener(ApiClient apiClient, ChatMessage message, ApiClient.RequestCallback<JSONObject> callback) {
        this.apiClient = apiClient;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The queue is not advanced on failure; finishRequest(false) only notifies the session
        // listener.
        apiClient.finishRequest(false);
        ApiClient.ApiError apiError = ApiClient.ApiError.from(error);
        // retryCount belongs to the message, so each message has its own limit of three resends.
        if (apiError.statusCode == -3 && message.retryCount < 3) {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable retry = new RetryRunnable(this);
            // The delay is 5000 ms for the first resend, then retryCount times 10000: 10000 ms at
            // count 1 and 20000 ms at count 2. The Handler runs the resend on the main thread.
            handler.postDelayed(retry, message.retryCount == 0 ? 5000 : message.retryCount * 10000);
        } else {
            callback.onError(apiError);
        }

    }
}
