package com.lorbetix.customer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendChatActivityTest {
    private static final String HISTORY = "{\"items\":[{\"id\":5,\"message\":\"Салом\",\"created_at\":\"2026-01-02 10:15:00\"},"
        + "{\"id\":6,\"mine\":true,\"read\":true,\"message\":\"Привет\",\"created_at\":\"2026-01-02 10:16:00\"}],\"last_id\":6}";
    private static final String MESSAGES = "GET /api/customer/chat/messages?friend_id=7&after_id=";

    private static EditText input(View root) { return (EditText) ((ViewGroup) TestApi.find(root, "➤").getParent()).getChildAt(1); }

    @Test public void loadsSendsPollsNewerAndSaysWhyRefused() throws Exception {
        AtomicInteger n = new AtomicInteger();
        try (TestApi api = new TestApi().on("GET /api/customer/chat/messages", (q, b) -> TestApi.ok(q.endsWith("after_id=0") ? HISTORY : "{}"))
                .on("POST /api/customer/chat/send", (q, b) -> n.incrementAndGet() == 1 ? TestApi.ok(new JSONObject().put("item", new JSONObject().put("id", 9).put("mine", true).put("message", b.get("message"))))
                    : TestApi.fail(403, "{\"error\":\"" + (n.get() == 2 ? "not_friends" : "message_too_fast") + "\"}"))) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), FriendChatActivity.class)
                .putExtra("friend_id", 7).putExtra("friend_name", "Sino Rahimov").putExtra("friend_avatar", "media/sino.png");
            View root = Robolectric.buildActivity(FriendChatActivity.class, i).setup().get().getWindow().getDecorView();
            TestApi.waitFor(() -> TestApi.find(root, "Салом") != null);
            String t = TestApi.texts(root);
            assertTrue(t, t.contains("Sino Rahimov\nLORBETIX Chat") && t.contains("SR\nСалом\n10:15\nПривет\n10:16  ✓✓"));
            input(root).setText("  Как дела? ");
            TestApi.click(root, "➤");
            TestApi.waitFor(() -> TestApi.find(root, "Как дела?") != null);
            assertEquals("{\"friend_id\":7,\"message\":\"Как дела?\"}", api.lastBody.get("POST /api/customer/chat/send").toString());
            assertEquals("", input(root).getText().toString());
            TestApi.waitFor(() -> api.requests.contains(MESSAGES + 9));
            assertTrue(api.requests.contains(MESSAGES + 0) && api.requests.contains("GET /media/sino.png"));
            for (String why : new String[]{"Вы больше не друзья", "Слишком быстро. Подождите секунду."}) {
                input(root).setText("Салом");
                TestApi.click(root, "➤");
                TestApi.waitFor(() -> why.equals(ShadowToast.getTextOfLatestToast()));
                assertEquals("Салом", input(root).getText().toString());
            }
        }
    }
}
