/*
 * Exercises the friend chat screen against a scripted messages endpoint that serves history for
 * after_id=0, a newer message for after_id=32 once a send has happened, and nothing otherwise,
 * plus a send endpoint that accepts once and then refuses. The test checks the header and bubbles,
 * scrolling to the newest message, trimming of sent text, that polling keeps a reader's scroll
 * position, and the toast and kept input for each refusal.
 */
package com.lorbetix.customer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendChatActivityTest {
    // Thirty older messages, more than the screen holds, then the two last ones.
    private static final String HISTORY = "{\"items\":[" + IntStream.rangeClosed(1, 30).mapToObj(i -> "{\"id\":" + i + ",\"message\":\"…\"},").collect(Collectors.joining())
        + "{\"id\":31,\"message\":\"Салом\",\"created_at\":\"2026-01-02 10:15:00\"},"
        + "{\"id\":32,\"mine\":true,\"read\":true,\"message\":\"Привет\",\"created_at\":\"2026-01-02 10:16:00\"}],\"last_id\":32}";
    /**
     * Polls are matched by this prefix plus the last seen id.
     */
    private static final String MESSAGES = "GET /api/customer/chat/messages?friend_id=7&after_id=";

    /**
     * The input is the second child of the send button's parent.
     */
    private static EditText input(View root) { return (EditText) ((ViewGroup) TestApi.find(root, "➤").getParent()).getChildAt(1); }

    @Test public void loadsSendsPollsNewerAndSaysWhyRefused() throws Exception {
        AtomicInteger n = new AtomicInteger();
        // The first send releases the latch; an after_id=32 poll waits for it up to five seconds,
        // and on timeout falls through to an empty list.
        CountDownLatch sent = new CountDownLatch(1);
        try (TestApi api = new TestApi().on("GET /api/customer/chat/messages", (q, b) -> q.endsWith("after_id=0") ? TestApi.ok(HISTORY)
                    // A poll under way when the message goes out brings that message too.
                    : q.endsWith("after_id=32") && sent.await(5, TimeUnit.SECONDS) ? TestApi.ok("{\"items\":[{\"id\":40,\"mine\":true,\"message\":\"Как дела?\"}],\"last_id\":40}")
                    : TestApi.ok("{\"items\":[]}"))
                .on("POST /api/customer/chat/send", (q, b) -> { sent.countDown(); return n.incrementAndGet() == 1 ? TestApi.ok(new JSONObject().put("item", new JSONObject().put("id", 40).put("mine", true).put("message", b.get("message"))))
                    : TestApi.fail(403, "{\"error\":\"" + (n.get() == 2 ? "not_friends" : "message_too_fast") + "\"}"); })) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), FriendChatActivity.class)
                .putExtra("friend_id", 7).putExtra("friend_name", "Sino Rahimov").putExtra("friend_avatar", "media/sino.png");
            View root = Robolectric.buildActivity(FriendChatActivity.class, i).setup().get().getWindow().getDecorView();
            // A poll after id 32 shows the history was loaded and its last_id kept as the cursor.
            TestApi.waitFor(() -> api.requests.contains(MESSAGES + 32));
            String t = TestApi.texts(root);
            // Expected: the friend's initials SR, each message with its HH:mm time, and ✓✓ after
            // the read own message.
            assertTrue(t, t.contains("Sino Rahimov\nLORBETIX Chat") && t.contains("SR\nСалом\n10:15\nПривет\n10:16  ✓✓"));
            View v = TestApi.find(root, "Салом");
            while (!(v instanceof ScrollView)) v = (View) v.getParent();
            ScrollView scroll = (ScrollView) v;
            // No frames are drawn here, so the test runs the list's scroll animation itself.
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            scroll.computeScroll();
            // Thirty filler messages overflow the view, so a positive scroll means it moved toward
            // the newest message.
            assertTrue(scroll.getScrollY() > 0);
            // The padded text must go out trimmed, as the send body below shows.
            input(root).setText("  Как дела? ");
            TestApi.click(root, "➤");
            // Id 40 comes both in the send reply and in the poll; the next poll uses it as the
            // cursor.
            TestApi.waitFor(() -> api.requests.contains(MESSAGES + 40));
            assertEquals("{\"friend_id\":7,\"message\":\"Как дела?\"}", api.lastBody.get("POST /api/customer/chat/send").toString());
            // A successful send clears the input.
            assertEquals("", input(root).getText().toString());
            assertTrue(api.requests.contains(MESSAGES + 0) && api.requests.contains("GET /media/sino.png"));
            // Reading older messages while polls find nothing new keeps them in view.
            scroll.computeScroll();
            scroll.scrollTo(0, 0);
            int polls = api.requests.size();
            // Waits for at least one more request and for TestApi to report vs-chat-load ended, so
            // a poll has completed after scrolling up.
            TestApi.waitFor(() -> api.requests.size() > polls && TestApi.ended("vs-chat-load"));
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            scroll.computeScroll();
            assertEquals(0, scroll.getScrollY());
            // The second and third sends get not_friends and message_too_fast; each shows its own
            // toast and keeps the typed text.
            for (String why : new String[]{"Вы больше не друзья", "Слишком быстро. Подождите секунду."}) {
                input(root).setText("Салом");
                TestApi.click(root, "➤");
                TestApi.waitFor(() -> why.equals(ShadowToast.getTextOfLatestToast()));
                assertEquals("Салом", input(root).getText().toString());
            }
            // Message 40 arrived through the send reply and a poll, yet appears once; the -1 limit
            // keeps a trailing empty piece so the count is exact.
            assertEquals(1, TestApi.texts(root).split("Как дела\\?", -1).length - 1);
        }
    }
}
