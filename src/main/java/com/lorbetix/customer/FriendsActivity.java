/*
 * Shows the friends screen: a search card, any incoming friend requests and the friends list, all
 * rebuilt from one GET of /api/customer/friends. Each network call runs on its own background
 * thread and posts its result to the main-thread Handler, and only that handler changes views.
 * load() puts a spinner into the shared content frame, then render() or error() replaces it.
 * Accepting a request or sending one goes through send(), which reloads the whole list afterwards.
 * A friend row opens the chat screen, passing the friend's id, name and avatar as extras. Every
 * label is picked by the stored language on each call.
 */
package com.lorbetix.customer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Friends: the friends list (a tap opens FriendChatActivity), incoming friend requests to accept,
 * and finding a player by phone or player ID to send a request.
 */
public class FriendsActivity extends Activity {
    /**
     * Built in onCreate with the stored token, or an empty string when none is saved; every
     * request on this screen goes through it.
     */
    private ApiClient api;
    private SharedPreferences prefs;
    /**
     * The area below the header. load, render and error each clear it and put in their own view
     * tree, so only one state shows at a time.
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
        // The same preferences file holds the token read below and the language read by tj().
        prefs = getSharedPreferences("lorbetix_customer", MODE_PRIVATE);
        api = new ApiClient(getString(R.string.public_base_url)); api.setToken(prefs.getString("token", ""));
        buildShell();
        load();
    }
    /**
     * Coming back from a chat reloads the list, so the unread counts read there are cleared.
     */
    @Override protected void onRestart() { super.onRestart(); load(); }
    /**
     * Converts dp to pixels, rounding to the nearest pixel: 10 dp at density 1.5 is 15.0, plus 0.5
     * truncates to 15; 16 dp at 2.75 is 44.0, giving 44.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    /**
     * Any stored value other than "tj", including the default "ru", selects the first text passed
     * to tr().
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
    /**
     * Same rounded fill as round() with a 1 dp border, used for cards and outlined buttons.
     */
    private GradientDrawable stroke(int color, int radius, int strokeColor) {
        GradientDrawable g = round(color, radius); g.setStroke(dp(1), strokeColor); return g;
    }
    private LinearLayout card() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(16), dp(15), dp(16), dp(15));
        l.setBackground(stroke(Color.WHITE, 18, Color.rgb(226, 233, 244))); return l;
    }
    /**
     * A primary button is filled blue with white text; otherwise it is white with a blue label and
     * a light border.
     */
    private Button btn(String title, boolean primary) {
        Button b = new Button(this); b.setText(title); b.setAllCaps(false); b.setTypeface(Typeface.DEFAULT_BOLD); b.setTextSize(12);
        b.setTextColor(primary ? Color.WHITE : BLUE); b.setBackground(primary ? round(BLUE, 12) : stroke(Color.WHITE, 12, Color.rgb(198, 212, 236))); return b;
    }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
    /**
     * Built once in onCreate: a header whose back arrow closes the screen, a 1 dp divider, then
     * the content frame that every later state is swapped into.
     */
    private void buildShell() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(10), dp(14), dp(10)); header.setBackgroundColor(Color.WHITE);
        TextView back = text("‹", 36, BLUE, true); back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(52)));
        LinearLayout titleBox = new LinearLayout(this); titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.addView(text("👥 " + tr("Друзья", "Дӯстон"), 20, TEXT, true));
        titleBox.addView(text(tr("Друзья и чат LORBETIX", "Дӯстон ва чати LORBETIX"), 13, MUTED, false));
        header.addView(titleBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);
        View line = new View(this); line.setBackgroundColor(Color.rgb(229, 235, 245));
        root.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
        // Height 0 with weight 1 lets the frame take all the height the header and divider leave.
        content = new FrameLayout(this); root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }
    /**
     * Called on create, on restart and after every send. Each call starts a new thread, so if
     * calls overlap, whichever response is posted last decides what shows.
     */
    private void load() {
        content.removeAllViews(); LinearLayout l = new LinearLayout(this); l.setGravity(Gravity.CENTER); l.addView(new ProgressBar(this));
        content.addView(l, new FrameLayout.LayoutParams(-1, -1));
        new Thread(() -> { try { JSONObject r = api.get("/api/customer/friends"); main.post(() -> render(r)); } catch (Exception e) { main.post(() -> error(e)); } }, "friends").start();
    }
    /**
     * Adds v at full width with a top gap of top dp, which spaces the sections and cards of the
     * list.
     */
    private void add(LinearLayout list, View v, int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, dp(top), 0, 0); list.addView(v, lp);
    }
    /**
     * Rebuilds the whole scrollable list from the response, so search text and any found player
     * are lost on every reload.
     */
    private void render(JSONObject r) {
        content.removeAllViews(); ScrollView scroll = new ScrollView(this); LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(16), dp(16), dp(16), dp(26));
        scroll.addView(list); content.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout find = card(); find.addView(text("🔍 " + tr("Найти друзей", "Дӯстонро ёбед"), 16, TEXT, true));
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(8), 0, 0);
        EditText q = new EditText(this); q.setHint(tr("Телефон или ID игрока", "Телефон ё ID-и бозингар")); q.setSingleLine(true); q.setInputType(InputType.TYPE_CLASS_PHONE); q.setTextSize(15);
        row.addView(q, new LinearLayout.LayoutParams(0, -2, 1));
        Button go = btn(tr("НАЙТИ", "ЁФТАН"), true); LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(dp(96), dp(44)); gp.setMargins(dp(8), 0, 0, 0); row.addView(go, gp);
        find.addView(row);
        // Holder for the search result. find() clears it before adding, so it shows at most one
        // player.
        LinearLayout found = new LinearLayout(this); found.setOrientation(LinearLayout.VERTICAL); find.addView(found);
        // The query is trimmed at tap time, so a field holding only spaces counts as empty in
        // find().
        go.setOnClickListener(v -> find(q.getText().toString().trim(), found));
        list.addView(find);

        // A missing or empty "incoming" array skips the whole section, its heading included.
        JSONArray incoming = r.optJSONArray("incoming");
        if (incoming != null && incoming.length() > 0) {
            add(list, text(tr("Заявки в друзья", "Дархостҳои дӯстӣ"), 14, MUTED, true), 18);
            for (int i = 0; i < incoming.length(); i++) {
                JSONObject o = incoming.optJSONObject(i); if (o == null) continue;
                LinearLayout c = person(o, tr("Хочет добавить вас в друзья", "Мехоҳад бо шумо дӯст шавад"));
                Button ok = btn(tr("ПРИНЯТЬ", "ҚАБУЛ"), true);
                // o is captured per row, so each button accepts its own request; a missing id is
                // sent as 0.
                ok.setOnClickListener(v -> send("/api/customer/friends/accept", o.optInt("id", 0), tr("Теперь вы друзья", "Акнун шумо дӯстед")));
                c.addView(ok, new LinearLayout.LayoutParams(dp(96), dp(40))); add(list, c, 8);
            }
        }

        // n is 0 when the key is missing, which shows the empty-state card and keeps the loop
        // below from touching the null array.
        JSONArray friends = r.optJSONArray("friends"); int n = friends == null ? 0 : friends.length();
        add(list, text(tr("Мои друзья", "Дӯстони ман") + " (" + n + ")", 14, MUTED, true), 18);
        if (n == 0) {
            LinearLayout c = card(); c.addView(text(tr("Пока нет друзей", "Ҳоло дӯст нест"), 17, TEXT, true));
            c.addView(text(tr("Найдите друзей по телефону или ID", "Дӯстонро бо телефон ё ID ёбед"), 13, MUTED, false)); add(list, c, 8);
        }
        for (int i = 0; i < n; i++) {
            JSONObject f = friends.optJSONObject(i); if (f == null) continue;
            // A missing count reads as 0, so the row reads as a plain "open chat" line.
            int unread = f.optInt("unread", 0);
            LinearLayout c = person(f, unread > 0 ? tr("Новые сообщения", "Паёмҳои нав") : tr("Открыть чат", "Чатро кушоед"));
            // The badge shows only while there are unread messages from this friend.
            if (unread > 0) {
                TextView badge = text(String.valueOf(unread), 13, Color.WHITE, true); badge.setGravity(Gravity.CENTER); badge.setMinWidth(dp(26)); badge.setPadding(dp(7), 0, dp(7), 0);
                badge.setBackground(round(Color.rgb(214, 59, 59), 13)); c.addView(badge, new LinearLayout.LayoutParams(-2, dp(26)));
            }
            // The extras carry id (0 if missing), name and avatar path; the chat screen gets only
            // these, not the whole friend object.
            c.setOnClickListener(v -> startActivity(new Intent(this, FriendChatActivity.class).putExtra("friend_id", f.optInt("id", 0))
                .putExtra("friend_name", f.optString("name", "")).putExtra("friend_avatar", f.optString("avatar_url", ""))));
            add(list, c, 8);
        }
    }
    /**
     * A card row for a player: initials circle with the photo drawn above it when there is one,
     * the name and a muted line; callers add their button or badge at the end.
     */
    private LinearLayout person(JSONObject o, String sub) {
        // The card is switched to a horizontal row so the avatar, the text and the caller's
        // trailing view line up.
        LinearLayout c = card(); c.setOrientation(LinearLayout.HORIZONTAL); c.setGravity(Gravity.CENTER_VERTICAL);
        // The initials circle is added first, so it is what shows when there is no photo or the
        // photo never loads.
        FrameLayout ava = new FrameLayout(this); TextView ini = text(initials(o.optString("name", "")), 14, Color.WHITE, true); ini.setGravity(Gravity.CENTER); ini.setBackground(round(BLUE, 22)); ava.addView(ini, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        String url = o.optString("avatar_url", "");
        // The image view sits on top of the initials in the same frame, and clipping to its
        // rounded background makes a loaded photo round.
        if (!url.isEmpty()) { ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); iv.setBackground(round(Color.rgb(230, 239, 250), 22)); iv.setClipToOutline(true); ava.addView(iv, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER)); loadAvatarImage(iv, url); }
        c.addView(ava, new LinearLayout.LayoutParams(dp(54), dp(48)));
        LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
        info.addView(text(o.optString("name", "—"), 15, TEXT, true)); info.addView(text(sub, 11, MUTED, false));
        c.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        return c;
    }
    /**
     * The query is URL-encoded so a phone with "+" or spaces reaches the server intact; the found
     * player replaces any earlier one under the search field.
     */
    private void find(String q, LinearLayout found) {
        // An empty query is stopped here with a toast and no request is made.
        if (q.isEmpty()) { toast(tr("Введите телефон или ID", "Телефон ё ID-ро ворид кунед")); return; }
        new Thread(() -> { try {
            // getJSONObject throws when the reply has no "player" object, which ends in the catch
            // and shows errorText.
            JSONObject p = api.get("/api/customer/friends/find?q=" + URLEncoder.encode(q, "UTF-8")).getJSONObject("player");
            main.post(() -> {
                // A missing id becomes 0, and that 0 is both shown and sent by the add button.
                found.removeAllViews(); int id = p.optInt("id", 0);
                LinearLayout c = person(p, "ID: " + id); Button addBtn = btn(tr("ДОБАВИТЬ", "ИЛОВА"), true);
                addBtn.setOnClickListener(v -> send("/api/customer/friends/request", id, tr("Заявка отправлена", "Дархост фиристода шуд")));
                c.addView(addBtn, new LinearLayout.LayoutParams(dp(104), dp(40)));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, dp(10), 0, 0); found.addView(c, lp);
            });
        } catch (Exception e) { main.post(() -> toast(errorText(e))); } }, "friends-find").start();
    }
    /**
     * Posts {"player_id": id} and reloads the list. A request to a player who had already asked
     * makes friends at once (status "friends"), which the toast tells instead of done.
     */
    private void send(String path, int id, String done) {
        new Thread(() -> { try {
            // Builds the body {"player_id": id} for either endpoint passed in path.
            JSONObject r = api.post(path, new JSONObject().put("player_id", id));
            main.post(() -> { toast("friends".equals(r.optString("status")) ? tr("Теперь вы друзья", "Акнун шумо дӯстед") : done); load(); });
        } catch (Exception e) { main.post(() -> toast(errorText(e))); } }, "friends-send").start();
    }
    /**
     * Takes the first letter of up to two whitespace-separated words, uppercased: "big river town"
     * gives "BR", and "  sky " gives "S". A blank name splits into one empty word, so s stays
     * empty and the fixed fallback is returned.
     */
    private String initials(String name) { String[] w = name.trim().split("\\s+"); String s = ""; for (int i = 0; i < w.length && i < 2; i++) if (!w[i].isEmpty()) s += w[i].substring(0, 1).toUpperCase(); return s.isEmpty() ? "VS" : s; }
    private void loadAvatarImage(ImageView iv, String path) {
        // A path starting with "http" is used as is; otherwise it is joined to the API base URL,
        // adding a slash if needed, so "img/a.png" becomes base + "/img/a.png".
        String full = path.startsWith("http") ? path : api.getBaseUrl() + (path.startsWith("/") ? path : "/" + path);
        new Thread(() -> {
            HttpURLConnection c = null;
            // Waits up to 7 s to connect and 10 s to read. A failure or an undecodable image is
            // silently dropped, leaving the initials visible, and the connection is closed in
            // every case.
            try { c = (HttpURLConnection) new URL(full).openConnection(); c.setConnectTimeout(7000); c.setReadTimeout(10000); Bitmap b = BitmapFactory.decodeStream(c.getInputStream()); if (b != null) main.post(() -> iv.setImageBitmap(b)); } catch (Exception ignored) {} finally { if (c != null) c.disconnect(); }
        }, "friends-avatar").start();
    }
    /**
     * Known refusal codes map to localized text; otherwise the server's message, then the code.
     * A body that is not JSON is shown as is.
     */
    private String errorText(Exception e) {
        // The ApiException body is parsed as JSON; when it has no "error" key, the whole body text
        // stands in for the code.
        if (e instanceof ApiClient.ApiException) { String body = ((ApiClient.ApiException) e).body; try { JSONObject j = new JSONObject(body); String err = j.optString("error", body);
            if ("player_not_found".equals(err)) return tr("Игрок не найден", "Бозингар ёфт нашуд");
            if ("already_friends".equals(err)) return tr("Вы уже друзья", "Шумо аллакай дӯст ҳастед");
            if ("cannot_add_self".equals(err)) return tr("Это вы сами", "Ин худи шумо");
            // When the body does not parse, the catch falls through and the raw body is returned.
            return j.optString("message", err); } catch (Exception ignored) {} return body; }
        // Other failures, such as network errors, show their message, or the exception's text when
        // the message is null.
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }
    /**
     * Replaces the content with a red title, the failure text and a full-width retry button that
     * runs load() again.
     */
    private void error(Exception e) { content.removeAllViews(); LinearLayout c = card(); c.addView(text(tr("Друзья не загрузились", "Дӯстон бор нашуданд"), 18, Color.rgb(170, 55, 55), true)); TextView t = text(e.getMessage() == null ? e.toString() : e.getMessage(), 13, MUTED, false); t.setPadding(0, dp(6), 0, dp(10)); c.addView(t); Button retry = btn(tr("ПОВТОРИТЬ", "АЗ НАВ"), true); retry.setOnClickListener(v -> load()); c.addView(retry, new LinearLayout.LayoutParams(-1, dp(48))); content.addView(c, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER)); }
}
