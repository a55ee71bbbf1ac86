/*
 * Resends a failed message through sendMessage, which rebuilds the multipart body and attaches a
 * new RetryErrorListener, then raises the message's retry count.
 */
package com.mitanix.dimelosdk.main;

class RetryRunnable implements Runnable {

    final RetryErrorListener listener;

    RetryRunnable(RetryErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.apiClient.sendMessage(listener.message, listener.callback);
        listener.message.retryCount++;
    }
}
