/*
 * Runs a timed find-the-product game. The server's start reply lists rounds, each holding product
 * items and a target id, and in each round the player taps the named product. startGame fetches
 * the session on a worker thread. render resets state and builds the score line, the target card
 * and the tile grid, and showRound fills the grid for roundIndex. tap records every tap in
 * tapEvents and advances only on the target. finishGame is called by the clock tick or when the
 * rounds run out; it posts the taps with the session token and shows the server's score.
 */
package com.lorbetix.customer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindProductActivity extends Activity {
  private static final int BLUE = Color.rgb(20, 92, 204);
  private static final int TEXT = Color.rgb(20, 34, 55);
  private static final int MUTED = Color.rgb(103, 119, 143);
  private static final int BG = Color.rgb(245, 248, 253);

  /**
   * Main-thread handler for the clock tick and for replies posted back from the network threads.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private SharedPreferences prefs;
  private ApiClient api;
  private FrameLayout content;
  private TextView scoreView;
  private TextView timeView;
  private TextView targetView;
  private LinearLayout grid;
  /**
   * Session token from the start reply, sent back on finish.
   */
  private String token = "";
  /**
   * Round length in seconds; the start reply replaces this default.
   */
  private int durationSec = 45;
  private long startedAt = 0;
  /**
   * Rounds from the payload; roundIndex is the one on screen, and reaching rounds.length() ends
   * the game.
   */
  private JSONArray rounds = new JSONArray();
  private int roundIndex = 0;
  /**
   * Local counts of correct and wrong taps, used only for the score line; the result screen shows
   * the server's counts.
   */
  private int found = 0;
  private int wrong = 0;
  /**
   * Every tap as {t, round, item}, including wrong ones.
   */
  private JSONArray tapEvents = new JSONArray();
  private boolean finished = false;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    prefs = getSharedPreferences("lorbetix_customer", MODE_PRIVATE);
    api = new ApiClient(getString(R.string.public_base_url));
    api.setToken(prefs.getString("token", ""));
    buildShell();
    startGame();
  }

  @Override protected void onDestroy() {
    // Drops the pending clock tick and any queued UI updates.
    main.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      // Stops rescheduling once the game is over.
      if (finished) return;
      long elapsed = SystemClock.elapsedRealtime() - startedAt;
      if (elapsed >= durationSec * 1000L) {
        finishGame();
        return;
      }
      // Shows whole seconds left, rounded up: with 45 s and 30500 ms elapsed, 14.5 shows as 15s;
      // the tick re-posts itself every 250 ms.
      timeView.setText((int)Math.ceil((durationSec * 1000L - elapsed) / 1000.0) + "s");
      main.postDelayed(this, 250);
    }
  };

  /**
   * Builds a header with a back arrow that closes the screen, plus the content frame that loading,
   * render, result and error each replace.
   */
  private void buildShell() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(BG);

    LinearLayout top = new LinearLayout(this);
    top.setOrientation(LinearLayout.HORIZONTAL);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(12), dp(10), dp(14), dp(10));
    top.setBackgroundColor(Color.WHITE);
    TextView back = text("‹", 36, BLUE, true);
    back.setOnClickListener(v -> finish());
    top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(52)));
    LinearLayout title = new LinearLayout(this);
    title.setOrientation(LinearLayout.VERTICAL);
    title.addView(text(tr("Найди товар", "Молро ёбед"), 20, TEXT, true));
    title.addView(text(tr("Найдите названный товар среди других", "Моли номбаршударо дар байни дигарон ёбед"), 13, MUTED, false));
    top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(top);

    content = new FrameLayout(this);
    // -1 is MATCH_PARENT; a height of 0 with weight 1 gives the content all the space below the
    // header.
    root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(root);
  }

  private void loading(String message) {
    content.removeAllViews();
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    box.addView(new ProgressBar(this));
    TextView t = text(message, 14, MUTED, false);
    t.setPadding(0, dp(10), 0, 0);
    box.addView(t);
    content.addView(box, new FrameLayout.LayoutParams(-1, -1));
  }

  private void startGame() {
    loading(tr("Готовим товары...", "Молҳоро омода мекунем..."));
    // The request runs off the main thread; the reply is posted back, and render is skipped if the
    // activity has already been destroyed.
    new Thread(() -> {
      try {
        JSONObject res = api.post("/api/customer/game/find_product/start", new JSONObject());
        main.post(() -> { if (!isDestroyed()) render(res); });
      } catch (Exception e) {
        main.post(() -> error(e));
      }
    }, "find-product-start").start();
  }

  private void render(JSONObject res) {
    JSONObject payload = res.optJSONObject("payload");
    token = res.optString("session_token", "");
    // A missing duration falls back to 45 seconds and a missing token to an empty string.
    durationSec = res.optInt("duration_sec", 45);
    // A missing payload or rounds list gives an empty list, and showRound then ends the game at
    // once.
    rounds = payload == null || payload.optJSONArray("rounds") == null ? new JSONArray() : payload.optJSONArray("rounds");
    // Resets all round state, so a retry from the error screen starts a new session with an empty
    // event list.
    roundIndex = 0;
    found = 0;
    wrong = 0;
    tapEvents = new JSONArray();
    finished = false;
    startedAt = SystemClock.elapsedRealtime();

    content.removeAllViews();
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(12), dp(10), dp(12), dp(12));

    LinearLayout stats = new LinearLayout(this);
    stats.setOrientation(LinearLayout.HORIZONTAL);
    scoreView = text(tr("Найдено: 0", "Ёфт шуд: 0"), 17, TEXT, true);
    timeView = text(durationSec + "s", 17, BLUE, true);
    timeView.setGravity(Gravity.RIGHT);
    stats.addView(scoreView, new LinearLayout.LayoutParams(0, dp(38), 1));
    stats.addView(timeView, new LinearLayout.LayoutParams(dp(90), dp(38)));
    box.addView(stats);

    LinearLayout ask = card();
    ask.addView(text(tr("Найдите:", "Ёбед:"), 13, MUTED, false));
    targetView = text("", 24, TEXT, true);
    ask.addView(targetView);
    box.addView(ask);

    grid = new LinearLayout(this);
    grid.setOrientation(LinearLayout.VERTICAL);
    grid.setPadding(0, dp(10), 0, 0);
    box.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
    TextView hint = text(tr("Нажмите на названный товар", "Моли номбаршударо пахш кунед"), 12, MUTED, true);
    hint.setGravity(Gravity.CENTER);
    box.addView(hint, new LinearLayout.LayoutParams(-1, dp(28)));
    content.addView(box, new FrameLayout.LayoutParams(-1, -1));

    // showRound runs before the tick is posted; if it has already finished the game, the tick
    // returns at once because finished is set.
    showRound();
    main.postDelayed(tick, 250);
  }

  /**
   * Shows the current round's products, three to a row, and names its target; with no round left
   * the game is over.
   */
  private void showRound() {
    if (roundIndex >= rounds.length()) {
      finishGame();
      return;
    }
    JSONObject round = rounds.optJSONObject(roundIndex);
    // A missing round or items list shows an empty grid; a missing target reads as -1, and an item
    // without an id reads as 0.
    JSONArray items = round == null || round.optJSONArray("items") == null ? new JSONArray() : round.optJSONArray("items");
    int target = round == null ? -1 : round.optInt("target", -1);
    // Cleared first, so the card stays empty when no item matches the target.
    targetView.setText("");
    grid.removeAllViews();
    LinearLayout row = null;
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item == null) continue;
      int id = item.optInt("id");
      String name = item.optString("name_ru");
      // The target's name in the chosen language; the Tajik name falls back to the Russian one.
      if (id == target) targetView.setText(tr(name, item.optString("name_tj", name)));
      // A new row starts every three tiles: seven items give rows of 3, 3 and 1, and a lone tile
      // with weight 1 fills its whole row.
      if (row == null || row.getChildCount() == 3) {
        row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        grid.addView(row, new LinearLayout.LayoutParams(-1, dp(104)));
      }
      TextView tile = text(item.optString("emoji"), 40, TEXT, false);
      tile.setGravity(Gravity.CENTER);
      tile.setBackground(round(Color.WHITE, 16));
      // Each tile's listener captures its own id and this round's target, so taps on tiles left
      // from an old grid are never mixed up.
      tile.setOnClickListener(v -> tap(id, target));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
      lp.setMargins(dp(5), dp(5), dp(5), dp(5));
      row.addView(tile, lp);
    }
  }

  /**
   * Every tap is recorded with its round; only the named product moves on to the next round.
   */
  private void tap(int item, int target) {
    if (finished) return;
    try {
      JSONObject ev = new JSONObject();
      // Milliseconds since the board was built, the same base as elapsed_ms sent on finish.
      ev.put("t", Math.max(0, SystemClock.elapsedRealtime() - startedAt));
      ev.put("round", roundIndex);
      ev.put("item", item);
      tapEvents.put(ev);
    } catch (Exception ignored) {}
    // A wrong tap only raises the miss count; the same round stays on screen.
    if (item == target) {
      found++;
      roundIndex++;
    } else {
      wrong++;
    }
    // For example, one miss then a hit shows a found count of 1 and a miss count of 1.
    scoreView.setText(tr("Найдено: ", "Ёфт шуд: ") + found + "   ✕ " + wrong);
    // The grid is rebuilt only after a hit; after the last round, showRound calls finishGame.
    if (item == target) showRound();
  }

  private void finishGame() {
    if (finished) return;
    // Set first so that later ticks and taps are ignored and the round is submitted only once.
    finished = true;
    main.removeCallbacks(tick);
    // Captured here on the main thread so the network delay is not counted.
    long elapsed = Math.max(0, SystemClock.elapsedRealtime() - startedAt);
    loading(tr("Проверяем результат...", "Натиҷаро месанҷем..."));
    // Sends the session token, every tap and the elapsed time on a worker thread, then posts the
    // result or the error back to the main thread.
    new Thread(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("session_token", token);
        body.put("tap_events", tapEvents);
        body.put("elapsed_ms", elapsed);
        JSONObject res = api.post("/api/customer/game/find_product/finish", body);
        // Set only after a successful finish request.
        prefs.edit().putBoolean("game_dirty", true).apply();
        main.post(() -> result(res));
      } catch (Exception e) {
        main.post(() -> error(e));
      }
    }, "find-product-finish").start();
  }

  private void result(JSONObject res) {
    content.removeAllViews();
    ScrollView scroll = new ScrollView(this);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(18), dp(22), dp(18), dp(24));
    scroll.addView(box);
    content.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    LinearLayout c = card();
    c.setGravity(Gravity.CENTER_HORIZONTAL);
    c.addView(text("🔍", 56, TEXT, false));
    TextView title = text(tr("Поиск завершён!", "Ҷустуҷӯ анҷом ёфт!"), 23, TEXT, true);
    title.setGravity(Gravity.CENTER);
    c.addView(title);
    TextView score = text(String.valueOf(res.optInt("score", 0)), 42, BLUE, true);
    score.setGravity(Gravity.CENTER);
    score.setPadding(0, dp(8), 0, 0);
    c.addView(score);
    // The counts shown come from the server's details; missing details show zeros.
    JSONObject details = res.optJSONObject("details");
    TextView stat = text(
      tr("Найдено: ", "Ёфт шуд: ") + (details == null ? 0 : details.optInt("found", 0)) +
        "   •   " + tr("Ошибки: ", "Хато: ") + (details == null ? 0 : details.optInt("wrong", 0)) +
        "   •   +" + res.optInt("rating_gain", 0) + " Rating   •   +" + res.optInt("xp_earned", 0) + " XP",
      13, MUTED, true
    );
    stat.setGravity(Gravity.CENTER);
    stat.setPadding(0, dp(8), 0, dp(14));
    c.addView(stat);
    Button done = btn(tr("ГОТОВО", "ТАЙЁР"));
    done.setOnClickListener(v -> finish());
    c.addView(done, new LinearLayout.LayoutParams(-1, dp(50)));
    box.addView(c);
  }

  private void error(Exception e) {
    content.removeAllViews();
    LinearLayout box = card();
    box.addView(text(tr("Не удалось открыть «Найди товар»", "Кушодани «Молро ёбед» нашуд"), 18, Color.rgb(170, 55, 55), true));
    // Some exceptions have no message, so the exception's own string is shown instead.
    TextView t = text(e.getMessage() == null ? e.toString() : e.getMessage(), 13, MUTED, false);
    t.setPadding(0, dp(6), 0, dp(10));
    box.addView(t);
    Button retry = btn(tr("ПОВТОРИТЬ", "АЗ НАВ"));
    // Retry calls startGame again, and render then resets all round state from the new reply.
    retry.setOnClickListener(v -> startGame());
    box.addView(retry, new LinearLayout.LayoutParams(-1, dp(48)));
    content.addView(box, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
  }

  private LinearLayout card() {
    LinearLayout c = new LinearLayout(this);
    c.setOrientation(LinearLayout.VERTICAL);
    c.setPadding(dp(16), dp(15), dp(16), dp(15));
    c.setBackground(round(Color.WHITE, 18));
    return c;
  }

  private Button btn(String value) {
    Button b = new Button(this);
    b.setText(value);
    b.setAllCaps(false);
    b.setTextColor(Color.WHITE);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    b.setBackground(round(BLUE, 13));
    return b;
  }

  private TextView text(String value, float size, int color, boolean bold) {
    TextView t = new TextView(this);
    t.setText(value);
    t.setTextSize(size);
    t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  private GradientDrawable round(int color, int radius) {
    GradientDrawable g = new GradientDrawable();
    g.setColor(color);
    g.setCornerRadius(dp(radius));
    return g;
  }

  private int dp(int value) {
    float d = getResources().getDisplayMetrics().density;
    // Converts dp to pixels, rounding to nearest: at density 2.75, dp(16) gives 44.
    return (int)(value * d + 0.5f);
  }

  /**
   * The language preference is read on every call and defaults to "ru"; only "tj" picks the second
   * text.
   */
  private boolean isTj() { return "tj".equals(prefs.getString("language", "ru")); }
  private String tr(String ru, String tj) { return isTj() ? tj : ru; }
}
