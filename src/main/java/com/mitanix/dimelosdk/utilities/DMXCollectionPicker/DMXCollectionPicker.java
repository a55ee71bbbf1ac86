package com.mitanix.dimelosdk.utilities.DMXCollectionPicker;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import picker.PickerItem;

// Selectable chips in a row aligned by the gravity; a tap selects one and reports it
public class DMXCollectionPicker extends LinearLayout {

    public interface OnItemClickListener {
        void onClick(PickerItem item, int index);
    }

    private OnItemClickListener listener;
    /**
     * -1 means no chip is selected.
     */
    private int selectedIndex = -1;
    private int textSize;
    private int textColor;
    private int selectedTextColor;
    private int borderWidth;
    private int borderColor;
    private int selectedBorderColor;
    private int backgroundNormal;
    private int backgroundPressed;
    private int horizontalMargin;
    private int verticalMargin;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private Typeface font;

    public DMXCollectionPicker(Context context) {
        super(context);
    }

    public DMXCollectionPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Style setters only store values. They take effect at the next restyle, run by setItems,
     * clearSelection or a tap. The margins apply only to chips made by a later setItems.
     */
    public void setTextSize(int px) {
        textSize = px;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
    }

    public void setBorderWidth(int px) {
        borderWidth = px;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setSelectedBorderColor(int color) {
        selectedBorderColor = color;
    }

    public void setLayoutBackgroundColorNormal(int color) {
        backgroundNormal = color;
    }

    public void setLayoutBackgroundColorPressed(int color) {
        backgroundPressed = color;
    }

    public void setItemHorizontalMargin(int px) {
        horizontalMargin = px;
    }

    public void setItemVerticalMargin(int px) {
        verticalMargin = px;
    }

    public void setTextPaddingLeft(int px) {
        paddingLeft = px;
    }

    public void setTextPaddingRight(int px) {
        paddingRight = px;
    }

    public void setTextPaddingTop(int px) {
        paddingTop = px;
    }

    public void setTextPaddingBottom(int px) {
        paddingBottom = px;
    }

    public void setTextFont(Typeface typeface) {
        font = typeface;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces all chips and clears the selection; an empty list leaves no chips. The list is kept
     * by the click handlers, so later changes to it show in what the listener receives.
     */
    public void setItems(final List<PickerItem> items) {
        removeAllViews();
        selectedIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            TextView chip = new TextView(getContext());
            chip.setText(items.get(i).title);
            chip.setGravity(Gravity.CENTER);
            chip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A disabled picker ignores taps and keeps its selection.
                    if (!isEnabled()) {
                        return;
                    }
                    selectedIndex = index;
                    restyle();
                    if (listener != null) {
                        listener.onClick(items.get(index), index);
                    }
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
            addView(chip, params);
        }
        restyle();
    }

    public void clearSelection() {
        selectedIndex = -1;
        restyle();
    }

    private void restyle() {
        // A 16 dp corner radius, for example 48 px at density 3.
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        for (int i = 0; i < getChildCount(); i++) {
            // Every child must be a TextView; any other view added to this layout fails this cast.
            TextView chip = (TextView) getChildAt(i);
            boolean selected = i == selectedIndex;
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(radius);
            background.setColor(selected ? backgroundPressed : backgroundNormal);
            background.setStroke(borderWidth, selected ? selectedBorderColor : borderColor);
            chip.setBackground(background);
            chip.setTextColor(selected ? selectedTextColor : textColor);
            // The size is in pixels and stays 0 until setTextSize is called.
            chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            chip.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            // With no font set, the chip keeps its current typeface.
            if (font != null) {
                chip.setTypeface(font);
            }
        }
    }
}
