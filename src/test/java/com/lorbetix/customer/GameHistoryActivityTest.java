/*
 * Checks that the history screen lists entries in the order the server sends them, each with an
 * emoji for its game key, the score, the play time shown day first without seconds, and the gains.
 * It also checks that a failed load offers retry, which then shows the empty state.
 */
package com.lorbetix.customer;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameHistoryActivityTest {
    private static final String H = "GET /api/customer/game/history";

    @Test public void showsGamesAsServerOrdersThem() throws Exception {
        // Each played_at comes with seconds; the expected text keeps only hours and minutes, with
        // the day first.
        try (TestApi api = new TestApi().json(H, "{\"items\":["
                + "{\"key\":\"snake\",\"title_ru\":\"Змейка\",\"score\":120,\"rating_gain\":12,\"xp_earned\":24,\"played_at\":\"2026-12-17 09:14:04\"},"
                + "{\"key\":\"delivery\",\"title_ru\":\"Доставка\",\"score\":30,\"rating_gain\":3,\"xp_earned\":6,\"played_at\":\"2026-12-16 18:05:00\"}]}")) {
            View root = Robolectric.buildActivity(GameHistoryActivity.class).setup().get().getWindow().getDecorView();
            TestApi.waitFor(() -> TestApi.texts(root).contains("Доставка"));
            String t = TestApi.texts(root);
            assertTrue(t, t.contains("🐍\nЗмейка\nОчки: 120\n17.12.2026 09:14\n+12 Rating\n+24 XP\n🚚\nДоставка\nОчки: 30\n16.12.2026 18:05\n+3 Rating\n+6 XP"));
        }
    }

    @Test public void errorRetryThenEmpty() throws Exception {
        int[] n = {0};
        // The first load answers 500 and later ones an empty list, so retry leads to the
        // empty-state text.
        try (TestApi api = new TestApi().on(H, (q, b) -> n[0]++ == 0 ? TestApi.fail(500, "{}") : TestApi.ok("{\"items\":[]}"))) {
            View root = Robolectric.buildActivity(GameHistoryActivity.class).setup().get().getWindow().getDecorView();
            TestApi.waitFor(() -> TestApi.texts(root).contains("История не загрузилась"));
            TestApi.click(root, "ПОВТОРИТЬ");
            TestApi.waitFor(() -> TestApi.texts(root).contains("Вы ещё не играли"));
        }
    }
}
