package com.mitanix.dimelosdk.utilities.DMXCollectionPicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import picker.PickerItem;

// Selectable chips laid out in rows that wrap, each row aligned by the gravity
public class DMXCollectionPicker extends LinearLayout {

    public interface OnItemClickListener {
        void onClick(PickerItem item, int index);
    }

    private final List<PickerItem> items = new ArrayList<>();
    private final List<TextView> chips = new ArrayList<>();
    private OnItemClickListener listener;
    private int selectedIndex = -1;
    private int gravity;

    private float textSize;
    private int textColor = Color.BLACK;
    private int selectedTextColor = Color.WHITE;
    private int borderWidth = 1;
    private int borderColor = Color.GRAY;
    private int selectedBorderColor = Color.DKGRAY;
    private int backgroundNormal = Color.TRANSPARENT;
    private int backgroundPressed = Color.GRAY;
    private int horizontalMargin;
    private int verticalMargin;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private Typeface font;

    public DMXCollectionPicker(Context context) {
        this(context, null);
    }

    public DMXCollectionPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
    }

    public void setTextSize(int px) { textSize = px; restyle(); }
    public void setTextColor(int color) { textColor = color; restyle(); }
    public void setSelectedTextColor(int color) { selectedTextColor = color; restyle(); }
    public void setBorderWidth(int px) { borderWidth = px; restyle(); }
    public void setBorderColor(int color) { borderColor = color; restyle(); }
    public void setSelectedBorderColor(int color) { selectedBorderColor = color; restyle(); }
    public void setLayoutBackgroundColorNormal(int color) { backgroundNormal = color; restyle(); }
    public void setLayoutBackgroundColorPressed(int color) { backgroundPressed = color; restyle(); }
    public void setItemHorizontalMargin(int px) { horizontalMargin = px; requestLayout(); }
    public void setItemVerticalMargin(int px) { verticalMargin = px; requestLayout(); }
    public void setTextPaddingLeft(int px) { paddingLeft = px; restyle(); }
    public void setTextPaddingRight(int px) { paddingRight = px; restyle(); }
    public void setTextPaddingTop(int px) { paddingTop = px; restyle(); }
    public void setTexPaddingBottom(int px) { paddingBottom = px; restyle(); }
    public void setTextFont(Typeface typeface) { font = typeface; restyle(); }

    @Override
    public void setGravity(int gravity) {
        // also called from LinearLayout's constructor, before field initialisers run
        this.gravity = gravity;
        super.setGravity(gravity);
        requestLayout();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<PickerItem> newItems) {
        removeAllViews();
        items.clear();
        chips.clear();
        selectedIndex = -1;
        if (newItems != null) {
            items.addAll(newItems);
        }
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            TextView chip = new TextView(getContext());
            chip.setText(items.get(i).title);
            chip.setGravity(Gravity.CENTER);
            chip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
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
            chips.add(chip);
            addView(chip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        restyle();
    }

    public void clearSelection() {
        selectedIndex = -1;
        restyle();
    }

    private void restyle() {
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        for (int i = 0; i < chips.size(); i++) {
            TextView chip = chips.get(i);
            boolean selected = i == selectedIndex;
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(radius);
            background.setColor(selected ? backgroundPressed : backgroundNormal);
            background.setStroke(borderWidth, selected ? selectedBorderColor : borderColor);
            chip.setBackground(background);
            chip.setTextColor(selected ? selectedTextColor : textColor);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            chip.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            if (font != null) {
                chip.setTypeface(font);
            }
            chip.setSelected(selected);
        }
    }

    // Flow layout: children fill a row, then wrap to the next one
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int rowWidth = 0, rowHeight = 0, widest = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            if (rowWidth > 0 && rowWidth + horizontalMargin + w > available) {
                widest = Math.max(widest, rowWidth);
                height += rowHeight + verticalMargin;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth > 0 ? horizontalMargin : 0) + w;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        widest = Math.max(widest, rowWidth);
        height += rowHeight;
        setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        int start = 0;
        while (start < getChildCount()) {
            int rowWidth = 0, rowHeight = 0, end = start;
            for (; end < getChildCount(); end++) {
                View child = getChildAt(end);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                int w = child.getMeasuredWidth();
                if (rowWidth > 0 && rowWidth + horizontalMargin + w > available) {
                    break;
                }
                rowWidth += (rowWidth > 0 ? horizontalMargin : 0) + w;
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            int left = getPaddingLeft() + offset(available - rowWidth);
            for (int i = start; i < end; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                left += child.getMeasuredWidth() + horizontalMargin;
            }
            top += rowHeight + verticalMargin;
            start = end;
        }
    }

    private int offset(int free) {
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.CENTER_HORIZONTAL) {
            return Math.max(free, 0) / 2;
        } else if (horizontal == Gravity.RIGHT) {
            return Math.max(free, 0);
        }
        return 0;
    }
}
