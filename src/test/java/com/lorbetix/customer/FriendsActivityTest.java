/*
 * Tests the friends screen against canned friend endpoints: listing friends and incoming requests,
 * opening a chat with the friend's id, name and avatar in the intent, accepting a request,
 * searching by phone and sending a request. A second test covers a failed first load with retry
 * and the toast for a player who is not found.
 */
package com.lorbetix.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {
    private static final String F = "/api/customer/friends";

    @Test public void chatAcceptAndRequest() throws Exception {
        // The incoming list sits in an array so the accept handler can empty it, and the next GET
        // then returns no incoming requests.
        String[] inc = {"[{\"id\":4,\"name\":\"Rustam Nazarov\"}]"};
        try (TestApi api = new TestApi()
                .on("GET " + F, (q, b) -> TestApi.ok("{\"friends\":[{\"id\":2,\"name\":\"Ali Valiev\",\"avatar_url\":\"/a.png\",\"unread\":3}],\"incoming\":" + inc[0] + "}"))
                .on("POST " + F + "/accept", (q, b) -> { inc[0] = "[]"; return TestApi.ok("{}"); })
                .json("GET " + F + "/find", "{\"player\":{\"id\":3,\"name\":\"Madina Karimova\"}}")
                .json("POST " + F + "/request", "{\"status\":\"requested\"}")) {
            Activity a = Robolectric.buildActivity(FriendsActivity.class).setup().get();
            View root = a.getWindow().getDecorView();
            TestApi.waitFor(() -> TestApi.texts(root).contains("Rustam Nazarov"));
            // The friend row shows the unread count under the new-messages label.
            assertTrue(TestApi.texts(root).contains("Ali Valiev\nНовые сообщения\n3\n"));
            TestApi.click(root, "Ali Valiev");
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(FriendChatActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(2, i.getIntExtra("friend_id", 0));
            assertEquals("Ali Valiev", i.getStringExtra("friend_name"));
            assertEquals("/a.png", i.getStringExtra("friend_avatar"));
            TestApi.click(root, "ПРИНЯТЬ");
            // After accepting, the list reloads; the lookahead fails if Rustam appears anywhere,
            // while Ali must remain.
            TestApi.waitFor(() -> TestApi.texts(root).matches("(?s)(?!.*Rustam).*Ali Valiev.*"));
            assertEquals(4, api.lastBody.get("POST " + F + "/accept").getInt("player_id"));
            ((TextView) TestApi.find(root, "")).setText("+992 900000003");
            TestApi.click(root, "НАЙТИ");
            TestApi.waitFor(() -> TestApi.texts(root).contains("Madina Karimova"));
            // The query is form-encoded: + becomes %2B and the space becomes +.
            assertTrue(api.requests.contains("GET " + F + "/find?q=%2B992+900000003"));
            TestApi.click(root, "ДОБАВИТЬ");
            // Sending the request removes the found player's card and a toast confirms it.
            TestApi.waitFor(() -> !TestApi.texts(root).contains("Madina Karimova"));
            assertEquals(3, api.lastBody.get("POST " + F + "/request").getInt("player_id"));
            assertEquals("Заявка отправлена", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test public void loadErrorRetryAndRefusals() throws Exception {
        int[] n = {0};
        try (TestApi api = new TestApi()
                .on("GET " + F, (q, b) -> n[0]++ == 0 ? TestApi.fail(500, "{}") : TestApi.ok("{}"))
                .on("GET " + F + "/find", (q, b) -> TestApi.fail(404, "{\"error\":\"player_not_found\",\"message\":\"x\"}"))) {
            Activity a = Robolectric.buildActivity(FriendsActivity.class).setup().get();
            View root = a.getWindow().getDecorView();
            TestApi.waitFor(() -> TestApi.texts(root).contains("Друзья не загрузились"));
            TestApi.click(root, "ПОВТОРИТЬ");
            TestApi.waitFor(() -> TestApi.texts(root).contains("Пока нет друзей"));
            ((TextView) TestApi.find(root, "")).setText("77");
            TestApi.click(root, "НАЙТИ");
            TestApi.waitFor(() -> "Игрок не найден".equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
