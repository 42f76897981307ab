/*
 * Robolectric tests for the checkers screen. The first test serves fixed start and finish replies
 * through TestApi, plays one move by tapping board squares, and lets the main looper run past the
 * 60-second session. It then checks the finish request body, the result text and the game_dirty
 * flag. The second test calls the static moves and apply helpers directly on hand-built 64-square
 * boards.
 */
package com.lorbetix.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CheckersActivityTest {
    /**
     * Searches the view tree depth-first for a view whose class is named BoardView and returns the
     * first one found, or null.
     */
    private static View board(View v) {
        if (v.getClass().getSimpleName().equals("BoardView")) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View f = board(((android.view.ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }

    private static void tap(View b, int sq) {
        // The board is taken as 8 equal cells on the shorter side, centred horizontally, and the
        // tap lands at a cell's centre. Square 40 is column 0, row 5, so x = x0 + 0.5c and y =
        // 5.5c.
        float c = Math.min(b.getWidth(), b.getHeight()) / 8f, x0 = (b.getWidth() - 8 * c) / 2;
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0 + (sq % 8 + .5f) * c, (sq / 8 + .5f) * c, 0));
    }

    @Test public void playerMovesBotAnswersAndTimeEndsTheGame() throws Exception {
        try (TestApi api = new TestApi()
                .json("POST /api/customer/game/checkers/start", "{\"session_token\":\"s1\",\"duration_sec\":60,\"payload\":{\"first\":\"player\",\"seed\":7}}")
                .json("POST /api/customer/game/checkers/finish", "{\"score\":105,\"rating_gain\":10,\"xp_earned\":21,\"details\":{\"winner\":\"player\",\"captured\":1,\"moves\":1}}")) {
            // setup() runs the activity through its start-up lifecycle, which sends the start
            // request to TestApi.
            CheckersActivity a = Robolectric.buildActivity(CheckersActivity.class).setup().get();
            View root = a.getWindow().getDecorView();
            // Waits until the board is laid out, since tap needs a non-zero width.
            TestApi.waitFor(() -> board(root) != null && board(root).getWidth() > 0);
            tap(board(root), 40);
            tap(board(root), 33);
            // The player's man went 40 -> 33; the bot, seeded 7, answered 21 -> 30 (6th of its 7 steps).
            assertTrue(a.board[40] == 0 && a.board[33] == 1 && a.board[21] == 0 && a.board[30] == -1);
            // Moves the main looper's clock 60 s ahead, past the session's duration_sec, so the
            // round ends.
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            TestApi.waitFor(() -> TestApi.texts(root).contains("Вы победили!"));
            JSONObject body = api.lastBody.get("POST /api/customer/game/checkers/finish");
            JSONArray ev = body.getJSONArray("move_events");
            assertEquals("s1", body.getString("session_token"));
            assertTrue(body.toString(), ev.length() == 1 && ev.getJSONObject(0).getInt("from") == 40
                && ev.getJSONObject(0).getInt("to") == 33 && ev.getJSONObject(0).has("t") && body.getLong("elapsed_ms") >= 60000);
            String t = TestApi.texts(root);
            assertTrue(t, t.contains("105") && t.contains("+10 Rating") && t.contains("+21 XP"));
            // The flag is expected only after a finish request has succeeded.
            assertTrue(a.getSharedPreferences("lorbetix_customer", Context.MODE_PRIVATE).getBoolean("game_dirty", false));
        }
    }

    /**
     * Formats moves as "from>to" pairs separated by spaces, for example "42>33 42>35".
     */
    private static String list(ArrayList<int[]> ms) {
        StringBuilder sb = new StringBuilder();
        for (int[] m : ms) sb.append(m[0]).append('>').append(m[1]).append(' ');
        return sb.toString().trim();
    }

    @Test public void rules() {
        int[] b = new int[64];
        b[42] = 1;
        // A man steps diagonally forward only.
        assertEquals("42>33 42>35", list(CheckersActivity.moves(b, 1, -1)));
        // A capture is compulsory and jumps; a further capture keeps the same piece jumping.
        b[35] = -1;
        b[21] = -1;
        assertEquals("42>28", list(CheckersActivity.moves(b, 1, -1)));
        // The test expects 28 back from the first capture and then lists moves from 28 alone;
        // after the second capture and after the plain step it expects -1.
        assertEquals(28, CheckersActivity.apply(b, 42, 28));
        assertEquals(0, b[35]);
        assertEquals("28>14", list(CheckersActivity.moves(b, 1, 28)));
        assertEquals(-1, CheckersActivity.apply(b, 28, 14));
        // Reaching the far row makes a king, which moves both ways.
        assertEquals(-1, CheckersActivity.apply(b, 14, 5));
        assertEquals(2, b[5]);
        assertEquals("5>12 5>14", list(CheckersActivity.moves(b, 1, -1)));
        // A blocked side, or one with no piece, has no move: the game is over.
        b = new int[64];
        b[49] = -1;
        b[56] = 1;
        b[58] = 1;
        assertEquals("", list(CheckersActivity.moves(b, -1, -1)));
        assertEquals("", list(CheckersActivity.moves(new int[64], 1, -1)));
    }
}
