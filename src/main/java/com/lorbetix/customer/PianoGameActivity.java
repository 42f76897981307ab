/*
 * Runs one timed round of a tile-tapping game against the server and shows the server's verdict.
 * startGame posts a start request on a worker thread, and render builds the board from the
 * returned payload, starts the music and the clock, then drives the frame runnable about every 16
 * ms. Each tap is stored with its time and column and previewed on the board. When the time runs
 * out, finishGame posts the session token, the taps and the elapsed time on another worker thread
 * and hands the reply to result or error. The main-thread handler carries every screen change, and
 * error's retry starts the whole sequence again.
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
import android.media.MediaPlayer;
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

public class PianoGameActivity extends Activity {
  private static final int BLUE = Color.rgb(20, 92, 204);
  private static final int TEXT = Color.rgb(20, 34, 55);
  private static final int MUTED = Color.rgb(103, 119, 143);
  private static final int BG = Color.rgb(245, 248, 253);

  /**
   * Runs the frame loop and delivers the worker threads' replies on the UI thread; onDestroy
   * clears everything still queued on it.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private SharedPreferences prefs;
  private ApiClient api;
  private FrameLayout content;
  private TextView scoreView;
  private TextView timeView;
  private PianoView gameView;
  private MediaPlayer music;
  /**
   * The session token from the start reply, sent back unchanged with the finish request.
   */
  private String token = "";
  /**
   * The round length used until the start reply arrives, and the fallback when that reply has no
   * duration_sec.
   */
  private int durationSec = 40;
  /**
   * The base for all timing, taken from elapsedRealtime, which counts from boot and does not jump
   * when the wall clock is changed.
   */
  private long startedAt = 0;
  /**
   * Appended only by tap, which returns once finished is set, so the list the finish thread
   * serialises does not grow after it is captured; render replaces the array rather than clearing
   * it.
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
    // Drops the pending frame and any queued UI updates, and lets the music go with the screen.
    main.removeCallbacksAndMessages(null);
    stopMusic();
    super.onDestroy();
  }

  /**
   * Reposts itself until the round ends; returning without posting stops the loop.
   */
  private final Runnable frame = new Runnable() {
    @Override public void run() {
      // Covers frames still queued after finishGame, and the case where no board has been built
      // yet.
      if (finished || gameView == null) return;
      long elapsed = SystemClock.elapsedRealtime() - startedAt;
      // With durationSec 40, the first frame at 40000 ms or later ends the round.
      if (elapsed >= durationSec * 1000L) {
        finishGame();
        return;
      }
      // Remaining time is rounded up. With 38200 ms elapsed of 40000, 1800 ms is left, giving 1.8
      // and showing "2s". Because a frame with nothing left finishes instead, the label never
      // shows "0s".
      timeView.setText((int)Math.ceil((durationSec * 1000L - elapsed) / 1000.0) + "s");
      // Board positions and passed-tile misses are computed from this frame time.
      gameView.elapsed = elapsed;
      showScore();
      gameView.invalidate();
      main.postDelayed(this, 16);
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
    title.addView(text("Piano LORBETIX", 20, TEXT, true));
    title.addView(text(tr("Нажимайте плитки в такт", "Плиткаҳоро дар вақташ пахш кунед"), 13, MUTED, false));
    top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(top);

    content = new FrameLayout(this);
    // Height 0 with weight 1 lets the content frame take all the height below the header; every
    // later screen is swapped into it.
    root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(root);
  }

  /**
   * Clears whatever screen was showing before adding the spinner and message.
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

  private void startGame() {
    loading(tr("Готовим мелодию...", "Оҳангро омода мекунем..."));
    new Thread(() -> {
      try {
        JSONObject res = api.post("/api/customer/game/piano/start", new JSONObject());
        // A reply that arrives after the screen is closed is dropped instead of building a board.
        main.post(() -> { if (!isDestroyed()) render(res); });
      } catch (Exception e) {
        main.post(() -> error(e));
      }
    }, "piano-start").start();
  }

  /**
   * Every field has a default, so a reply without payload still gives an empty board with 4
   * columns and a 40 s clock.
   */
  private void render(JSONObject res) {
    JSONObject payload = res.optJSONObject("payload");
    if (payload == null) payload = new JSONObject();
    token = res.optString("session_token", "");
    durationSec = res.optInt("duration_sec", 40);
    // A retry from the error screen starts a new session with an empty event list.
    tapEvents = new JSONArray();
    finished = false;

    content.removeAllViews();
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(12), dp(10), dp(12), dp(12));

    LinearLayout stats = new LinearLayout(this);
    stats.setOrientation(LinearLayout.HORIZONTAL);
    scoreView = text("", 17, TEXT, true);
    timeView = text(durationSec + "s", 17, BLUE, true);
    timeView.setGravity(Gravity.RIGHT);
    stats.addView(scoreView, new LinearLayout.LayoutParams(0, dp(38), 1));
    stats.addView(timeView, new LinearLayout.LayoutParams(dp(90), dp(38)));
    box.addView(stats);

    gameView = new PianoView(payload);
    // Needs both scoreView and gameView, so it runs only after both exist.
    showScore();
    box.addView(gameView, new LinearLayout.LayoutParams(-1, 0, 1));
    TextView hint = text(tr("Нажмите плитку, когда она на линии", "Плиткаро дар хат пахш кунед"), 12, MUTED, true);
    hint.setGravity(Gravity.CENTER);
    hint.setPadding(0, dp(6), 0, 0);
    box.addView(hint, new LinearLayout.LayoutParams(-1, dp(28)));
    content.addView(box, new FrameLayout.LayoutParams(-1, -1));

    // The round's clock starts with the music, once the board is built.
    playMusic(payload.optString("speed", "easy"));
    startedAt = SystemClock.elapsedRealtime();
    // The first frame runs on the next pass of the main looper, and each frame then schedules the
    // next.
    main.post(frame);
  }

  /**
   * Each speed has its own melody; an unknown or missing speed plays the easy one.
   */
  private void playMusic(String speed) {
    // Releases any earlier player first, so a retried round does not leave two melodies playing.
    stopMusic();
    // For example, "fast" plays the fast track, "medium" the medium one, and "slow" or null the
    // easy one.
    int sound = "fast".equals(speed) ? R.raw.lorbetix_piano_fast
      : "medium".equals(speed) ? R.raw.lorbetix_piano_medium : R.raw.lorbetix_piano_easy;
    try {
      // MediaPlayer.create returns null when the sound cannot be prepared; the round goes on
      // silently.
      music = MediaPlayer.create(this, sound);
      if (music != null) music.start();
    } catch (Exception ignored) {}
  }

  /**
   * Setting music to null makes a second call do nothing, since both finishGame and onDestroy call
   * this.
   */
  private void stopMusic() {
    if (music != null) {
      try { music.release(); } catch (Exception ignored) {}
      music = null;
    }
  }

  /**
   * The miss count includes tiles that have passed their window at gameView.elapsed, so it can
   * rise between frames without any tap.
   */
  private void showScore() {
    scoreView.setText(tr("Ноты: ", "Нотаҳо: ") + gameView.hits + "   ✕ " + gameView.misses());
  }

  /**
   * Every tap is recorded, with t in ms since the board was built (the base of elapsed_ms); the
   * server judges them, the board only previews the judgement.
   */
  private void tap(int column) {
    if (finished || gameView == null) return;
    // Clamped at 0, so a tap can never carry a negative time.
    long t = Math.max(0, SystemClock.elapsedRealtime() - startedAt);
    try {
      JSONObject ev = new JSONObject();
      ev.put("t", t);
      ev.put("column", column);
      tapEvents.put(ev);
    } catch (Exception ignored) {}
    // Judging, the miss count and the drawing all use the tap's own moment rather than the last
    // frame's time.
    gameView.elapsed = t;
    gameView.judge(t, column);
    showScore();
    gameView.invalidate();
  }

  /**
   * Reached only from the frame loop once the duration has passed.
   */
  private void finishGame() {
    if (finished) return;
    // Set first so later frames and taps are ignored and the round is submitted only once.
    finished = true;
    main.removeCallbacks(frame);
    stopMusic();
    // Captured here on the main thread so the network delay is not counted.
    long elapsed = Math.max(0, SystemClock.elapsedRealtime() - startedAt);
    loading(tr("Проверяем результат...", "Натиҷаро месанҷем..."));
    new Thread(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("session_token", token);
        body.put("tap_events", tapEvents);
        // When the frame loop triggers the finish, this is at least durationSec * 1000, for
        // example 40000 or more for a 40 s round.
        body.put("elapsed_ms", elapsed);
        JSONObject res = api.post("/api/customer/game/piano/finish", body);
        // Set only after a successful finish, so the hub reloads its numbers.
        prefs.edit().putBoolean("game_dirty", true).apply();
        main.post(() -> result(res));
      } catch (Exception e) {
        main.post(() -> error(e));
      }
    }, "piano-finish").start();
  }

  /**
   * Each number falls back to 0, and a reply without details shows 0 hits and 0 misses.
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
    c.addView(text("🎹", 56, TEXT, false));
    TextView title = text(tr("Мелодия сыграна!", "Оҳанг навохта шуд!"), 23, TEXT, true);
    title.setGravity(Gravity.CENTER);
    c.addView(title);
    TextView score = text(String.valueOf(res.optInt("score", 0)), 42, BLUE, true);
    score.setGravity(Gravity.CENTER);
    score.setPadding(0, dp(8), 0, 0);
    c.addView(score);
    JSONObject details = res.optJSONObject("details");
    TextView stat = text(
      tr("Ноты: ", "Нотаҳо: ") + (details == null ? 0 : details.optInt("hits", 0)) + "   •   " +
        tr("Промахи: ", "Хатоҳо: ") + (details == null ? 0 : details.optInt("misses", 0)) +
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
   * Uses the exception's toString when it has no message. The retry button asks for a fresh
   * session through startGame.
   */
  private void error(Exception e) {
    content.removeAllViews();
    LinearLayout box = card();
    box.addView(text(tr("Не удалось открыть Piano", "Кушодани Piano нашуд"), 18, Color.rgb(170, 55, 55), true));
    TextView t = text(e.getMessage() == null ? e.toString() : e.getMessage(), 13, MUTED, false);
    t.setPadding(0, dp(6), 0, dp(10));
    box.addView(t);
    Button retry = btn(tr("ПОВТОРИТЬ", "АЗ НАВ"));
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
   * Rounds to the nearest pixel: at density 2.75, dp(14) is 38.5 + 0.5 = 39.
   */
  private int dp(int value) {
    float d = getResources().getDisplayMetrics().density;
    return (int)(value * d + 0.5f);
  }
  /**
   * The preference is read on every call, so a language change affects each text built afterwards;
   * anything other than "tj", including a missing value that defaults to "ru", picks the first
   * string.
   */
  private boolean isTj() { return "tj".equals(prefs.getString("language", "ru")); }
  private String tr(String ru, String tj) { return isTj() ? tj : ru; }

  /**
   * Holds the server's tile list, each tile with a column and a hit_ms. elapsed is set by both the
   * frame loop and tap, and hit holds the indices of tiles already hit.
   */
  private final class PianoView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final HashSet<Integer> hit = new HashSet<>();
    final JSONArray tiles;
    final int columns;
    final int fallMs;
    final int windowMs;
    int hits = 0;
    int wrongTaps = 0;
    long elapsed = 0;

    PianoView(JSONObject payload) {
      super(PianoGameActivity.this);
      setBackgroundColor(Color.WHITE);
      tiles = payload.optJSONArray("tiles") == null ? new JSONArray() : payload.optJSONArray("tiles");
      // Clamping to at least 1 keeps the divisions by columns in drawing and touch mapping, and by
      // fallMs in the fall progress, away from zero.
      columns = Math.max(1, payload.optInt("columns", 4));
      fallMs = Math.max(1, payload.optInt("fall_ms", 2000));
      windowMs = payload.optInt("hit_window_ms", 200);
    }

    /**
     * A tap hits the earliest tile of its column not hit yet whose hit time is at most windowMs
     * away (both edges count); a tile is hit at most once, and a tap that hits none is a miss.
     */
    void judge(long t, int column) {
      // The scan picks the first matching tile in array order. With windowMs 200 and a column-2
      // tile at hit_ms 5000, a column-2 tap at 5150 hits it, while one at 5250 is 250 away and
      // counts as a wrong tap unless another tile matches.
      for (int i = 0; i < tiles.length(); i++) {
        JSONObject tile = tiles.optJSONObject(i);
        // A tile without a column reads as -1, which no tapped column (0 to columns - 1) equals.
        if (tile == null || hit.contains(i) || tile.optInt("column", -1) != column) continue;
        if (Math.abs(t - tile.optLong("hit_ms")) <= windowMs) {
          hit.add(i);
          hits++;
          return;
        }
      }
      wrongTaps++;
    }

    /** Taps that hit nothing, plus tiles whose window closed before they were hit. */
    int misses() {
      int passed = 0;
      for (int i = 0; i < tiles.length(); i++) {
        JSONObject tile = tiles.optJSONObject(i);
        // The window must have closed strictly: with hit_ms 5000 and windowMs 200, an unhit tile
        // counts from elapsed 5201.
        if (tile != null && !hit.contains(i) && tile.optLong("hit_ms") + windowMs < elapsed) passed++;
      }
      return wrongTaps + passed;
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Columns share the width equally, and the hit line sits 70 dp above the bottom edge.
      float cw = getWidth() / (float)columns;
      float lineY = getHeight() - dp(70);
      float tileH = dp(84);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.rgb(230, 237, 247));
      for (int x = 1; x < columns; x++) canvas.drawRect(x * cw - 1, 0, x * cw + 1, getHeight(), paint);
      paint.setColor(BLUE);
      canvas.drawRect(0, lineY - dp(2), getWidth(), lineY + dp(2), paint);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(dp(22));
      // A tile's centre comes down from the top to the line in fallMs, reaching it at hit_ms, and
      // is drawn a little past the line so a late tile can still be seen.
      for (int i = 0; i < tiles.length(); i++) {
        JSONObject tile = tiles.optJSONObject(i);
        if (tile == null) continue;
        long hitMs = tile.optLong("hit_ms");
        // With fallMs 2000 and hitMs 5000, elapsed 3000 gives 0 (top), 4000 gives 0.5, 5000 gives
        // 1 (on the line) and 5400 gives 1.2, the last drawn position.
        float progress = (float)(elapsed - (hitMs - fallMs)) / fallMs;
        if (progress < 0 || progress > 1.2f) continue;
        int col = tile.optInt("column");
        float y = progress * lineY;
        boolean done = hit.contains(i);
        boolean late = !done && hitMs + windowMs < elapsed;
        // Hit tiles are pale blue, unhit tiles past their window are red, and the rest are dark.
        paint.setColor(done ? Color.rgb(160, 192, 240) : late ? Color.rgb(205, 61, 61) : TEXT);
        // Inset 4 dp on each side so neighbouring tiles do not touch.
        RectF r = new RectF(col * cw + dp(4), y - tileH / 2, (col + 1) * cw - dp(4), y + tileH / 2);
        canvas.drawRoundRect(r, dp(10), dp(10), paint);
        paint.setColor(Color.WHITE);
        canvas.drawText("♪", r.centerX(), r.centerY() + dp(8), paint);
      }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
      // A finger that lands while another is still down taps too.
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
        // The column is x over the column width, clamped to the board.
        float x = event.getX(event.getActionIndex());
        // On a 1080-pixel-wide board with 4 columns, each column is 270 px wide, so x = 600 gives
        // 2.2, which becomes column 2.
        tap(Math.min(columns - 1, Math.max(0, (int)(x / (getWidth() / (float)columns)))));
      }
      // Returning true for every event keeps the whole gesture coming to this view, so later
      // finger-downs reach it too.
      return true;
    }
  }
}
