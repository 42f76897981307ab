/*
 * Plays one timed round of checkers against a bot and sends the player's moves to the server to be
 * scored. onCreate builds the header and calls startGame, which posts to the start endpoint on a
 * worker thread. render then resets the board from the reply's payload, lets the bot move if it
 * goes first, and starts the clock. Each tap on BoardView goes through tap, which plays a legal
 * player move, records it in moveEvents and runs the bot's whole reply through botTurn; all of
 * these share the board, turn, chain and selected fields. finishGame runs once, on timeout or when
 * the side to move is stuck, and posts the move list so the server's verdict can be shown.
 */
package com.lorbetix.customer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

public class CheckersActivity extends Activity {
  private static final int BLUE = Color.rgb(20, 92, 204);
  private static final int TEXT = Color.rgb(20, 34, 55);
  private static final int MUTED = Color.rgb(103, 119, 143);
  private static final int BG = Color.rgb(245, 248, 253);
  private static final int RED = Color.rgb(214, 54, 54);
  /**
   * Row and column steps of the four diagonals; a negative row step moves up toward row 0, which
   * is the forward direction for player men.
   */
  private static final int[][] DIRS = {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}};

  /**
   * Main-thread handler for the clock tick and for results posted back from the network threads.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private SharedPreferences prefs;
  private ApiClient api;
  private FrameLayout content;
  private TextView scoreView;
  private TextView timeView;
  private BoardView gameView;
  /**
   * Session token from the start reply, sent back with the moves on finish.
   */
  private String token = "";
  /**
   * Round length in seconds; the start reply replaces this default.
   */
  private int durationSec = 300;
  private long startedAt = 0;
  /**
   * Only the player's moves are recorded, as {t, from, to}, where t is milliseconds since the
   * round started; bot moves are not sent.
   */
  private JSONArray moveEvents = new JSONArray();
  private boolean finished = false;
  // The board, square r * 8 + c with row 0 at the top: 1 a player man, 2 a player king, -1 and -2
  // the bot's. turn is 1 for the player and -1 for the bot; chain is the square of a piece that
  // must keep jumping, or -1.
  int[] board = new int[64];
  private int turn = 1;
  private int chain = -1;
  /**
   * Square of the player's chosen piece, or -1 when nothing is chosen.
   */
  private int selected = -1;
  /**
   * The bot's last single step {from, to}, highlighted on the board; after a bot multi-jump only
   * its final jump is kept.
   */
  private int[] botMove;
  /**
   * Generator state for the bot's choices, taken from the payload and advanced once per bot step.
   */
  private long seed = 0;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    prefs = getSharedPreferences("lorbetix_customer", MODE_PRIVATE);
    api = new ApiClient(getString(R.string.public_base_url));
    api.setToken(prefs.getString("token", ""));
    buildShell();
    startGame();
  }

  @Override protected void onDestroy() {
    // Drops the pending clock tick and any queued UI posts so none of them run after the activity
    // is gone.
    main.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      // Stops rescheduling once the round is over, and does nothing before the board exists.
      if (finished || gameView == null) return;
      long elapsed = SystemClock.elapsedRealtime() - startedAt;
      if (elapsed >= durationSec * 1000L) {
        finishGame();
        return;
      }
      // Shows whole seconds left, rounded up: with 300 s and 1200 ms elapsed, 298.8 shows as 299s;
      // the tick then re-posts itself every 250 ms.
      timeView.setText((int)Math.ceil((durationSec * 1000L - elapsed) / 1000.0) + "s");
      main.postDelayed(this, 250);
    }
  };

  /** The starting position: three rows of men for each side on the dark squares. */
  static int[] newBoard() {
    int[] b = new int[64];
    // Dark squares are those where row plus column is odd, four per row; rows 0 to 2 get bot men
    // and rows 5 to 7 get player men, 12 each. For example, square 1 holds -1 and square 40 (row
    // 5, column 0) holds 1.
    for (int s = 0; s < 64; s++) if ((s / 8 + s % 8) % 2 == 1) b[s] = s / 8 < 3 ? -1 : s / 8 > 4 ? 1 : 0;
    return b;
  }

  /**
   * The legal moves {from, to} of side (1 the player, moving up; -1 the bot, moving down), in
   * square then direction order, the order the server's bot picks from. Men step and jump forward
   * only, kings one square either way. Capture is compulsory: when any jump exists only jumps are
   * legal, and during a multi-jump only the jumping piece's next jumps are.
   */
  static ArrayList<int[]> moves(int[] b, int side, int chain) {
    ArrayList<int[]> steps = new ArrayList<>(), jumps = new ArrayList<>();
    for (int s = 0; s < 64; s++) {
      // Skips empty squares and the other side's pieces, whose product with side is not positive,
      // and mid-chain skips every piece but the jumping one.
      if (b[s] * side <= 0 || (chain >= 0 && s != chain)) continue;
      for (int[] d : DIRS) {
        // A man (value ±1) may only go in its side's forward row direction, -side: up for the
        // player and down for the bot.
        if (Math.abs(b[s]) == 1 && d[0] != -side) continue;
        int r = s / 8 + d[0], c = s % 8 + d[1];
        if (r < 0 || r > 7 || c < 0 || c > 7) continue;
        // An empty neighbour gives a step; an enemy neighbour with an empty on-board square beyond
        // it gives a jump. For a player man on 41 (row 5, column 1) the forward neighbours are 32
        // and 34; with a bot piece on 34 and 27 empty, the jump is {41, 27}.
        if (b[r * 8 + c] == 0) steps.add(new int[]{s, r * 8 + c});
        else if (b[r * 8 + c] * side < 0 && r + d[0] >= 0 && r + d[0] <= 7 && c + d[1] >= 0 && c + d[1] <= 7
          && b[(r + d[0]) * 8 + c + d[1]] == 0) jumps.add(new int[]{s, (r + d[0]) * 8 + c + d[1]});
      }
    }
    // Mid-chain the jump list is returned even when it is empty, so a piece that cannot jump again
    // also cannot step.
    return !jumps.isEmpty() || chain >= 0 ? jumps : steps;
  }

  /**
   * Plays a legal move: a jump removes the piece jumped over, a man reaching the far row becomes a
   * king and ends the turn. Returns the square the piece must keep jumping from, or -1 when the
   * turn passes.
   */
  static int apply(int[] b, int from, int to) {
    int p = b[from];
    b[from] = 0;
    b[to] = p;
    // Only a jump crosses two rows, and its captured square lies halfway: a jump from 41 to 27
    // clears 34.
    boolean jump = Math.abs(to / 8 - from / 8) == 2;
    if (jump) b[(from + to) / 2] = 0;
    // A man crowns on row 0 for the player or row 7 for the bot, and this ends the turn even if
    // the new king could jump again.
    if (Math.abs(p) == 1 && to / 8 == (p > 0 ? 0 : 7)) {
      b[to] = 2 * p;
      return -1;
    }
    // The turn continues only if the same piece has another jump from its landing square.
    return jump && !moves(b, p > 0 ? 1 : -1, to).isEmpty() ? to : -1;
  }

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
    title.addView(text(tr("Шашки", "Дамка"), 20, TEXT, true));
    title.addView(text(tr("Партия против бота", "Бозӣ бо бот"), 13, MUTED, false));
    top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(top);

    content = new FrameLayout(this);
    // -1 is MATCH_PARENT; a height of 0 with weight 1 lets the content take all the space below
    // the header.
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
    loading(tr("Расставляем шашки...", "Донаҳоро мечинем..."));
    // The request runs off the main thread; the reply is posted back, and render is skipped if the
    // activity has already been destroyed.
    new Thread(() -> {
      try {
        JSONObject res = api.post("/api/customer/game/checkers/start", new JSONObject());
        main.post(() -> { if (!isDestroyed()) render(res); });
      } catch (Exception e) {
        main.post(() -> error(e));
      }
    }, "checkers-start").start();
  }

  private void render(JSONObject res) {
    JSONObject payload = res.optJSONObject("payload");
    // Missing fields fall back to an empty token, 300 seconds and seed 0.
    token = res.optString("session_token", "");
    durationSec = res.optInt("duration_sec", 300);
    seed = payload == null ? 0 : payload.optLong("seed", 0);
    // Resets all round state, so a retry from the error screen starts a new game.
    board = newBoard();
    // The bot moves first only when the payload's first field is "bot".
    turn = payload != null && "bot".equals(payload.optString("first")) ? -1 : 1;
    chain = -1;
    selected = -1;
    botMove = null;
    moveEvents = new JSONArray();
    finished = false;
    startedAt = SystemClock.elapsedRealtime();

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

    gameView = new BoardView();
    box.addView(gameView, new LinearLayout.LayoutParams(-1, 0, 1));
    TextView hint = text(tr("Нажмите шашку, затем клетку", "Донаро, баъд катакро пахш кунед"), 12, MUTED, true);
    hint.setGravity(Gravity.CENTER);
    hint.setPadding(0, dp(6), 0, 0);
    box.addView(hint, new LinearLayout.LayoutParams(-1, dp(28)));
    content.addView(box, new FrameLayout.LayoutParams(-1, -1));

    // When the bot moves first it plays its opening turn here. scoreView and gameView must already
    // exist, because showCounts uses both.
    botTurn();
    showCounts();
    main.postDelayed(tick, 250);
  }

  private void tap(int square) {
    // Taps are ignored after the round ends, before the board exists, and whenever it is not the
    // player's turn.
    if (finished || gameView == null || turn != 1) return;
    long now = SystemClock.elapsedRealtime() - startedAt;
    // A move after the time is up is not played: the round ends instead.
    if (now >= durationSec * 1000L) {
      finishGame();
      return;
    }
    // A tap plays a move only when the selected piece has a legal move to the tapped square; any
    // other tap falls through to change the selection.
    for (int[] m : moves(board, 1, chain)) {
      if (m[0] != selected || m[1] != square) continue;
      try {
        JSONObject ev = new JSONObject();
        ev.put("t", Math.max(0, now));
        ev.put("from", m[0]);
        ev.put("to", m[1]);
        moveEvents.put(ev);
      } catch (Exception ignored) {}
      // apply returns the square to keep jumping from; -1 passes the turn, and the bot then plays
      // its full reply before the stuck check below.
      chain = apply(board, m[0], m[1]);
      if (chain < 0) {
        turn = -1;
        botTurn();
      }
      // Keeps the jumping piece selected mid-chain and clears the selection once the turn has
      // passed.
      selected = chain;
      showCounts();
      // The side to move with no piece or no legal move has lost; the server works out who won.
      if (moves(board, turn, chain).isEmpty()) finishGame();
      return;
    }
    // During a multi-jump the jumping piece stays selected; otherwise a tap picks an own piece.
    selected = chain >= 0 ? chain : board[square] > 0 ? square : -1;
    gameView.invalidate();
  }

  /**
   * The bot plays its whole turn at once: it picks among the legal moves (so a capture whenever
   * there is one) with a generator seeded by the payload, the same one the server replays.
   */
  private void botTurn() {
    ArrayList<int[]> ms;
    // Loops until the bot's turn ends or it has no legal move. In the second case turn stays -1,
    // so tap's check finds the bot with no moves and ends the round.
    while (turn < 0 && !(ms = moves(board, -1, chain)).isEmpty()) {
      // A linear congruential step kept to 31 bits: seed 0 becomes 12345, and with three legal
      // moves 12345 % 3 = 0 picks the first.
      seed = (seed * 1103515245L + 12345) & 0x7fffffffL;
      botMove = ms.get((int)(seed % ms.size()));
      chain = apply(board, botMove[0], botMove[1]);
      if (chain < 0) turn = 1;
    }
  }

  private void showCounts() {
    int mine = 0, theirs = 0;
    // Counts each side's pieces, kings included, for the score line.
    for (int p : board) if (p > 0) mine++; else if (p < 0) theirs++;
    scoreView.setText("🔴 " + mine + "  :  " + theirs + " ⚫");
    gameView.invalidate();
  }

  private void finishGame() {
    // The finished flag makes this run once, so a late tick and a stuck board cannot both submit.
    if (finished) return;
    finished = true;
    main.removeCallbacks(tick);
    // Elapsed time is taken before the request, so the network wait is not counted.
    long elapsed = Math.max(0, SystemClock.elapsedRealtime() - startedAt);
    loading(tr("Проверяем партию...", "Бозиро месанҷем..."));
    new Thread(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("session_token", token);
        body.put("move_events", moveEvents);
        body.put("elapsed_ms", elapsed);
        JSONObject res = api.post("/api/customer/game/checkers/finish", body);
        // game_dirty is written to preferences only after the finish request succeeds.
        prefs.edit().putBoolean("game_dirty", true).apply();
        main.post(() -> result(res));
      } catch (Exception e) {
        main.post(() -> error(e));
      }
    }, "checkers-finish").start();
  }

  private void result(JSONObject res) {
    content.removeAllViews();
    ScrollView scroll = new ScrollView(this);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(18), dp(22), dp(18), dp(24));
    scroll.addView(box);
    content.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    JSONObject details = res.optJSONObject("details");
    // A winner of "player" or "bot" picks its title; any other value, including a missing one,
    // shows a draw.
    String winner = details == null ? "" : details.optString("winner");
    LinearLayout c = card();
    c.setGravity(Gravity.CENTER_HORIZONTAL);
    c.addView(text("player".equals(winner) ? "🏆" : "🔴⚫", 56, TEXT, false));
    TextView title = text("player".equals(winner) ? tr("Вы победили!", "Шумо ғалаба кардед!")
      : "bot".equals(winner) ? tr("Победил бот", "Бот ғалаба кард") : tr("Ничья", "Баробар"), 23, TEXT, true);
    title.setGravity(Gravity.CENTER);
    c.addView(title);
    TextView score = text(String.valueOf(res.optInt("score", 0)), 42, BLUE, true);
    score.setGravity(Gravity.CENTER);
    score.setPadding(0, dp(8), 0, 0);
    c.addView(score);
    TextView stat = text(
      tr("Взято: ", "Гирифта: ") + (details == null ? 0 : details.optInt("captured", 0)) + "   •   " +
        tr("Ходов: ", "Ҳаракат: ") + (details == null ? 0 : details.optInt("moves", 0)) +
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
    box.addView(text(tr("Не удалось открыть Шашки", "Кушодани Дамка нашуд"), 18, Color.rgb(170, 55, 55), true));
    // Falls back to the exception's own string when it has no message.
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
    // Converts dp to pixels, rounding to nearest: at density 2.75, dp(12) gives 33.
    return (int)(value * d + 0.5f);
  }
  /**
   * The language preference is read on every call and defaults to "ru"; only "tj" picks the second
   * text.
   */
  private boolean isTj() { return "tj".equals(prefs.getString("language", "ru")); }
  private String tr(String ru, String tj) { return isTj() ? tj : ru; }

  private final class BoardView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    BoardView() {
      super(CheckersActivity.this);
    }

    // The board is the largest square that fits, centred across the width, at the top.
    float cell() { return Math.min(getWidth(), getHeight()) / 8f; }
    /**
     * Offset that centres the board across the width: a 1200 by 800 view gets 100-pixel cells and
     * a 200-pixel left margin.
     */
    float left() { return (getWidth() - 8 * cell()) / 2; }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float cs = cell(), x0 = left();
      // Move targets are computed and shown only on the player's turn.
      ArrayList<int[]> legal = turn == 1 ? moves(board, 1, chain) : new ArrayList<>();
      paint.setStyle(Paint.Style.FILL);
      for (int s = 0; s < 64; s++) {
        float x = x0 + s % 8 * cs, y = s / 8 * cs, cx = x + cs / 2, cy = y + cs / 2;
        boolean last = botMove != null && (s == botMove[0] || s == botMove[1]);
        // Fill priority is the selected square, then the bot's last step, then the plain dark or
        // light colour.
        paint.setColor(s == selected ? Color.rgb(250, 205, 80) : last ? Color.rgb(150, 175, 215)
          : (s / 8 + s % 8) % 2 == 1 ? Color.rgb(96, 118, 150) : Color.rgb(236, 241, 249));
        canvas.drawRect(x, y, x + cs, y + cs, paint);
        // Green dots mark the squares the selected piece may move to.
        for (int[] m : legal) {
          if (m[0] != selected || m[1] != s) continue;
          paint.setColor(Color.rgb(90, 200, 120));
          canvas.drawCircle(cx, cy, cs * 0.16f, paint);
        }
        if (board[s] == 0) continue;
        // Red marks player pieces and near-black marks the bot's; a crown is drawn on kings.
        paint.setColor(board[s] > 0 ? RED : Color.rgb(35, 38, 45));
        canvas.drawCircle(cx, cy, cs * 0.38f, paint);
        if (Math.abs(board[s]) == 2) {
          paint.setColor(Color.WHITE);
          paint.setTextAlign(Paint.Align.CENTER);
          paint.setTextSize(cs * 0.42f);
          canvas.drawText("♛", cx, cy + cs * 0.15f, paint);
        }
      }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
      // Only the initial press counts; returning true for every event keeps the view receiving the
      // rest of the gesture.
      if (event.getAction() != MotionEvent.ACTION_DOWN) return true;
      float cs = cell();
      // The board starts at the top, so the row needs no vertical offset. floor makes taps left of
      // the board negative, and the bounds check then drops them.
      int c = (int)Math.floor((event.getX() - left()) / cs), r = (int)Math.floor(event.getY() / cs);
      if (c >= 0 && c < 8 && r >= 0 && r < 8) tap(r * 8 + c);
      return true;
    }
  }
}
