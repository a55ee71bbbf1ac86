/*
 * Handles a tap on a reply chip. It tags the chip with its message's id and shows pressed colours
 * on the chip's text view. After 400 ms on the main thread it hands itself to ChipResetRunnable,
 * which reads these final fields to restore the colours and send the chip.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

class ChipClickListener implements View.OnClickListener {

    final model.ChipOption chip;
    final TextView textView;
    final model.CarouselItem chipGroup;
    final MessageListAdapter adapter;
    final model.ChatMessage message;
    final View rootView;

    ChipClickListener(MessageListAdapter adapter, model.ChipOption chip, model.ChatMessage message, TextView textView, model.CarouselItem chipGroup, View rootView) {
        this.adapter = adapter;
        this.chip = chip;
        this.message = message;
        this.textView = textView;
        this.chipGroup = chipGroup;
        this.rootView = rootView;
    }

    @Override
    public void onClick(View v) {

        chip.messageId = message.id;

        textView.setTextColor(adapter.style.cancelTint);

        // The last chip in the group keeps a GradientDrawable background, so it is recoloured in
        // place to keep its shape. The cast throws if that background is any other type. Other
        // chips just get a flat colour.
        if (chipGroup.options.indexOf(chip) == chipGroup.options.size() - 1) {
            GradientDrawable drawable = (GradientDrawable) textView.getBackground();
            drawable.setColor(adapter.style.iconSize);
            textView.setBackground(drawable);
        } else {
            textView.setBackgroundColor(adapter.style.iconSize);
        }

        // The delay keeps the pressed colours on screen before the action goes out.
        new Handler(Looper.getMainLooper()).postDelayed(new ChipResetRunnable(this), 400);
    }
}
