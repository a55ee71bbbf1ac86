/*
 * Runs 400 ms after a chip tap. It puts back the chip's normal text and background colours using
 * the same last-chip rule as ChipClickListener. Only after that does it send the chip as an action
 * through the adapter's host.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import res.ColorIds;

class ChipResetRunnable implements Runnable {

    final ChipClickListener listener;

    ChipResetRunnable(ChipClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.textView.setTextColor(listener.adapter.style.menuTint);
        // The last chip's GradientDrawable is recoloured so its shape stays; the others take a
        // flat colour.
        if (listener.chipGroup.options.indexOf(listener.chip) == listener.chipGroup.options.size() - 1) {
            GradientDrawable drawable = (GradientDrawable) listener.textView.getBackground();
            drawable.setColor(ContextCompat.getColor(listener.rootView.getContext(), ColorIds.chipBackground));
            listener.textView.setBackground(drawable);
        } else {
            listener.textView.setBackgroundColor(ContextCompat.getColor(listener.rootView.getContext(), ColorIds.chipBackground));
        }

        listener.adapter.host.sendAction(listener.chip);
    }
}
