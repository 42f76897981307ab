/*
 * Tests the rating screen. The first load fails with 503 and shows the error with a retry button;
 * retry loads the week board; the month tab then gets an empty reply.
 */
package com.lorbetix.customer;

import static org.junit.Assert.*;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {
    @Test public void retryThenPeriodsShowTheirBoard() throws Exception {
        AtomicInteger n = new AtomicInteger();
        // The first call fails whatever its query; after that, only period=week gets a board, and
        // any other query gets an empty object.
        try (TestApi api = new TestApi().on("GET /api/customer/game/rating", (q, b) -> n.getAndIncrement() == 0 ? TestApi.fail(503, "{\"error\":\"busy\"}")
                : TestApi.ok(q.equals("period=week") ? "{\"my_rank\":2,\"my_rating\":90,\"items\":[{\"name\":\"Sino Rahimov\",\"rating\":120,\"games\":9},"
                    + "{\"rank\":2,\"name\":\"Ali\",\"rating\":90,\"is_me\":true},{\"rank\":4,\"name\":\"Bob\"}]}" : "{}"))) {
            View root = Robolectric.buildActivity(RatingActivity.class).setup().get().getWindow().getDecorView();
            TestApi.waitFor(() -> TestApi.texts(root).contains("Рейтинг не загрузился\nHTTP 503: {\"error\":\"busy\"}\nПОВТОРИТЬ"));
            TestApi.click(root, "ПОВТОРИТЬ");
            TestApi.waitFor(() -> TestApi.find(root, "Bob") != null);
            String t = TestApi.texts(root);
            // The item without a rank is drawn first with a gold medal and the initials of both
            // names, "Ali" is marked as the user, and rank 4 gets a plain number.
            assertTrue(t, t.contains("№2   •   90 рейтинг\n🥇 1\nSR\nSino Rahimov\nИгр: 9\n120") && t.contains("🥈 2\nA\nAli  •  ВЫ") && t.contains("\n4\nB\nBob"));
            TestApi.click(root, "МЕСЯЦ");
            TestApi.waitFor(() -> TestApi.find(root, "Рейтинг пока пуст") != null);
            assertTrue(TestApi.texts(root).contains("Пока без места"));
            // The failed load, then the retry, then the month request.
            assertEquals("GET /api/customer/game/rating?period=month", api.requests.get(2));
        }
    }
}
