/*
 * Plays the basket game against canned start and finish replies. The first test moves the basket
 * to column 0 with one touch and checks the counters, the shown result, the finish body's last
 * basket event and game_dirty. The second makes start fail once and finish always fail, checking
 * that retry starts again and that the error leaves game_dirty unset.
 */
package com.lorbetix.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    // Column 0: a product then something else; column 3: a product the basket misses.
    private static final String START = "{\"session_token\":\"s1\",\"duration_sec\":2,\"payload\":{\"columns\":4,\"fall_ms\":1000,\"items\":["
        + "{\"id\":1,\"column\":0,\"kind\":\"product\",\"emoji\":\"🍎\",\"spawn_ms\":0,\"land_ms\":1000},"
        + "{\"id\":2,\"column\":0,\"kind\":\"other\",\"emoji\":\"🧱\",\"spawn_ms\":100,\"land_ms\":1100},"
        + "{\"id\":3,\"column\":3,\"kind\":\"product\",\"emoji\":\"🍌\",\"spawn_ms\":200,\"land_ms\":1200}]}}";
    /**
     * The reply's totals (caught 7) differ from what the round played, so seeing them proves the
     * result screen shows the server's numbers.
     */
    private static final String DONE = "{\"ok\":true,\"score\":70,\"rating_gain\":7,\"xp_earned\":14,\"details\":{\"caught\":7,\"missed\":2,\"other\":1}}";

    @Test public void catchesProductsAndSendsTheRound() throws Exception {
        try (TestApi api = new TestApi().json("POST /api/customer/game/basket/start", START).json("POST /api/customer/game/basket/finish", DONE)) {
            Activity a = Robolectric.buildActivity(GameActivity.class).setup().get();
            View root = a.getWindow().getDecorView();
            TestApi.waitFor(() -> TestApi.texts(root).contains("Поймано: 0"));
            ShadowLooper.idleMainLooper(300, MILLISECONDS);
            View game = game(root);
            // A touch at x=5 is at the far left, which moves the basket to column 0 at about 300
            // ms.
            game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 50, 0));
            // By 1300 ms the apple (1000 ms) and brick (1100 ms) have reached column 0 and the
            // banana (1200 ms) has landed in column 3, giving Поймано: 1 and ✖ 1.
            ShadowLooper.idleMainLooper(1000, MILLISECONDS);
            String t = TestApi.texts(root);
            assertTrue(t, t.contains("Поймано: 1   ✖ 1"));
            // Another 800 ms reaches 2100 ms, past the two-second duration, so the round ends and
            // finish is sent.
            ShadowLooper.idleMainLooper(800, MILLISECONDS);
            TestApi.waitFor(() -> TestApi.texts(root).contains("ГОТОВО"));
            t = TestApi.texts(root);
            assertTrue(t, t.contains("70") && t.contains("Поймано: 7") && t.contains("+7 Rating") && t.contains("+14 XP"));
            JSONObject body = api.lastBody.get("POST /api/customer/game/basket/finish");
            assertEquals("s1", body.getString("session_token"));
            assertTrue(body.toString(), body.getLong("elapsed_ms") >= 2000);
            JSONArray ev = body.getJSONArray("basket_events");
            // The last basket event is the move to column 0, timed at the touch: 300 ms of idling
            // plus any startup time, within 350.
            assertEquals(0, ev.getJSONObject(ev.length() - 1).getInt("column"));
            long moved = ev.getJSONObject(ev.length() - 1).getLong("t");
            assertTrue(ev.toString(), moved >= 300 && moved <= 350);
            assertTrue(a.getSharedPreferences("lorbetix_customer", 0).getBoolean("game_dirty", false));
        }
    }

    @Test public void failuresShowErrorCardAndRetryStartsAgain() throws Exception {
        AtomicInteger starts = new AtomicInteger();
        try (TestApi api = new TestApi()
                .on("POST /api/customer/game/basket/start", (q, b) -> starts.incrementAndGet() == 1 ? TestApi.fail(500, "{}") : TestApi.ok(START))
                .on("POST /api/customer/game/basket/finish", (q, b) -> TestApi.fail(400, "{\"error\":\"invalid_session\"}"))) {
            Activity a = Robolectric.buildActivity(GameActivity.class).setup().get();
            View root = a.getWindow().getDecorView();
            TestApi.waitFor(() -> TestApi.texts(root).contains("ПОВТОРИТЬ"));
            TestApi.click(root, "ПОВТОРИТЬ");
            // The finish error code is shown on the card.
            TestApi.waitFor(() -> TestApi.texts(root).contains("invalid_session"));
            assertEquals(2, starts.get());
            // The card again offers retry, and the failed finish leaves game_dirty unset.
            assertTrue(TestApi.texts(root).contains("ПОВТОРИТЬ"));
            assertFalse(a.getSharedPreferences("lorbetix_customer", 0).getBoolean("game_dirty", false));
        }
    }

    /**
     * Depth-first search for the first view whose class's simple name is BasketView; returns null
     * if there is none.
     */
    private static View game(View v) {
        if (v.getClass().getSimpleName().equals("BasketView")) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = game(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }
}
