/*
 * Tests the reward screen: the amount stays hidden while a countdown from 3 runs, and back does
 * nothing until the countdown ends, when the amount and logo are fully shown and back closes the
 * screen.
 */
package com.lorbetix.customer;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SecretBonusRewardActivityTest {
    @Test public void amountShowsAfterCountdown() {
        // The amount 12.5 is shown as "+12.50 сомони".
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SecretBonusRewardActivity.class).putExtra("reward_amount", 12.5).putExtra("title", "Бонус недели");
        Activity a = Robolectric.buildActivity(SecretBonusRewardActivity.class, i).setup().get();
        View root = a.getWindow().getDecorView();
        View amount = TestApi.find(root, "+12.50 сомони");
        assertTrue(TestApi.find(root, "Бонус недели") != null && TestApi.find(root, "3") != null);
        assertEquals(0f, amount.getAlpha(), 0);
        // Back during the countdown does not close the screen.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // Five seconds is enough for the countdown and the fade-ins to finish.
        ShadowLooper.idleMainLooper(5, SECONDS);
        ImageView logo = root.findViewWithTag("logo");
        assertTrue(TestApi.find(root, "1") != null && amount.getAlpha() == 1f && logo.getAlpha() == 1f && logo.getImageAlpha() == 255);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
