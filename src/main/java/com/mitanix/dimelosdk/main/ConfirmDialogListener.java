/*
 * Runs when a resend is confirmed. It shows the optional hint view, hides the anchor view, clears
 * the message's failed and pending flags and its retry count, then gives the message to the
 * session's chat manager to send again.
 */
package com.mitanix.dimelosdk.main;

import android.content.DialogInterface;
import android.view.View;

class ConfirmDialogListener implements DialogInterface.OnClickListener {

    final ConfirmClickListener confirmClickListener;

    ConfirmDialogListener(ConfirmClickListener confirmClickListener) {
        this.confirmClickListener = confirmClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (confirmClickListener.hintView != null) {
            confirmClickListener.hintView.setVisibility(View.VISIBLE);
        }
        // These are reset before resendMessage so the retry begins as neither failed nor pending,
        // with no retries counted.
        confirmClickListener.message.sendFailed = false;
        confirmClickListener.message.sendPending = false;
        confirmClickListener.anchorView.setVisibility(View.GONE);
        confirmClickListener.message.retryCount = 0;
        confirmClickListener.adapter.session.manager.resendMessage(confirmClickListener.message);
    }
}
