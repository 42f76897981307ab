/*
 * Checks the drawn indicator of CurvedBottomNavView on a 360 x 90 pixel view by sampling single
 * pixels. It checks that the indicator appears after setActiveState, disappears when hidden, and
 * reappears at its old place for a centre of 0.
 */
package com.lorbetix.customer;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CurvedBottomNavViewTest {
    private final CurvedBottomNavView nav = new CurvedBottomNavView(RuntimeEnvironment.getApplication());

    /** The colour drawn 40 dp down at x: inside the active circle, below the bar's top edge. */
    private int colourAt(int x) {
        // Draws the whole view into a new bitmap each time, so every sample reflects the current
        // state.
        Bitmap b = Bitmap.createBitmap(nav.getWidth(), nav.getHeight(), Bitmap.Config.ARGB_8888);
        nav.draw(new Canvas(b));
        return b.getPixel(x, 40);
    }

    @Test public void circleFollowsActiveStateAndHides() {
        nav.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY));
        nav.layout(0, 0, 360, 90);
        int blue = Color.rgb(23, 101, 232);
        assertEquals(Color.WHITE, colourAt(135));
        // 135 is 3/8 of 360, the centre of the second of four equal items.
        nav.setActiveState(135, 0, 1);
        assertEquals(blue, colourAt(135));
        nav.setIndicatorVisible(false);
        assertEquals(Color.WHITE, colourAt(135));
        // A centre of 0 keeps the last position and shows the circle again.
        nav.setActiveState(0, 0, 1);
        assertEquals(blue, colourAt(135));
        // Far from the indicator, the same row shows only the white bar.
        assertEquals(Color.WHITE, colourAt(300));
    }
}
