/*
 * Asks the user to confirm before a message is sent again. The dialog cannot be cancelled by back
 * or an outside tap. The negative button only closes it. The positive button runs
 * ConfirmDialogListener, which reads this listener's message, views and adapter.
 */
package com.mitanix.dimelosdk.main;

import android.app.AlertDialog;
import android.view.View;

import res.StringIds;

class ConfirmClickListener implements View.OnClickListener {

    final model.ChatMessage message;
    final MessageListAdapter adapter;
    final View hintView;
    final View anchorView;

    ConfirmClickListener(MessageListAdapter adapter, View anchorView, View hintView, model.ChatMessage message) {
        this.adapter = adapter;
        this.anchorView = anchorView;
        this.hintView = hintView;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(anchorView.getContext())
                .setCancelable(false)
                .setMessage(anchorView.getContext().getResources().getString(StringIds.confirmDialogMessage))
                .setPositiveButton(StringIds.confirmDialogPositive, new ConfirmDialogListener(this))
                .setNegativeButton(StringIds.confirmDialogNegative, null)
                .show();
    }
}
