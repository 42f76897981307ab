/*
 * Tests the piano game screen against TestApi. open() holds the start reply until the activity is
 * set up, then runs just the main-looper task that shows the board, so the round's clock starts at
 * the test's zero. Each tap first idles the main looper for a set number of milliseconds, then
 * touches the centre of a column. The tests check the timed tap events and elapsed time sent to
 * finish, hit counting within a tile's window, the result shown, and that the sound chosen by
 * speed is released.
 */
package com.lorbetix.customer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PianoGameActivityTest {
    private static final String START = "POST /api/customer/game/piano/start", FINISH = "POST /api/customer/game/piano/finish";
    /**
     * Every MediaPlayer shadow in creation order; each open() creates one, so index i is the i-th
     * screen opened in a test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Tiles: column 0 at 1000 ms, column 2 at 1500 ms; window 200 ms; a 3 s round. */
    private static String start(String speed) {
        // Four columns, a 1000 ms fall, and a hit counted within 200 ms of a tile's hit_ms.
        return "{\"session_token\":\"s1\",\"duration_sec\":3,\"payload\":{\"speed\":\"" + speed + "\",\"columns\":4,"
            + "\"fall_ms\":1000,\"hit_window_ms\":200,\"tiles\":[{\"column\":0,\"hit_ms\":1000},{\"column\":2,\"hit_ms\":1500}]}}";
    }

    /** Opens the screen, answers start once it is up and shows the board with the round's clock at 0. */
    private View open(TestApi api, String speed, ActivityController<PianoGameActivity> c) throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        // The route blocks its server thread on the latch, so the reply cannot arrive before setup
        // has finished.
        api.on(START, (q, b) -> { go.await(); return TestApi.ok(start(speed)); });
        // Gives every data source a default MediaInfo, so the shadow player accepts the game's
        // sounds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        c.setup();
        go.countDown();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Sleeps up to 800 × 10 ms, 8 s in all, while the main looper is empty; once the start
        // reply posts its task, runOneTask runs it without moving the clock.
        for (int i = 0; main.isIdle() && i < 800; i++) Thread.sleep(10);
        main.runOneTask();
        return board(c.get().getWindow().getDecorView());
    }

    private static View board(View v) {
        // Matched by simple class name, depth first.
        if (v.getClass().getSimpleName().equals("PianoView")) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = board(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    /** Lets ms pass, then taps the column. */
    private static void tap(View board, long ms, int column) {
        tap(board, ms, column, MotionEvent.ACTION_DOWN);
    }

    private static void tap(View board, long ms, int column, int action) {
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
        // The x position is (column + 0.5) × width / 4, the centre of one of four columns; for
        // example, column 2 on a 400 px board gives 250.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (column + .5f) * board.getWidth() / 4, 9, 0));
    }

    @Test public void roundSendsTimedTapsAndShowsServerResult() throws Exception {
        try (TestApi api = new TestApi().json(FINISH, "{\"score\":35,\"details\":{\"hits\":1,\"misses\":2},\"rating_gain\":3,\"xp_earned\":7}")) {
            ActivityController<PianoGameActivity> c = Robolectric.buildActivity(PianoGameActivity.class);
            View b = open(api, "easy", c), root = c.get().getWindow().getDecorView();
            tap(b, 1000, 0);
            // At 2000 ms, column 2 is touched as a second pointer, and it is still recorded as a
            // tap.
            tap(b, 1000, 2, MotionEvent.ACTION_POINTER_DOWN); // a second finger while the first is down
            // This brings the clock to 3000 ms, the end of the 3 s round.
            ShadowLooper.idleMainLooper(1000, MILLISECONDS);
            TestApi.waitFor(() -> TestApi.texts(root).contains("ГОТОВО"));
            JSONObject body = api.lastBody.get(FINISH);
            assertEquals("s1", body.getString("session_token"));
            assertEquals("[{\"t\":1000,\"column\":0},{\"t\":2000,\"column\":2}]", body.getJSONArray("tap_events").toString());
            // The elapsed time covers the whole round, give or take the run's own delay.
            assertTrue(body.toString(), body.getLong("elapsed_ms") >= 3000 && body.getLong("elapsed_ms") < 3100);
            String t = TestApi.texts(root);
            assertTrue(t, t.contains("\n35\n") && t.contains("+3 Rating") && t.contains("+7 XP"));
            // A finished round sets game_dirty.
            assertTrue(c.get().getSharedPreferences("lorbetix_customer", 0).getBoolean("game_dirty", false));
            assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        }
    }

    /** Early, wrong column, on the window's edge, same tile again; then the second tile passes unhit. */
    @Test public void tileIsHitOnceWithinItsWindow() throws Exception {
        try (TestApi api = new TestApi()) {
            ActivityController<PianoGameActivity> c = Robolectric.buildActivity(PianoGameActivity.class);
            View b = open(api, "easy", c);
            // Times run 790, 1000, 1200, 1200, then 1800. The first tap is 10 ms before the window
            // opens at 800, the second is in the wrong column, the third hits exactly at 1000 +
            // 200, and the fourth repeats the hit tile. At 1800 the second tile's window, which
            // closes at 1700, has passed. That gives 1 hit and 4 misses.
            tap(b, 790, 0);
            tap(b, 210, 1);
            tap(b, 200, 0);
            tap(b, 0, 0);
            ShadowLooper.idleMainLooper(600, MILLISECONDS);
            String t = TestApi.texts(c.get().getWindow().getDecorView());
            assertTrue(t, t.contains("Ноты: 1   ✕ 4"));
        }
    }

    @Test public void musicFollowsSpeedAndIsReleased() throws Exception {
        String[] speeds = {"easy", "medium", "fast"};
        int[] sounds = {R.raw.lorbetix_piano_easy, R.raw.lorbetix_piano_medium, R.raw.lorbetix_piano_fast};
        try (TestApi api = new TestApi()) {
            for (int i = 0; i < 3; i++) {
                ActivityController<PianoGameActivity> c = Robolectric.buildActivity(PianoGameActivity.class);
                open(api, speeds[i], c);
                // Each speed plays its own raw sound, and destroying the screen releases the
                // player.
                assertEquals(speeds[i], sounds[i], players.get(i).getSourceResId());
                c.destroy();
                assertEquals(ShadowMediaPlayer.State.END, players.get(i).getState());
            }
        }
    }
}
