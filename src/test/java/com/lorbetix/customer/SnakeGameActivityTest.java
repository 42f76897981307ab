/*
 * Tests the snake game screen against TestApi. The start reply sets a 6×6 board with a 100 ms
 * tick; swipes given straight to the board's onTouchEvent become direction events timed from the
 * round's start. The first finish is rejected and the second accepted, so the test checks the
 * error with retry, the body sent, and that game_dirty is set only on success. A second test
 * leaves the screen before start answers and checks that the late reply starts no round.
 */
package com.lorbetix.customer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SnakeGameActivityTest {
    private static void swipe(View board, float dx, float dy) {
        // Both events share time 0, so only the distance from (50, 50) decides the swipe.
        board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50 + dx, 50 + dy, 0));
    }

    @Test public void timedSwipesSentAndOnlySuccessCounts() throws Exception {
        // With no frame delay, frames run without advancing the looper clock.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        AtomicInteger n = new AtomicInteger();
        try (TestApi api = new TestApi().json("POST /api/customer/game/snake/start", "{\"session_token\":\"s1\",\"duration_sec\":60,"
                + "\"payload\":{\"tick_ms\":100,\"cols\":6,\"rows\":6,\"start\":{\"x\":1,\"y\":1},\"foods\":[{\"x\":2,\"y\":1}]}}")
                .on("POST /api/customer/game/snake/finish", (q, b) -> n.getAndIncrement() == 0 ? TestApi.fail(409, "{\"error\":\"closed\"}")
                    : TestApi.ok("{\"score\":30,\"rating_gain\":5,\"xp_earned\":12,\"details\":{\"collected\":1}}"))) {
            Activity a = Robolectric.buildActivity(SnakeGameActivity.class).setup().get();
            View root = a.getWindow().getDecorView();
            SharedPreferences prefs = a.getSharedPreferences("lorbetix_customer", 0);
            // Frames don't move the clock, nor does this wait, so the board starts at the test's zero.
            while (TestApi.find(root, "60s") == null) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
            // The board is the second child of the swipe hint's parent.
            View board = ((ViewGroup) TestApi.find(root, "Свайп ↑ ↓ ← →").getParent()).getChildAt(1);
            ShadowLooper.idleMainLooper(250, MILLISECONDS);
            assertTrue(TestApi.texts(root).contains("Товары: 1"));
            // All four swipes come at t=250, and only the downward one is recorded: the first left
            // would reverse the snake, and (5, 10) is too small to count.
            swipe(board, -100, 0);
            swipe(board, 5, 10);
            swipe(board, 0, 100);
            // Left again within the same tick would reverse the last move, still right.
            swipe(board, -100, 0);
            TestApi.waitFor(() -> TestApi.texts(root).contains("Не удалось открыть Snake\nHTTP 409: {\"error\":\"closed\"}"));
            // Only the turn down at 250 ms is sent, and the round ended at 700 ms, well before its
            // 60 s.
            assertEquals("{\"session_token\":\"s1\",\"direction_events\":[{\"t\":250,\"dir\":\"D\"}],\"elapsed_ms\":700}",
                api.lastBody.get("POST /api/customer/game/snake/finish").toString());
            // A rejected finish leaves game_dirty unset.
            assertFalse(prefs.getBoolean("game_dirty", false));
            // Retry sends finish again, and this time it succeeds.
            TestApi.click(root, "ПОВТОРИТЬ");
            TestApi.waitFor(() -> TestApi.find(root, "30") != null);
            assertTrue(TestApi.texts(root).contains("Собрано: 1   •   +5 Rating   •   +12 XP"));
            assertTrue(prefs.getBoolean("game_dirty", false));
        }
    }

    @Test public void leftBeforeTheBoardArrivesStaysClosed() throws Exception {
        CountDownLatch left = new CountDownLatch(1);
        // The start route waits until the screen is gone, or at most 5 s.
        try (TestApi api = new TestApi().on("POST /api/customer/game/snake/start", (q, b) -> { left.await(5, SECONDS); return TestApi.ok("{\"session_token\":\"s1\",\"duration_sec\":60}"); })) {
            ActivityController<SnakeGameActivity> c = Robolectric.buildActivity(SnakeGameActivity.class).setup();
            View root = c.get().getWindow().getDecorView();
            TestApi.waitFor(() -> api.requests.contains("POST /api/customer/game/snake/start"));
            c.pause().stop().destroy();
            left.countDown();
            // Waits for the "snake-start" thread to end, so whatever it posted to the main looper
            // is queued.
            TestApi.waitFor(() -> TestApi.ended("snake-start"));
            // Sixty seconds covers the whole round's duration; the loading text remains, so the
            // late reply started nothing.
            ShadowLooper.idleMainLooper(60, SECONDS);
            assertTrue(TestApi.texts(root).contains("Готовим Snake..."));
        }
    }
}
