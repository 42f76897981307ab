/*
 * Lists the customer's past games from one GET of /api/customer/game/history. load() shows a
 * spinner, fetches on a background thread and posts either render() or error() to the main
 * Handler; the retry button on the error card calls load() again. Each entry becomes a card with
 * an icon chosen from the game key, a title in the chosen language, the score, a formatted play
 * time and the rating and XP gained.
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Game history: the customer's played games in the order the server gives them (newest first),
 * each with its score, rating and XP gained and when it was played.
 */
public class GameHistoryActivity extends Activity {
    /**
     * Built in onCreate with the stored token, or an empty string when none is saved.
     */
    private ApiClient api;
    private SharedPreferences prefs;
    /**
     * The area below the header; load, render and error each clear it before adding their own
     * view.
     */
    private FrameLayout content;
    /**
     * Background threads post view work here, because views may only be changed on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private static final int BLUE = Color.rgb(20, 92, 204);
    private static final int TEXT = Color.rgb(20, 34, 55);
    private static final int MUTED = Color.rgb(103, 119, 143);
    private static final int BG = Color.rgb(245, 248, 253);

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("lorbetix_customer", MODE_PRIVATE);
        api = new ApiClient(getString(R.string.public_base_url)); api.setToken(prefs.getString("token", ""));
        buildShell();
        load();
    }
    /**
     * dp to pixels rounded to the nearest: 46 dp at density 1.5 is 69.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    /**
     * Any stored language other than "tj", including the default "ru", selects the first text.
     */
    private boolean tj() { return "tj".equals(prefs.getString("language", "ru")); }
    private String tr(String ru, String tg) { return tj() ? tg : ru; }
    private TextView text(String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(this); tv.setText(s); tv.setTextSize(sp); tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD); return tv;
    }
    private GradientDrawable round(int color, int radius) {
        GradientDrawable gd = new GradientDrawable(); gd.setColor(color); gd.setCornerRadius(dp(radius)); return gd;
    }
    private GradientDrawable stroke(int color, int radius, int strokeColor) {
        GradientDrawable g = round(color, radius); g.setStroke(dp(1), strokeColor); return g;
    }
    /**
     * A white rounded card with a light 1 dp border, used for each history row, the empty state
     * and the error.
     */
    private LinearLayout card() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(16), dp(15), dp(16), dp(15));
        l.setBackground(stroke(Color.WHITE, 18, Color.rgb(226, 233, 244))); return l;
    }
    private Button btn(String title, boolean primary) {
        Button b = new Button(this); b.setText(title); b.setAllCaps(false); b.setTypeface(Typeface.DEFAULT_BOLD); b.setTextSize(12);
        b.setTextColor(primary ? Color.WHITE : BLUE); b.setBackground(primary ? round(BLUE, 12) : stroke(Color.WHITE, 12, Color.rgb(198, 212, 236))); return b;
    }
    /**
     * Built once in onCreate: a header with a back arrow that closes the screen, a divider, then
     * the weighted content frame.
     */
    private void buildShell() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(10), dp(14), dp(10)); header.setBackgroundColor(Color.WHITE);
        TextView back = text("‹", 36, BLUE, true); back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(52)));
        LinearLayout titleBox = new LinearLayout(this); titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.addView(text("🕘 " + tr("История игр", "Таърихи бозиҳо"), 20, TEXT, true));
        titleBox.addView(text(tr("Все ваши игры", "Ҳамаи бозиҳои шумо"), 13, MUTED, false));
        header.addView(titleBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);
        View line = new View(this); line.setBackgroundColor(Color.rgb(229, 235, 245));
        root.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
        content = new FrameLayout(this); root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }
    private void load() {
        // The spinner fills the whole content frame until render or error replaces it.
        content.removeAllViews(); LinearLayout l = new LinearLayout(this); l.setGravity(Gravity.CENTER); l.addView(new ProgressBar(this));
        content.addView(l, new FrameLayout.LayoutParams(-1, -1));
        new Thread(() -> { try { JSONObject r = api.get("/api/customer/game/history"); main.post(() -> render(r)); } catch (Exception e) { main.post(() -> error(e)); } }, "game-history").start();
    }
    private void render(JSONObject r) {
        content.removeAllViews(); ScrollView scroll = new ScrollView(this); LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(16), dp(8), dp(16), dp(26));
        scroll.addView(list); content.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // A missing or empty list shows one placeholder card and returns before the loop.
        JSONArray items = r.optJSONArray("items");
        if (items == null || items.length() == 0) {
            // The card carries its own layout params because it is added with list.addView(c)
            // without any.
            LinearLayout c = card(); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, dp(8), 0, 0); c.setLayoutParams(p);
            c.addView(text(tr("Вы ещё не играли", "Шумо ҳоло бозӣ накардаед"), 17, TEXT, true));
            c.addView(text(tr("Сыгранные игры появятся здесь", "Бозиҳои кардаатон дар ин ҷо пайдо мешаванд"), 13, MUTED, false)); list.addView(c); return;
        }
        for (int i = 0; i < items.length(); i++) {
            // Null entries are skipped, so a list with holes still shows the rest in order.
            JSONObject o = items.optJSONObject(i); if (o == null) continue;
            String key = o.optString("key", "");
            LinearLayout row = card(); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, dp(8), 0, 0); row.setLayoutParams(lp);
            TextView icon = text(gameIcon(key), 25, BLUE, false); icon.setGravity(Gravity.CENTER); icon.setBackground(round(Color.rgb(232, 241, 255), 14));
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(46), dp(46)); ip.setMargins(0, 0, dp(12), 0); row.addView(icon, ip);
            LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
            // Uses title_tj or title_ru by language, falling back to "title" and then to the raw
            // key.
            info.addView(text(o.optString(tj() ? "title_tj" : "title_ru", o.optString("title", key)), 15, TEXT, true));
            info.addView(text(tr("Очки: ", "Хол: ") + o.optInt("score", 0), 13, TEXT, false));
            info.addView(text(when(o.optString("played_at", "")), 11, MUTED, false));
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            // The gains column takes its natural width on the right, while the info column's
            // weight fills the rest.
            LinearLayout gains = new LinearLayout(this); gains.setOrientation(LinearLayout.VERTICAL); gains.setGravity(Gravity.RIGHT);
            gains.addView(text("+" + o.optInt("rating_gain", 0) + " Rating", 14, Color.rgb(17, 134, 72), true));
            gains.addView(text("+" + o.optInt("xp_earned", 0) + " XP", 13, BLUE, true));
            row.addView(gains); list.addView(row);
        }
    }
    /**
     * "2026-12-17 09:14:04" (or with a "T") is shown as "17.12.2026 09:14"; anything shorter is
     * shown as it is.
     */
    private String when(String s) { return s.length() >= 16 ? s.substring(8, 10) + "." + s.substring(5, 7) + "." + s.substring(0, 4) + " " + s.substring(11, 16) : s; }
    /**
     * An unknown or empty key falls through every test and gets the cart icon.
     */
    private String gameIcon(String key) { return "piano".equals(key) ? "🎹" : "checkers".equals(key) ? "🔴⚫" : "find_product".equals(key) ? "🔍" : "snake".equals(key) ? "🐍" : "delivery".equals(key) ? "🚚" : "🛒"; }
    /**
     * Replaces the content with a red title, the failure text and a retry button that runs load()
     * again.
     */
    private void error(Exception e) { content.removeAllViews(); LinearLayout c = card(); c.addView(text(tr("История не загрузилась", "Таърих бор нашуд"), 18, Color.rgb(170, 55, 55), true)); TextView t = text(e.getMessage() == null ? e.toString() : e.getMessage(), 13, MUTED, false); t.setPadding(0, dp(6), 0, dp(10)); c.addView(t); Button retry = btn(tr("ПОВТОРИТЬ", "АЗ НАВ"), true); retry.setOnClickListener(v -> load()); c.addView(retry, new LinearLayout.LayoutParams(-1, dp(48))); content.addView(c, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER)); }
}
