package com.lorbetix.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameCenterActivityTest {
    private static final String GAMES = "{\"profile\":{\"display_name\":\"Ali Valiev\",\"level\":3,\"rating_points\":120},"
        + "\"vsc\":{\"balance\":40,\"bonus_balance\":12.5},\"rating\":{\"my_rank\":2,\"my_rating\":120},"
        + "\"social\":{\"friends_count\":2,\"incoming_requests\":1},"
        + "\"games\":[{\"key\":\"basket\",\"title_ru\":\"Корзина\"},{\"key\":\"piano\",\"title_ru\":\"Пианино\"}]}";

    @Test public void hubShowsProfileAndOpensGames() throws Exception {
        try (TestApi api = new TestApi().json("GET /api/customer/games", GAMES)) {
            Activity a = Robolectric.buildActivity(GameCenterActivity.class).setup().get();
            View root = a.getWindow().getDecorView();
            TestApi.waitFor(() -> TestApi.texts(root).contains("Ali Valiev"));
            String t = TestApi.texts(root);
            assertTrue(t, t.contains("40 VSC") && t.contains("12.50") && t.contains("№2") && t.contains("📩 1 • 👥 2"));
            TestApi.click(root, "Ещё игры");
            TestApi.click(root, "Корзина");
            assertEquals(GameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            TestApi.click(root, "Пианино");
            assertEquals(PianoGameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
