package com.mitanix.dimelosdk.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import res.IdIds;

/** The README start (not part of the suite): a host launches the threads list against the running stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void launch() throws Exception {
        TestSupport.resetSdk();
        ThreadsListActivity activity = Robolectric.buildActivity(ThreadsListActivity.class, TestSupport.hostIntent(true)).setup().get();
        RecyclerView list = TestSupport.threads(activity);
        // Waits for any row, not a fixed count.
        TestSupport.pumpUntil(() -> list.getChildCount() > 0);

        System.out.println("toolbar: " + ((Toolbar) activity.findViewById(IdIds.toolbar)).getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView badge = row.findViewById(IdIds.VIEW_CONV_COUNT);
            System.out.println("row " + i + ": " + ((TextView) row.findViewById(IdIds.VIEW_CONV_NAME)).getText()
                    + " | " + ((TextView) row.findViewById(IdIds.VIEW_CONV_PREVIEW)).getText()
                    + " | " + ((TextView) row.findViewById(IdIds.VIEW_CONV_TIME)).getText()
                    + " | " + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "-"));
        }

        View window = activity.getWindow().getDecorView();
        // The decor view has its size after setup(). A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/threads-list.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/threads-list.png");
    }
}
