/*
 * Plays the find-product game against canned start and finish replies, reading uptime just before
 * each tap and comparing those points with the finish body's tap times, round and item ids and
 * elapsed time. One test finishes by finding every target. The other lets the one-second timer run
 * out, gets a failed finish, and retries into a new round, checking game_dirty and the Tajik
 * labels along the way.
 */
package com.lorbetix.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FindProductActivityTest {
    private static final String START = "/api/customer/game/find_product/start", FINISH = "/api/customer/game/find_product/finish";
    private static final String APPLE = "{\"id\":1,\"emoji\":\"🍎\",\"name_ru\":\"Яблоко\",\"name_tj\":\"Себ\"}";

    /**
     * Builds a start reply with the given duration and two rounds: round 0 targets bread (id 2)
     * among apple and bread, round 1 targets apple (id 1) among milk and apple; milk has no Tajik
     * name.
     */
    private static String start(int sec) {
        return "{\"session_token\":\"s1\",\"duration_sec\":" + sec + ",\"payload\":{\"rounds\":["
            + "{\"target\":2,\"items\":[" + APPLE + ",{\"id\":2,\"emoji\":\"🍞\",\"name_ru\":\"Хлеб\",\"name_tj\":\"Нон\"}]},"
            + "{\"target\":1,\"items\":[{\"id\":3,\"emoji\":\"🥛\",\"name_ru\":\"Молоко\"}," + APPLE + "]}]}}";
    }

    /**
     * Runs the main looper and moves the test clock forward by ms.
     */
    private static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /**
     * Same preferences file the screens use for language and game_dirty.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lorbetix_customer", 0);
    }

    /** Each tap as "ms after the first tap:round:item". */
    private static String taps(JSONObject body) throws Exception {
        // On an empty list the loop never reads index 0 and the result is the empty string; a
        // missing tap_events array throws.
        JSONArray ev = body.getJSONArray("tap_events");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ev.length(); i++) {
            JSONObject e = ev.getJSONObject(i);
            // Offsets are taken from the first event, so taps 300 ms apart give entries such as
            // 0:0:1 300:0:2.
            s.append(e.getLong("t") - ev.getJSONObject(0).getLong("t")).append(':').append(e.getInt("round")).append(':').append(e.getInt("item")).append(' ');
        }
        return s.toString();
    }

    /**
     * Taps apple (wrong in round 0), then bread (round 0's target), then apple (round 1's target):
     * one wrong tap and two finds.
     */
    @Test public void findsTheNamedProductsAndShowsTheServersResult() throws Exception {
        try (TestApi api = new TestApi().json("POST " + START, start(30)).json("POST " + FINISH,
                "{\"score\":17,\"rating_gain\":1,\"xp_earned\":3,\"details\":{\"found\":2,\"wrong\":1}}")) {
            Activity a = Robolectric.buildActivity(FindProductActivity.class).setup().get();
            View root = a.getWindow().getDecorView();
            TestApi.waitFor(() -> TestApi.texts(root).contains("Хлеб"));
            // Waiting 400 ms before the first tap is why that tap's t must be at least 400 below.
            idle(400);
            long c1 = SystemClock.uptimeMillis();
            TestApi.click(root, "🍎");
            idle(300);
            long c2 = SystemClock.uptimeMillis();
            TestApi.click(root, "🍞");
            String t = TestApi.texts(root);
            // Finding bread moves to round 1: the counter reads 1, apple is still listed and bread
            // is gone.
            assertTrue(t, t.contains("Найдено: 1") && t.contains("Яблоко") && !t.contains("Хлеб"));
            idle(500);
            long c3 = SystemClock.uptimeMillis();
            TestApi.click(root, "🍎");
            TestApi.waitFor(() -> TestApi.texts(root).contains("ГОТОВО"));
            JSONObject body = api.lastBody.get("POST " + FINISH);
            assertEquals("s1", body.getString("session_token"));
            // With idles of 300 and 500 ms, and clicks that take no looper time, this reads 0:0:1
            // 300:0:2 800:1:1.
            assertEquals("0:0:1 " + (c2 - c1) + ":0:2 " + (c3 - c1) + ":1:1 ", taps(body));
            long first = body.getJSONArray("tap_events").getJSONObject(0).getLong("t");
            assertTrue(first >= 400);
            // A completed game's elapsed_ms ends at the last tap: the first tap's t plus the gap
            // to the last tap.
            assertEquals(first + c3 - c1, body.getLong("elapsed_ms"));
            t = TestApi.texts(root);
            assertTrue(t, t.contains("17\n") && t.contains("+1 Rating") && t.contains("+3 XP"));
            // An accepted finish sets game_dirty.
            assertTrue(prefs().getBoolean("game_dirty", false));
        }
    }

    /** Time ends the round; a failed finish leaves game_dirty unset, and retry plays a fresh round. */
    @Test public void timeUpFinishesAndRetryStartsAFreshRound() throws Exception {
        // The tj language makes the screen show Tajik names such as Нон and Tajik button labels.
        prefs().edit().putString("language", "tj").apply();
        AtomicInteger finishes = new AtomicInteger();
        // The first finish answers 500, later ones succeed with score 0.
        try (TestApi api = new TestApi().json("POST " + START, start(1)).on("POST " + FINISH, (q, b) ->
                finishes.incrementAndGet() == 1 ? TestApi.fail(500, "{\"error\":\"down\"}") : TestApi.ok("{\"score\":0}"))) {
            Activity a = Robolectric.buildActivity(FindProductActivity.class).setup().get();
            View root = a.getWindow().getDecorView();
            TestApi.waitFor(() -> TestApi.texts(root).contains("Нон"));
            idle(200);
            TestApi.click(root, "🍎");
            // 200 plus 900 ms passes the one-second limit of start(1), so the timer ends the
            // round.
            idle(900);
            TestApi.waitFor(() -> TestApi.texts(root).contains("АЗ НАВ"));
            JSONObject body = api.lastBody.get("POST " + FINISH);
            // Here elapsed_ms follows the timeout, landing between 1000 and 1099 ms, not at the
            // last tap.
            assertTrue(body.toString(), body.getLong("elapsed_ms") >= 1000 && body.getLong("elapsed_ms") < 1100);
            assertEquals("0:0:1 ", taps(body));
            assertFalse(prefs().getBoolean("game_dirty", false));
            // The fresh round starts with zero found and carries no taps over from the failed one.
            TestApi.click(root, "АЗ НАВ");
            TestApi.waitFor(() -> TestApi.texts(root).contains("Ёфт шуд: 0"));
            // With no taps the second round also times out, so its finish body has an empty
            // tap_events list.
            idle(1000);
            TestApi.waitFor(() -> TestApi.texts(root).contains("ТАЙЁР"));
            assertEquals(0, api.lastBody.get("POST " + FINISH).getJSONArray("tap_events").length());
            // Retry went through start again, so START was requested twice.
            assertEquals(2, api.requests.stream().filter(r -> r.equals("POST " + START)).count());
        }
    }
}
