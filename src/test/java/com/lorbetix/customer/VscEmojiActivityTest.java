/*
 * Runs VscEmojiActivity under Robolectric against a TestApi stub that answers by method and path,
 * then checks the texts on screen and the requests sent. One test goes through the status screen,
 * a locked item, a purchase and a gift, then starts a second gift and destroys the activity while
 * its lookup is still held open. The other test returns a failing status for each case and checks
 * that the matching message appears before it presses retry.
 */
package com.lorbetix.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VscEmojiActivityTest {
    /**
     * Item 7 has a price, item 8 is locked with required_level 5, and item 9 is owned but still
     * has a lock_reason. The check below expects item 9 to show "ЕСТЬ" and no lock.
     */
    private static final String STATUS = "{\"balance\":40,\"wallet_balance\":12.5,\"bonus_balance\":3,\"transfer_enabled\":true,\"market\":["
        + "{\"id\":7,\"name\":\"Cool\",\"price_vsc\":50},{\"id\":8,\"name\":\"King\",\"lock_reason\":\"level\",\"required_level\":5},"
        + "{\"id\":9,\"name\":\"Mine\",\"owned\":true,\"lock_reason\":\"level\"}]}";

    /**
     * Clicks a button by its text inside the latest alert dialog, then runs pending main-looper
     * work so the click's effects land before the next step.
     */
    private static void tap(String button) {
        TestApi.click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), button);
        ShadowLooper.idleMainLooper();
    }

    @Test public void statusThenEmojiBuyAndGift() throws Exception {
        CountDownLatch left = new CountDownLatch(1);
        // For a query ending in 777, the player handler waits up to five seconds on the latch,
        // which keeps that lookup running until the countDown below.
        try (TestApi api = new TestApi().json("GET /api/customer/game/vsc/status", STATUS)
                .json("POST /api/customer/game/vsc/emoji/buy", "{}").json("POST /api/customer/game/vsc/transfer", "{}")
                .on("GET /api/customer/game/vsc/player", (q, b) -> { if (q.endsWith("777")) left.await(5, TimeUnit.SECONDS); return TestApi.ok("{\"player\":{\"id\":3,\"name\":\"Sino\"}}"); })) {
            ActivityController<VscEmojiActivity> c = Robolectric.buildActivity(VscEmojiActivity.class).setup();
            Activity a = c.get();
            View root = a.getWindow().getDecorView();
            TestApi.waitFor(() -> TestApi.find(root, "Cool") != null);
            String t = TestApi.texts(root);
            assertTrue(t, t.contains("🪙 40 VSC\nWallet: 12.50 с.   •   Bonus: 3.00 с.") && t.contains("Cool\n50 VSC\n😊\nKing\n🔒 L5\n😊\nMine\nЕСТЬ"));
            TestApi.click(root, "King");
            assertEquals("Нужен Level 5", ShadowToast.getTextOfLatestToast());
            TestApi.click(root, "Cool");
            tap("КУПИТЬ");
            TestApi.waitFor(() -> api.requests.size() == 3);
            assertEquals("{\"emoji_id\":7}", api.lastBody.get("POST /api/customer/game/vsc/emoji/buy").toString());
            // A purchase must set game_dirty in the lorbetix_customer preferences.
            assertTrue(a.getSharedPreferences("lorbetix_customer", 0).getBoolean("game_dirty", false));
            TestApi.click(root, "🎁 ПОДАРИТЬ");
            ViewGroup form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            ((EditText) form.getChildAt(0)).setText("+992 900");
            ((EditText) form.getChildAt(1)).setText("25");
            tap("ПРОВЕРИТЬ");
            TestApi.waitFor(() -> "Sino\n\n\n25 VSC".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            tap("ПОДАРИТЬ");
            TestApi.waitFor(() -> api.lastBody.containsKey("POST /api/customer/game/vsc/transfer"));
            // The typed "+992 900" goes out form-encoded, with + as %2B and the space as +.
            assertTrue(api.requests.contains("GET /api/customer/game/vsc/player?q=%2B992+900"));
            // The recipient is the player id "3" returned by the lookup, sent as a string, not the
            // typed phone.
            assertEquals("{\"recipient\":\"3\",\"amount_vsc\":25}", api.lastBody.get("POST /api/customer/game/vsc/transfer").toString());
            // Leaving while a lookup is under way asks nothing more.
            TestApi.click(root, "🎁 ПОДАРИТЬ");
            form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            ((EditText) form.getChildAt(0)).setText("777");
            ((EditText) form.getChildAt(1)).setText("25");
            tap("ПРОВЕРИТЬ");
            TestApi.waitFor(() -> api.requests.contains("GET /api/customer/game/vsc/player?q=777"));
            // The activity is destroyed before the latch is released, so the lookup finishes with
            // the activity already gone. The test then waits for the vsc-gift-lookup task to end,
            // idles the looper to run anything it posted, and expects no showing dialog.
            c.pause().stop().destroy();
            left.countDown();
            TestApi.waitFor(() -> TestApi.ended("vsc-gift-lookup"));
            ShadowLooper.idleMainLooper();
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
    }

    @Test public void errorCodesBecomeMessages() throws Exception {
        // A frozen error with a message shows that message, and one without a message falls back
        // to the code. A body that is not JSON is shown as it is.
        String[][] cases = {{"{\"error\":\"level_required\"}", "Нужен более высокий Level"}, {"{\"error\":\"rating_required\"}", "Недостаточно Rating"},
            {"{\"error\":\"insufficient_vsc\"}", "Недостаточно VSC"}, {"{\"error\":\"recipient_not_found\"}", "Игрок не найден"},
            {"{\"error\":\"transfer_daily_limit\"}", "Дневной лимит перевода исчерпан"}, {"{\"error\":\"ai_jobs_limit\"}", "Подождите завершения текущей AI генерации"},
            {"{\"error\":\"frozen\",\"message\":\"Счёт заморожен\"}", "Счёт заморожен"}, {"{\"error\":\"frozen\"}", "frozen"}, {"Bad Gateway", "Bad Gateway"}};
        AtomicInteger n = new AtomicInteger();
        // Each status request takes the next case. The modulo keeps the index in range if more
        // requests arrive than there are cases.
        try (TestApi api = new TestApi().on("GET /api/customer/game/vsc/status", (q, b) -> TestApi.fail(400, cases[n.getAndIncrement() % cases.length][0]))) {
            View root = Robolectric.buildActivity(VscEmojiActivity.class).setup().get().getWindow().getDecorView();
            for (String[] c : cases) {
                // Each click on ПОВТОРИТЬ fetches the next case, so the cases must be checked in
                // array order.
                TestApi.waitFor(() -> TestApi.find(root, c[1]) != null);
                TestApi.click(root, "ПОВТОРИТЬ");
            }
        }
    }
}
