/*
 * Draws the image into an offscreen layer, then draws the shape drawable into a second layer
 * composited with DST_IN, so the image survives only where the shape is opaque. setShapeDrawable
 * swaps the mask and asks for a redraw.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

// ImageView whose content is clipped to the alpha of a shape drawable
public class DMXShapesImage extends AppCompatImageView {
    private Drawable shape;
    private final Paint maskPaint = new Paint();

    public DMXShapesImage(Context context) {
        this(context, null);
    }

    public DMXShapesImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public void setShapeDrawable(Drawable drawable) {
        // mutate() gives this view its own drawable state, so changes made through it do not reach
        // other drawables loaded from the same resource.
        shape = drawable != null ? drawable.mutate() : null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no mask, or before layout has given the view a size, the image is drawn unclipped.
        if (shape == null || getWidth() == 0 || getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        // Restoring this layer first merges the shape into the image layer with DST_IN. Restoring
        // the outer layer then puts the clipped result on the canvas, so the two restores must
        // stay in this order.
        int mask = canvas.saveLayer(0, 0, getWidth(), getHeight(), maskPaint);
        shape.setBounds(0, 0, getWidth(), getHeight());
        shape.draw(canvas);
        canvas.restoreToCount(mask);
        canvas.restoreToCount(layer);
    }
}
