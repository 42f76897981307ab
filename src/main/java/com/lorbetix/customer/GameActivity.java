/*
 * Runs one timed round of the basket game. A start request returns a session token, a duration and
 * a payload of falling items, and the round then plays locally in BasketView. A frame Runnable
 * re-posts itself every 16 ms on the main Handler, moving the view's clock, score line and
 * countdown forward until the duration runs out. finishGame then posts the token, the recorded
 * basket moves and the measured time to the finish endpoint and shows the server's result. Touches
 * reach moveBasket, which records each column change with its time. startGame, render and
 * finishGame run in that order, and render resets the round state that the later steps read.
 */
package com.lorbetix.customer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "basket" game: products and other things fall down the columns; the player moves the basket
 * to catch the products and lets everything else fall by.
 */
public class GameActivity extends Activity {
  private static final int BLUE = Color.rgb(20, 92, 204);
  private static final int TEXT = Color.rgb(20, 34, 55);
  private static final int MUTED = Color.rgb(103, 119, 143);
  private static final int BG = Color.rgb(245, 248, 253);

  private final Handler main = new Handler(Looper.getMainLooper());
  private SharedPreferences prefs;
  private ApiClient api;
  private FrameLayout content;
  private TextView scoreView;
  private TextView timeView;
  private BasketView gameView;
  /**
   * The session token from the start reply, sent back on finish; empty when the reply has none.
   */
  private String token = "";
  /**
   * The round length in seconds from the start reply, or 45 when absent; it drives both the end
   * check and the countdown.
   */
  private int durationSec = 45;
  /**
   * The elapsedRealtime reading taken when the board appears; every event time, the countdown and
   * elapsed_ms are measured from it.
   */
  private long startedAt = 0;
  /**
   * Basket column changes in the order they happened, each {"t", "column"}, sent as basket_events.
   */
  private JSONArray basketEvents = new JSONArray();
  /**
   * Set once the round ends. It stops the frame loop and any further recording, and makes
   * finishGame run only once per round.
   */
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
    // Stops the self-reposting frame loop and any queued UI updates.
    main.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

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
    title.addView(text(tr("Корзина LORBETIX", "Сабади LORBETIX"), 20, TEXT, true));
    title.addView(text(tr("Ловите товары в корзину", "Молҳоро ба сабад гиред"), 13, MUTED, false));
    top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(top);

    content = new FrameLayout(this);
    root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(root);
  }

  /**
   * Replaces everything in the content frame with a spinner and a message, used while starting and
   * while the finish is checked.
   */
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

  /**
   * Also the retry path from the error card; each call sends a new start request.
   */
  private void startGame() {
    loading(tr("Готовим товары...", "Молҳоро омода мекунем..."));
    new Thread(() -> {
      try {
        JSONObject res = api.post("/api/customer/game/basket/start", new JSONObject());
        // The isDestroyed check stops a late reply from building the board for a closed screen.
        main.post(() -> { if (!isDestroyed()) render(res); });
      } catch (Exception e) {
        main.post(() -> error(e));
      }
    }, "basket-start").start();
  }

  private void render(JSONObject res) {
    // A missing payload becomes an empty object, so BasketView falls back to 4 columns, 2400 ms
    // falls and no items.
    JSONObject payload = res.optJSONObject("payload");
    token = res.optString("session_token", "");
    durationSec = res.optInt("duration_sec", 45);
    gameView = new BasketView(payload == null ? new JSONObject() : payload);
    // Resets the round, so a retry starts with an empty event list. The first event records the
    // basket's starting column at t 0, so the list describes the whole round.
    basketEvents = new JSONArray();
    try {
      JSONObject first = new JSONObject();
      first.put("t", 0);
      first.put("column", gameView.column);
      basketEvents.put(first);
    } catch (Exception ignored) {}
    finished = false;
    // Taken just before the board is built, so the round's clock starts when it is shown.
    startedAt = SystemClock.elapsedRealtime();

    content.removeAllViews();
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(12), dp(10), dp(12), dp(12));

    LinearLayout stats = new LinearLayout(this);
    stats.setOrientation(LinearLayout.HORIZONTAL);
    scoreView = text(tr("Поймано: 0", "Гирифта: 0"), 17, TEXT, true);
    timeView = text(durationSec + "s", 17, BLUE, true);
    timeView.setGravity(Gravity.RIGHT);
    stats.addView(scoreView, new LinearLayout.LayoutParams(0, dp(38), 1));
    stats.addView(timeView, new LinearLayout.LayoutParams(dp(90), dp(38)));
    box.addView(stats);

    // Height 0 with weight 1 gives the board all the space between the score row and the hint.
    box.addView(gameView, new LinearLayout.LayoutParams(-1, 0, 1));
    TextView hint = text(tr("Ведите корзину пальцем", "Сабадро бо ангушт ҳаракат диҳед"), 12, MUTED, true);
    hint.setGravity(Gravity.CENTER);
    hint.setPadding(0, dp(6), 0, 0);
    box.addView(hint, new LinearLayout.LayoutParams(-1, dp(28)));
    content.addView(box, new FrameLayout.LayoutParams(-1, -1));
    // Starts the frame loop on the next turn of the main loop; from then on the Runnable schedules
    // itself.
    main.post(frame);
  }

  /**
   * Only real moves are logged, with t in ms since the board appeared, the same base as
   * elapsed_ms; nothing is recorded once the round is over.
   */
  private void moveBasket(int next) {
    if (finished || gameView == null) return;
    // Clamps to a valid column: with 4 columns, -1 becomes 0 and 7 becomes 3.
    next = Math.max(0, Math.min(gameView.columns - 1, next));
    // A touch inside the current column records nothing, so the list holds no repeated columns in
    // a row.
    if (gameView.column == next) return;
    gameView.column = next;
    try {
      JSONObject ev = new JSONObject();
      ev.put("t", Math.max(0, SystemClock.elapsedRealtime() - startedAt));
      ev.put("column", next);
      basketEvents.put(ev);
    } catch (Exception ignored) {}
  }

  /**
   * Each tick checks the clock first, so a 45 s round ends on the first tick at or past 45000 ms.
   * Returning without re-posting, when the round is finished or there is no board, ends the loop.
   */
  private final Runnable frame = new Runnable() {
    @Override public void run() {
      if (finished || gameView == null) return;
      long elapsed = SystemClock.elapsedRealtime() - startedAt;
      if (elapsed >= durationSec * 1000L) {
        finishGame();
        return;
      }
      // The view gets the same elapsed value for counting and for drawing, so both see one clock
      // per frame.
      gameView.elapsed = elapsed;
      gameView.updateLocal();
      scoreView.setText(tr("Поймано: ", "Гирифта: ") + gameView.caught + "   ✖ " + gameView.other);
      // The remaining time is rounded up: 1200 ms left shows "2s".
      timeView.setText((int)Math.ceil((durationSec * 1000L - elapsed) / 1000.0) + "s");
      gameView.invalidate();
      // About 60 ticks a second; the actual gap can be longer, which is why each tick reads the
      // real clock rather than counting ticks.
      main.postDelayed(this, 16);
    }
  };

  private void finishGame() {
    // The guard keeps a second call from sending a second finish request.
    if (finished) return;
    finished = true;
    // Drops any tick already queued so the board stops moving at once.
    main.removeCallbacks(frame);
    // Read here on the main thread so the network delay is not counted.
    long elapsed = Math.max(0, SystemClock.elapsedRealtime() - startedAt);
    loading(tr("Проверяем корзину...", "Сабадро месанҷем..."));
    new Thread(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("session_token", token);
        body.put("basket_events", basketEvents);
        // elapsed_ms uses the same base as every event's t, so the two can be compared directly.
        body.put("elapsed_ms", elapsed);
        JSONObject res = api.post("/api/customer/game/basket/finish", body);
        // Set only after a successful finish, so the hub reloads its rating and XP.
        prefs.edit().putBoolean("game_dirty", true).apply();
        main.post(() -> result(res));
      } catch (Exception e) {
        main.post(() -> error(e));
      }
    }, "basket-finish").start();
  }

  /**
   * Shows the server's result. Every number uses its own default of 0 when absent, and the done
   * button closes the screen.
   */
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
    c.addView(text("🛒", 56, TEXT, false));
    TextView title = text(tr("Корзина собрана!", "Сабад ҷамъ шуд!"), 23, TEXT, true);
    title.setGravity(Gravity.CENTER);
    c.addView(title);
    TextView score = text(String.valueOf(res.optInt("score", 0)), 42, BLUE, true);
    score.setGravity(Gravity.CENTER);
    score.setPadding(0, dp(8), 0, 0);
    c.addView(score);
    // With no "details" object, caught, missed and other all show 0.
    JSONObject d = res.optJSONObject("details");
    TextView stat = text(
      tr("Поймано: ", "Гирифта: ") + (d == null ? 0 : d.optInt("caught", 0)) +
        "   •   " + tr("Пропущено: ", "Гузашта: ") + (d == null ? 0 : d.optInt("missed", 0)) +
        "   •   " + tr("Лишнее: ", "Нолозим: ") + (d == null ? 0 : d.optInt("other", 0)) +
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

  /**
   * Retry sends a new start request and begins a fresh round, not a resend of the finish.
   */
  private void error(Exception e) {
    content.removeAllViews();
    LinearLayout box = card();
    box.addView(text(tr("Не удалось открыть Корзину", "Кушодани Сабад нашуд"), 18, Color.rgb(170, 55, 55), true));
    TextView t = text(e.getMessage() == null ? e.toString() : e.getMessage(), 13, MUTED, false);
    t.setPadding(0, dp(6), 0, dp(10));
    box.addView(t);
    Button retry = btn(tr("ПОВТОРИТЬ", "АЗ НАВ"));
    retry.setOnClickListener(v -> startGame());
    box.addView(retry, new LinearLayout.LayoutParams(-1, dp(48)));
    content.addView(box, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
  }

  /**
   * A plain white rounded card without the border that the other screens' cards have.
   */
  private LinearLayout card() {
    LinearLayout c = new LinearLayout(this);
    c.setOrientation(LinearLayout.VERTICAL);
    c.setPadding(dp(16), dp(15), dp(16), dp(15));
    c.setBackground(round(Color.WHITE, 18));
    return c;
  }

  /**
   * Every button here is the filled blue style, used for done and retry.
   */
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

  /**
   * dp to pixels rounded to the nearest: 24 dp at density 2 gives 48.
   */
  private int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density + 0.5f); }
  private boolean isTj() { return "tj".equals(prefs.getString("language", "ru")); }
  private String tr(String ru, String tj) { return isTj() ? tj : ru; }

  /**
   * Draws the board and keeps the local tally. The activity writes column and elapsed, and the
   * view reads them on each tick and each draw.
   */
  private final class BasketView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Ids already counted; an item whose id is here is never counted again.
     */
    final HashSet<Integer> processed = new HashSet<>();
    final JSONArray items;
    final int columns;
    /**
     * Milliseconds an item takes from the top to the basket line, used only for drawing.
     */
    final int fallMs;
    int column;
    int caught = 0;
    int other = 0;
    long elapsed = 0;

    /** The basket starts in the middle column: column 2 of 4. */
    BasketView(JSONObject payload) {
      super(GameActivity.this);
      setBackgroundColor(Color.rgb(232, 241, 252));
      items = payload.optJSONArray("items") == null ? new JSONArray() : payload.optJSONArray("items");
      // At least 1, so the column-width divisions in onDraw and onTouchEvent never divide by zero.
      columns = Math.max(1, payload.optInt("columns", 4));
      fallMs = payload.optInt("fall_ms", 2400);
      // Integer halving: 5 columns also start at column 2, and 1 column starts at 0.
      column = columns / 2;
    }

    /**
     * Each item counts once, keyed by its id, on the first frame that reaches its land_ms, and only
     * if the basket is in its column then: a product as caught, anything else as other. This tally
     * is a preview; the result card shows the counts the server returns.
     */
    void updateLocal() {
      for (int i = 0; i < items.length(); i++) {
        JSONObject o = items.optJSONObject(i);
        // optInt and optLong return 0 when a key is absent, so an item without land_ms is
        // processed on the first frame, and items without an id share id 0, which means only the
        // first of them is ever handled.
        if (o == null || processed.contains(o.optInt("id")) || elapsed < o.optLong("land_ms")) continue;
        processed.add(o.optInt("id"));
        // The id is marked before the column test, so an item the basket missed cannot be caught
        // by a later move.
        if (column != o.optInt("column")) continue;
        if ("product".equals(o.optString("kind"))) caught++;
        else other++;
      }
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Column width in pixels, as a float so the columns divide the width without rounding gaps.
      float cw = getWidth() / (float)columns;
      // The basket's centre line sits 46 dp above the bottom edge; items fall to this line.
      float basketY = getHeight() - dp(46);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTypeface(Typeface.DEFAULT_BOLD);
      paint.setColor(Color.rgb(214, 228, 246));
      // One thin divider between each pair of columns, so 4 columns draw 3 lines.
      for (int i = 1; i < columns; i++) canvas.drawRect(i * cw - dp(1), 0, i * cw + dp(1), getHeight(), paint);
      paint.setColor(BLUE);
      float bx = (column + .5f) * cw;
      // The basket spans 80% of the column width and is 48 dp tall, centred on the column.
      canvas.drawRoundRect(new RectF(bx - cw * .4f, basketY - dp(24), bx + cw * .4f, basketY + dp(24)), dp(12), dp(12), paint);
      paint.setColor(Color.WHITE);
      paint.setTextSize(dp(24));
      canvas.drawText("🛒", bx, basketY + dp(9), paint);
      // An item's centre moves from dp(30) at spawn_ms to the basket at spawn_ms + fall_ms, and
      // is drawn a little past it so a missed item visibly falls by.
      for (int i = 0; i < items.length(); i++) {
        JSONObject o = items.optJSONObject(i);
        if (o == null) continue;
        // Fraction of the fall done: with spawn_ms 1000, fall_ms 2400 and elapsed 2200, progress
        // is 0.5.
        float progress = (float)(elapsed - o.optLong("spawn_ms")) / fallMs;
        // Items not yet spawned are skipped, and so are items more than 10% past landing, which is
        // 240 ms with the default fall time.
        if (progress < 0 || progress > 1.1f) continue;
        float x = (o.optInt("column") + .5f) * cw;
        float y = dp(30) + progress * (basketY - dp(30));
        paint.setColor("product".equals(o.optString("kind")) ? Color.rgb(243, 166, 38) : Color.rgb(205, 61, 61));
        canvas.drawCircle(x, y, dp(22), paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(dp(22));
        canvas.drawText(o.optString("emoji", "?"), x, y + dp(8), paint);
      }
    }

    /** The column is x over the column width, clamped because a move can report x outside the view. */
    @Override public boolean onTouchEvent(MotionEvent e) {
      if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
        // x over column width gives the column: a 400 px wide view with 4 columns maps x 250 to
        // 2.5, truncated to 2.
        moveBasket((int)(e.getX() / (getWidth() / (float)columns)));
      }
      // Returning true claims the gesture, so move events keep arriving after the down.
      return true;
    }
  }
}
