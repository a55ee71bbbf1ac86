/*
 * Small view helpers. They convert dp to pixels with the display metrics, check whether a date is
 * in the current calendar year, size a count badge by its digit count, and build an oval drawable
 * with a fixed stroke.
 */
package util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class UiUtils {
    private static final int STROKE_PX = 3;

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static boolean isThisYear(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR);
    }

    // Round badge for 1 digit, wider pill for "12" and "99+"
    public static void adjustCountBadge(TextView badge, int count) {
        Context context = badge.getContext();
        // Counts above 99 take three places, as in "99+". Negative counts clamp to 0 and size as
        // one digit. For example, 12 gives length 2, so the padding is 4dp on each side.
        int length = count > 99 ? 3 : String.valueOf(Math.max(count, 0)).length();
        int size = dpToPx(context, 20);
        int padding = length == 1 ? 0 : dpToPx(context, length == 2 ? 4 : 6);
        badge.setPadding(padding, 0, padding, 0);
        badge.setMinHeight(size);
        badge.setMinWidth(size);
    }

    public static Drawable createBackgroundDrawable(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fillColor);
        // setStroke takes raw pixels, so this width does not scale with screen density.
        drawable.setStroke(STROKE_PX, strokeColor);
        return drawable;
    }
}
