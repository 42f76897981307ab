package com.lorbetix.customer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Example for CurvedBottomNavView (README): a bar at a phone's width with the second of four
 * items active, then the same bar with the indicator hidden; writes target/curved_nav.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
public class CurvedBottomNavExample {
    @Test public void draw() throws Exception {
        CurvedBottomNavView nav = new CurvedBottomNavView(RuntimeEnvironment.getApplication());
        float density = nav.getResources().getDisplayMetrics().density;
        int w = Math.round(393 * density), h = Math.round(96 * density);
        nav.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        nav.layout(0, 0, w, h);
        // The active item's centre: the second of four equal items.
        nav.setActiveState(w * 3 / 8f, 0f, 1f);
        Bitmap out = Bitmap.createBitmap(w, h * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.rgb(225, 233, 245));
        nav.draw(canvas);
        nav.setIndicatorVisible(false);
        canvas.translate(0, h);
        nav.draw(canvas);
        try (FileOutputStream f = new FileOutputStream("target/curved_nav.png")) { out.compress(Bitmap.CompressFormat.PNG, 100, f); }
        System.out.println("target/curved_nav.png: notch under the active item (top), flat bar (bottom)");
    }
}
