package com.mitanix.dimelosdk.main;

import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Broadcast Receiver that retrieves sdk parameters from received intents.
 * Initializes the SdkSession with these parameters.
 * A reply is being sent in the current thread.
 */
public class ReplyBroadcastReceiver extends BroadcastReceiver {
    // Notification Manager handed to the reply callback
    private NotificationManager notificationManager;

    /**
     * Runs for an inline reply from a notification, possibly before any activity has configured
     * the session, so setup values are taken from the intent extras.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Extract the reply typed by user
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        // Without RemoteInput results there is no typed reply to send.
        if (remoteInput == null) {
            return;
        }
        String reply = remoteInput.getString("KEY_INLINE_REPLY");

        // Initialize the SDK if needed
        if (!SdkSession.isInitialized()) {
            // setup must come before applyConfiguration, which goes through getInstance.
            SdkSession.setup(context);
            SdkSession.getInstance().applyConfiguration(
                    intent.getStringExtra("mitanix_device_token"),
                    intent.getStringExtra("mitanix_api_key"),
                    intent.getBooleanExtra("mitanix_debug", false),
                    intent.getStringExtra("mitanix_api_secret"),
                    intent.getStringExtra("mitanix_domain_name"),
                    intent.getStringExtra("mitanix_host_name"),
                    intent.getStringExtra("mitanix_messageContext_info"),
                    intent.getStringExtra("mitanix_authentication_info"),
                    intent.getStringExtra("mitanix_user_identifier"),
                    intent.getStringExtra("mitanix_user_name"),
                    intent.getStringExtra("mitanix_jwt"),
                    intent.hasExtra("rc_threadUuid") ? intent.getStringExtra("rc_threadUuid") : null,
                    intent.getBooleanExtra("rc_threadEnabled", false)
            );
        }

        // This runs even when the session was already set up, but only in debug mode is the thread
        // uuid applied as client token.
        if (SdkSession.getInstance().getDebugEnabled() && intent.hasExtra("rc_threadUuid")) {
            SdkSession.getInstance().setClientToken(intent.getStringExtra("rc_threadUuid"));
        }

        // Get the NotificationManager used by the reply callback
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The manager is passed to the callback that runs once the reply has been sent.
        ChatManager.MessageCallback<Void> callback = SdkSession.getInstance().createNotificationCallback(notificationManager);

        SdkSession.getInstance().sendReply(reply, callback);
    }
}
