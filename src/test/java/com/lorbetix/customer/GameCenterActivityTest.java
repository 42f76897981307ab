/*
 * Tests the game hub against a canned games list: the profile and wallet summary, opening each
 * game's activity, the rules dialog that gates only the first play of a game, and the AI avatar
 * flow. In that flow a camera result is uploaded, a 422 refusal shows the server's message, and a
 * later photo upload succeeds and is followed by a reload. Native graphics mode makes bitmaps
 * really encode and decode.
 */
package com.lorbetix.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;

import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameCenterActivityTest {
    /**
     * Profile, wallet, rank and social counts, plus two games.
     */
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
            // bonus_balance 12.5 is shown with two decimals, the rank as №2, and requests and
            // friends as 📩 1 • 👥 2.
            assertTrue(t, t.contains("40 VSC") && t.contains("12.50") && t.contains("№2") && t.contains("📩 1 • 👥 2"));
            // Game tiles are reached through Ещё игры before they can be clicked.
            TestApi.click(root, "Ещё игры");
            TestApi.click(root, "Корзина");
            assertEquals(GameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            TestApi.click(root, "Пианино");
            assertEquals(PianoGameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test public void rulesGateFirstPlayOnly() throws Exception {
        // Snake asks for its rules on first play; piano is marked inactive and must open nothing.
        String games = "{\"games\":[{\"key\":\"snake\",\"title_ru\":\"Змейка\",\"rules\":{\"show_rules_first_time\":true,\"rules_ru\":\"Свайпы\"}},"
            + "{\"key\":\"piano\",\"title_ru\":\"Пианино\",\"active\":false}]}";
        try (TestApi api = new TestApi().json("GET /api/customer/games", games)) {
            Activity a = Robolectric.buildActivity(GameCenterActivity.class).setup().get();
            View root = a.getWindow().getDecorView();
            TestApi.waitFor(() -> TestApi.find(root, "Ещё игры") != null);
            TestApi.click(root, "Ещё игры");
            TestApi.click(root, "Пианино");
            // ОТМЕНА on the first pass starts nothing, as the null check at the top of the second
            // pass shows; ИГРАТЬ on the second pass starts the snake game.
            for (String button : new String[]{"ОТМЕНА", "ИГРАТЬ"}) {
                assertNull(shadowOf(a).getNextStartedActivity());
                TestApi.click(root, "Змейка");
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                assertTrue(d.isShowing() && "Свайпы".contentEquals(shadowOf(d).getMessage()));
                TestApi.click(d.getWindow().getDecorView(), button);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(SnakeGameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            // After one play a second tap opens the game straight away, with no dialog to answer.
            TestApi.click(root, "Змейка");
            assertEquals(SnakeGameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test public void aiAvatarUploadShowsErrorThenReloads() throws Exception {
        AtomicInteger n = new AtomicInteger();
        // The first avatar upload gets 422 with a message, later ones succeed.
        try (TestApi api = new TestApi().json("GET /api/customer/games", GAMES).on("POST /api/customer/game/profile/avatar", (q, b) -> n.getAndIncrement() == 0
                ? TestApi.fail(422, "{\"error\":\"no_face\",\"message\":\"Лицо не найдено\"}") : TestApi.ok("{\"ok\":true}"))) {
            ActivityController<GameCenterActivity> c = Robolectric.buildActivity(GameCenterActivity.class).setup();
            Activity a = c.get();
            View root = a.getWindow().getDecorView();
            TestApi.waitFor(() -> TestApi.find(root, "AV") != null);
            // With camera permission granted, the first item of the avatar dialog goes straight to
            // a camera intent for result.
            shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            // First the camera leaves the app's file empty and returns a thumbnail; then, while the screen is
            // recreated (e.g. rotated), it writes its photo into the file and returns nothing else.
            for (String toast : new String[]{"Лицо не найдено", "AI-аватар готов"}) {
                TestApi.click(root, "AV");
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
                ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
                boolean photo = toast.startsWith("AI");
                // The 1600×1200 photo is written through the EXTRA_OUTPUT uri and the screen
                // recreated, so the result goes to c.get(), the new instance.
                if (photo) try (OutputStream out = a.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); c.recreate(); }
                // First pass: an 8×8 thumbnail under data; second pass: null data, so the screen
                // must read the photo file.
                shadowOf(c.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, photo ? null : new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
                TestApi.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
            }
            byte[] jpeg = Base64.decode(api.lastBody.get("POST /api/customer/game/profile/avatar").getString("image_b64"), Base64.DEFAULT);
            // The last upload is the photo, and its 1280 width shows the 1600-wide image was
            // scaled down before sending.
            assertEquals(1280, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
            // Waits until three GET requests have been seen in all, including the reload after the
            // successful upload.
            TestApi.waitFor(() -> api.requests.stream().filter(r -> r.startsWith("GET")).count() == 3);
        }
    }
}
