/*
 * Runs a timed snake round whose board comes from a server. startGame calls the start endpoint on
 * a worker thread. render builds the board from the reply and schedules the tick runnable, which
 * advances SnakeView one cell per interval until time runs out or a move fails. Swipes go through
 * direction, which logs each accepted turn with its offset from startedAt in dirEvents. finishGame
 * sends the session token, those events and the elapsed time to the finish endpoint and shows the
 * returned score, or an error card with a retry. Views are touched only on the main thread;
 * network calls run on named threads and post back through main.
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnakeGameActivity extends Activity {
  private static final int BLUE = Color.rgb(20, 92, 204);
  private static final int TEXT = Color.rgb(20, 34, 55);
  private static final int MUTED = Color.rgb(103, 119, 143);
  private static final int BG = Color.rgb(245, 248, 253);

  /**
   * Every tick and every network result is posted to this main-thread handler, so onDestroy can
   * clear them in one call.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private SharedPreferences prefs;
  private ApiClient api;
  private FrameLayout content;
  private TextView scoreView;
  private TextView timeView;
  private SnakeView gameView;
  /**
   * The session token from the start reply, sent back unchanged in the finish request.
   */
  private String token = "";
  private int durationSec = 60;
  private int tickMs = 180;
  /**
   * Base for both the countdown and the event timestamps, taken from elapsedRealtime so wall-clock
   * changes do not shift it.
   */
  private long startedAt = 0;
  private JSONArray dirEvents = new JSONArray();
  /**
   * Guards against a second finish: both the timer and a failed move can call finishGame, and
   * swipes are ignored once it is set.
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
    // Drops the pending tick and any result or error callbacks already queued on the main handler.
    main.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (finished || gameView == null) return;
      long elapsed = SystemClock.elapsedRealtime() - startedAt;
      // Time is checked before moving, so no step happens after the duration. Example: durationSec
      // 60 and elapsed 59001 ms leaves 999 ms, which ceil shows as "1s".
      if (elapsed >= durationSec * 1000L) {
        finishGame();
        return;
      }
      timeView.setText((int)Math.ceil((durationSec * 1000L - elapsed) / 1000.0) + "s");
      boolean moved = gameView.step();
      scoreView.setText(tr("Товары: ", "Мол: ") + gameView.collected);
      gameView.invalidate();
      // A move into a wall or the body ends the round early. Otherwise the tick reschedules
      // itself; render and this line are the only places it is posted.
      if (!moved) finishGame();
      else main.postDelayed(this, tickMs);
    }
  };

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
    title.addView(text("Snake LORBETIX", 20, TEXT, true));
    title.addView(text(tr("Свайпами собирайте товары", "Бо swipe молҳоро ҷамъ кунед"), 13, MUTED, false));
    top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(top);

    content = new FrameLayout(this);
    // -1 is MATCH_PARENT; height 0 with weight 1 lets the content area fill whatever the top bar
    // leaves.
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
    loading(tr("Готовим Snake...", "Snake-ро омода мекунем..."));
    new Thread(() -> {
      try {
        JSONObject res = api.post("/api/customer/game/snake/start", new JSONObject());
        // The isDestroyed check keeps a late reply from building views after the activity has
        // gone.
        main.post(() -> { if (!isDestroyed()) render(res); });
      } catch (Exception e) {
        main.post(() -> error(e));
      }
    }, "snake-start").start();
  }

  /**
   * Resets all per-session state, so a retry through startGame starts from scratch. duration_sec
   * is read from the top level of the reply, tick_ms from the payload.
   */
  private void render(JSONObject res) {
    JSONObject payload = res.optJSONObject("payload");
    token = res.optString("session_token", "");
    durationSec = res.optInt("duration_sec", 60);
    tickMs = payload != null ? payload.optInt("tick_ms", 180) : 180;
    dirEvents = new JSONArray();
    finished = false;
    // The clock starts only once the reply has arrived, so loading time does not count against the
    // round.
    startedAt = SystemClock.elapsedRealtime();

    content.removeAllViews();
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(12), dp(10), dp(12), dp(12));

    LinearLayout stats = new LinearLayout(this);
    stats.setOrientation(LinearLayout.HORIZONTAL);
    scoreView = text(tr("Товары: 0", "Мол: 0"), 17, TEXT, true);
    timeView = text(durationSec + "s", 17, BLUE, true);
    timeView.setGravity(Gravity.RIGHT);
    stats.addView(scoreView, new LinearLayout.LayoutParams(0, dp(38), 1));
    stats.addView(timeView, new LinearLayout.LayoutParams(dp(90), dp(38)));
    box.addView(stats);

    gameView = new SnakeView(payload == null ? new JSONObject() : payload);
    box.addView(gameView, new LinearLayout.LayoutParams(-1, 0, 1));
    TextView hint = text(tr("Свайп ↑ ↓ ← →", "Swipe ↑ ↓ ← →"), 12, MUTED, true);
    hint.setGravity(Gravity.CENTER);
    hint.setPadding(0, dp(6), 0, 0);
    box.addView(hint, new LinearLayout.LayoutParams(-1, dp(28)));
    content.addView(box, new FrameLayout.LayoutParams(-1, -1));

    // The first move comes one full interval after the board appears.
    main.postDelayed(tick, tickMs);
  }

  /**
   * Only turns that SnakeView accepts are logged; t is milliseconds since startedAt, clamped to at
   * least 0. If building an event fails, that event is dropped and play continues.
   */
  private void direction(String next) {
    if (finished || gameView == null) return;
    if (gameView.setDirection(next)) {
      try {
        JSONObject ev = new JSONObject();
        ev.put("t", Math.max(0, SystemClock.elapsedRealtime() - startedAt));
        ev.put("dir", next);
        dirEvents.put(ev);
      } catch (Exception ignored) {}
    }
  }

  private void finishGame() {
    if (finished) return;
    finished = true;
    main.removeCallbacks(tick);
    // Elapsed time is captured before the network call, so waiting for the server is not counted.
    long elapsed = Math.max(0, SystemClock.elapsedRealtime() - startedAt);
    loading(tr("Проверяем результат...", "Натиҷаро месанҷем..."));
    new Thread(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("session_token", token);
        body.put("direction_events", dirEvents);
        body.put("elapsed_ms", elapsed);
        JSONObject res = api.post("/api/customer/game/snake/finish", body);
        // The game_dirty flag is written only after the finish call returns a reply.
        prefs.edit().putBoolean("game_dirty", true).apply();
        main.post(() -> result(res));
      } catch (Exception e) {
        main.post(() -> error(e));
      }
    }, "snake-finish").start();
  }

  /**
   * Any field missing from the reply (score, details.collected, rating_gain, xp_earned) is shown
   * as 0.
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
    c.addView(text("🐍", 56, TEXT, false));
    TextView title = text(tr("Snake завершён!", "Snake анҷом ёфт!"), 23, TEXT, true);
    title.setGravity(Gravity.CENTER);
    c.addView(title);
    TextView score = text(String.valueOf(res.optInt("score", 0)), 42, BLUE, true);
    score.setGravity(Gravity.CENTER);
    score.setPadding(0, dp(8), 0, 0);
    c.addView(score);
    JSONObject details = res.optJSONObject("details");
    TextView stat = text(
      tr("Собрано: ", "Ҷамъ шуд: ") + (details == null ? 0 : details.optInt("collected", 0)) +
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
    box.addView(text(tr("Не удалось открыть Snake", "Кушодани Snake нашуд"), 18, Color.rgb(170, 55, 55), true));
    // Falls back to toString when the exception carries no message.
    TextView t = text(e.getMessage() == null ? e.toString() : e.getMessage(), 13, MUTED, false);
    t.setPadding(0, dp(6), 0, dp(10));
    box.addView(t);
    Button retry = btn(tr("ПОВТОРИТЬ", "АЗ НАВ"));
    // A retry calls startGame again, which requests a new session.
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

  /**
   * Rounds to the nearest pixel. Example: at density 2.75, dp(18) gives 49.5 + 0.5 = 50.
   */
  private int dp(int value) {
    float d = getResources().getDisplayMetrics().density;
    return (int)(value * d + 0.5f);
  }
  /**
   * Any stored language other than "tj", including the default "ru", selects the Russian strings.
   */
  private boolean isTj() { return "tj".equals(prefs.getString("language", "ru")); }
  private String tr(String ru, String tj) { return isTj() ? tj : ru; }

  /**
   * Holds the grid state. body lists cells head first, each as {x, y}; foods is eaten strictly in
   * order, and only the entry at foodIndex is live.
   */
  private final class SnakeView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final ArrayList<int[]> body = new ArrayList<>();
    final JSONArray foods;
    final int cols;
    final int rows;
    int foodIndex = 0;
    int collected = 0;
    /**
     * The direction the next step will use, changed by setDirection and applied by step.
     */
    String dir = "R";
    // The direction of the last move, which a swipe may not reverse.
    String moved = "R";
    float downX;
    float downY;

    /**
     * Missing payload fields fall back to a 12 by 18 grid with the snake at the centre, for
     * example (6, 9), as a single cell.
     */
    SnakeView(JSONObject payload) {
      super(SnakeGameActivity.this);
      setBackgroundColor(Color.rgb(248, 251, 255));
      cols = payload.optInt("cols", 12);
      rows = payload.optInt("rows", 18);
      JSONObject start = payload.optJSONObject("start");
      body.add(new int[]{start == null ? cols / 2 : start.optInt("x", cols / 2),
        start == null ? rows / 2 : start.optInt("y", rows / 2)});
      foods = payload.optJSONArray("foods") == null ? new JSONArray() : payload.optJSONArray("foods");
    }

    boolean setDirection(String next) {
      // Only a reversal of the last move is refused, also after another swipe within the same tick.
      // Repeating the current direction returns true, so it is recorded as another event.
      if ("U".equals(moved) && "D".equals(next)) return false;
      if ("D".equals(moved) && "U".equals(next)) return false;
      if ("L".equals(moved) && "R".equals(next)) return false;
      if ("R".equals(moved) && "L".equals(next)) return false;
      dir = next;
      return true;
    }

    /**
     * Any dir other than R, L or D moves up. moved is updated before the checks, so a failed step
     * still records its direction.
     */
    boolean step() {
      int[] head = body.get(0);
      int nx = head[0];
      int ny = head[1];
      if ("R".equals(dir)) nx++;
      else if ("L".equals(dir)) nx--;
      else if ("D".equals(dir)) ny++;
      else ny--;
      moved = dir;
      if (nx < 0 || nx >= cols || ny < 0 || ny >= rows) return false;
      // The check includes the tail cell that would be removed on this same step, so moving into
      // the tail's current cell also ends the round.
      for (int[] part : body) if (part[0] == nx && part[1] == ny) return false;
      // The new head is always added. The tail is removed unless food was eaten, so eating grows
      // the snake by exactly one cell.
      body.add(0, new int[]{nx, ny});
      // Once foodIndex passes the end of the list, no more food appears and the snake no longer
      // grows.
      JSONObject food = foodIndex < foods.length() ? foods.optJSONObject(foodIndex) : null;
      if (food != null && nx == food.optInt("x", -1) && ny == food.optInt("y", -1)) {
        foodIndex++;
        collected++;
      } else {
        body.remove(body.size() - 1);
      }
      return true;
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Cells take their size from the view, so they are square only when the view's aspect ratio
      // matches cols to rows. Example: a 600 by 900 view with 12 by 18 cells gives cw = ch = 50
      // and pad = 6.
      float cw = getWidth() / (float)cols;
      float ch = getHeight() / (float)rows;
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1);
      paint.setColor(Color.rgb(230, 237, 247));
      for (int x = 0; x <= cols; x++) canvas.drawLine(x * cw, 0, x * cw, getHeight(), paint);
      for (int y = 0; y <= rows; y++) canvas.drawLine(0, y * ch, getWidth(), y * ch, paint);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(BLUE);
      for (int i = 0; i < body.size(); i++) {
        int[] p = body.get(i);
        float pad = Math.min(cw, ch) * 0.12f;
        canvas.drawRoundRect(new RectF(p[0] * cw + pad, p[1] * ch + pad, (p[0] + 1) * cw - pad, (p[1] + 1) * ch - pad), pad, pad, paint);
      }
      // Only the current food is drawn, at its cell centre, with a letter whose baseline is pushed
      // down to sit roughly centred in the circle.
      JSONObject food = foodIndex < foods.length() ? foods.optJSONObject(foodIndex) : null;
      if (food != null) {
        paint.setColor(Color.rgb(245, 165, 35));
        float cx = (food.optInt("x") + 0.5f) * cw;
        float cy = (food.optInt("y") + 0.5f) * ch;
        canvas.drawCircle(cx, cy, Math.min(cw, ch) * 0.32f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.min(cw, ch) * 0.42f);
        canvas.drawText("V", cx, cy + Math.min(cw, ch) * 0.15f, paint);
      }
    }

    /**
     * A swipe is read from the down point to the up point. Moves shorter than 18 dp on both axes
     * are ignored. The larger axis wins and ties count as vertical: for example dx = 40, dy = -60
     * gives "U". Returning true keeps the view receiving the rest of the gesture.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        downX = event.getX();
        downY = event.getY();
        return true;
      }
      if (event.getAction() == MotionEvent.ACTION_UP) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (Math.max(Math.abs(dx), Math.abs(dy)) < dp(18)) return true;
        if (Math.abs(dx) > Math.abs(dy)) direction(dx > 0 ? "R" : "L");
        else direction(dy > 0 ? "D" : "U");
      }
      return true;
    }
  }
}
