/*
 * Drives the delivery game screen under Robolectric against canned start and finish replies. It
 * checks the lane events the screen records, that a refused finish leaves game_dirty unset, and
 * that after ПОВТОРИТЬ the second finish reply's score and totals are shown.
 */
package com.lorbetix.customer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeliveryGameActivityTest {
    /**
     * The first finish call is refused with 409 and every later one accepted, so one run covers
     * both outcomes.
     */
    @Test public void timedLaneChangesSentAndOnlySuccessCounts() throws Exception {
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        AtomicInteger n = new AtomicInteger();
        // The start payload puts a package in lane 0 hitting at 400 ms and a cone in lane 1 at 500
        // ms, in a one-second round.
        try (TestApi api = new TestApi().json("POST /api/customer/game/delivery/start", "{\"session_token\":\"d1\",\"duration_sec\":1,\"payload\":{\"objects\":["
                + "{\"id\":1,\"lane\":0,\"kind\":\"package\",\"impact_ms\":400},{\"id\":2,\"lane\":1,\"kind\":\"cone\",\"impact_ms\":500}]}}")
                .on("POST /api/customer/game/delivery/finish", (q, b) -> n.getAndIncrement() == 0 ? TestApi.fail(409, "{\"error\":\"closed\"}")
                    : TestApi.ok("{\"score\":40,\"rating_gain\":4,\"xp_earned\":9,\"details\":{\"packages\":1}}"))) {
            Activity a = Robolectric.buildActivity(DeliveryGameActivity.class).setup().get();
            View root = a.getWindow().getDecorView();
            SharedPreferences prefs = a.getSharedPreferences("lorbetix_customer", 0);
            // Frames don't move the clock, nor does this wait, so the board starts at the test's zero.
            while (TestApi.find(root, "1s") == null) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
            // The road is taken as the second child of the hint label's parent, so changing that
            // layout breaks this lookup.
            View road = ((ViewGroup) TestApi.find(root, "Нажмите на нужную полосу").getParent()).getChildAt(1);
            ShadowLooper.idleMainLooper(200, MILLISECONDS);
            // Touching at x=1 and moving to x=2, at the far left edge, steers to lane 0 at t=200,
            // the second lane event in the expected body; the first event records lane 1 at t=0,
            // before any touch.
            road.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 9, 0));
            road.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, 9, 0));
            // Idling to t=600 passes the package's 400 ms impact in lane 0 and the cone's 500 ms
            // impact in lane 1, so one package and no hit are counted.
            ShadowLooper.idleMainLooper(400, MILLISECONDS);
            assertTrue(TestApi.texts(root).contains("Посылки: 1   ⚠ 0"));
            // The 409 reply is shown with its status and body.
            TestApi.waitFor(() -> TestApi.texts(root).contains("Не удалось открыть Delivery\nHTTP 409: {\"error\":\"closed\"}"));
            // Frames come every 16 ms, so the first one at or past 1 s is at 1008 ms.
            assertEquals("{\"session_token\":\"d1\",\"lane_events\":[{\"t\":0,\"lane\":1},{\"t\":200,\"lane\":0}],\"elapsed_ms\":1008}",
                api.lastBody.get("POST /api/customer/game/delivery/finish").toString());
            // A refused finish must not set game_dirty.
            assertFalse(prefs.getBoolean("game_dirty", false));
            // Retrying brings the accepted reply: score 40, one package, +4 Rating and +9 XP,
            // after which game_dirty is set.
            TestApi.click(root, "ПОВТОРИТЬ");
            TestApi.waitFor(() -> TestApi.find(root, "40") != null);
            assertTrue(TestApi.texts(root).contains("Посылки: 1   •   Препятствия: 0   •   +4 Rating   •   +9 XP"));
            assertTrue(prefs.getBoolean("game_dirty", false));
        }
    }
}
