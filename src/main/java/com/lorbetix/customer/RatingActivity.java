/*
 * Shows a game leaderboard. onCreate reads the saved token and language from the
 * "lorbetix_customer" preferences and builds a fixed header with a back arrow. load then fetches
 * the rating JSON for the current period on a background thread and posts the result to the main
 * looper. There, render fills the content frame with period buttons, the user's own place and one
 * card per ranked entry, or error shows a message with a retry button. Choosing a period or
 * retrying stores the period and calls load again, which clears the frame first. Avatar pictures
 * are downloaded on their own threads and set into their views only when decoding succeeds.
 */
package com.lorbetix.customer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class RatingActivity extends Activity {
    /**
     * Set in onCreate before load runs, so every request carries the stored token.
     */
    private ApiClient api;
    private SharedPreferences prefs;
    /**
     * The only area that load, render and error swap out; the header built in buildShell stays in
     * place.
     */
    private FrameLayout content;
    /**
     * Background threads post all view changes through this handler, because views may only be
     * touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Query value sent to the server, starting at "week"; the period buttons set it to "week",
     * "month" or "all".
     */
    private String period = "week";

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
     * Converts dp to pixels, rounding to nearest: 7dp at density 1.5 gives 10.5 + .5 = 11 pixels.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    /**
     * Tajik text is used only when the stored language is exactly "tj"; a missing key or any other
     * value falls back to Russian.
     */
    private boolean tj() { return "tj".equals(prefs.getString("language", "ru")); }
    /**
     * Every label passes both translations, and tr picks one per call, so a language change shows
     * on the next rebuild.
     */
    private String tr(String ru, String tg) { return tj() ? tg : ru; }
    private TextView text(String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(this); tv.setText(s); tv.setTextSize(sp); tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD); return tv;
    }
    private GradientDrawable round(int color, int radius) {
        GradientDrawable gd = new GradientDrawable(); gd.setColor(color); gd.setCornerRadius(dp(radius)); return gd;
    }
    private GradientDrawable stroke(int color, int radius, int strokeColor) {
        // The border width is always 1dp.
        GradientDrawable g = round(color, radius); g.setStroke(dp(1), strokeColor); return g;
    }
    private LinearLayout card() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(16), dp(15), dp(16), dp(15));
        l.setBackground(stroke(Color.WHITE, 18, Color.rgb(226, 233, 244))); return l;
    }
    private Button btn(String title, boolean primary) {
        Button b = new Button(this); b.setText(title); b.setAllCaps(false); b.setTypeface(Typeface.DEFAULT_BOLD); b.setTextSize(12);
        b.setTextColor(primary ? Color.WHITE : BLUE); b.setBackground(primary ? round(BLUE, 12) : stroke(Color.WHITE, 12, Color.rgb(198, 212, 236))); return b;
    }
    /**
     * The back arrow finishes the activity, and content gets zero height with weight 1, so it
     * fills whatever space is left below the header and divider.
     */
    private void buildShell() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(10), dp(14), dp(10)); header.setBackgroundColor(Color.WHITE);
        TextView back = text("‹", 36, BLUE, true); back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(52)));
        LinearLayout titleBox = new LinearLayout(this); titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.addView(text("🏆 " + tr("Рейтинг LORBETIX Games", "Рейтинги LORBETIX Games"), 20, TEXT, true));
        titleBox.addView(text(tr("Сравните свой результат с другими", "Ҷойи худро бо дигарон бинед"), 13, MUTED, false));
        header.addView(titleBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);
        View line = new View(this); line.setBackgroundColor(Color.rgb(229, 235, 245));
        root.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
        content = new FrameLayout(this); root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }
    private void load() {
        // A centered spinner replaces the previous screen until the request thread posts render or
        // error.
        content.removeAllViews(); LinearLayout l = new LinearLayout(this); l.setGravity(Gravity.CENTER); l.addView(new ProgressBar(this));
        content.addView(l, new FrameLayout.LayoutParams(-1,-1));
        // Any exception from the request is handed to error on the main thread instead of reaching
        // the UI directly.
        new Thread(() -> { try { JSONObject r = api.get("/api/customer/game/rating?period=" + period); main.post(()->render(r)); } catch(Exception e){ main.post(()->error(e)); } }, "rating").start();
    }
    private void render(JSONObject r) {
        // Everything is rebuilt from the response; nothing from an earlier render is kept.
        content.removeAllViews(); ScrollView scroll = new ScrollView(this); LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(16), dp(16), dp(16), dp(26));
        scroll.addView(list); content.addView(scroll, new FrameLayout.LayoutParams(-1,-1));

        LinearLayout periods = new LinearLayout(this); periods.setOrientation(LinearLayout.HORIZONTAL);
        String[] keys = {"week","month","all"}; String[] ru = {"НЕДЕЛЯ","МЕСЯЦ","ВСЁ ВРЕМЯ"}; String[] tg = {"ҲАФТА","МОҲ","ҲАМА ВАҚТ"};
        for(int i=0;i<3;i++){
            String k = keys[i];
            // The button matching the current period is drawn filled, the other two outlined.
            Button b = btn(tr(ru[i],tg[i]), period.equals(k));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(44), 1); if(i>0) lp.setMargins(dp(7),0,0,0);
            // Each listener captures its own key, so a tap stores that period and reloads.
            b.setOnClickListener(v -> { period = k; load(); }); periods.addView(b, lp);
        }
        list.addView(periods);

        LinearLayout mine = card(); LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1,-2); mlp.setMargins(0,dp(12),0,0); mine.setLayoutParams(mlp);
        mine.addView(text(tr("Ваше место", "Ҷойи шумо"),14,MUTED,true));
        // A positive my_rank shows place and rating, e.g. rank 4 and rating 1200 give "№4   •
        // 1200" plus the rating word; zero, negative or missing shows the no-place text.
        TextView rank = text(r.optInt("my_rank",0)>0 ? ("№"+r.optInt("my_rank",0)+"   •   "+r.optInt("my_rating",0)+" "+tr("рейтинг","рейтинг")) : tr("Пока без места", "Ҳоло бе ҷой"),28,BLUE,true); rank.setPadding(0,dp(4),0,0); mine.addView(rank);
        list.addView(mine);

        JSONArray items = r.optJSONArray("items");
        // A missing or empty items array shows a single empty-board card and stops, so no rows are
        // built.
        if (items==null || items.length()==0){ LinearLayout c = card(); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,dp(12),0,0); c.setLayoutParams(p); c.addView(text(tr("Рейтинг пока пуст","Рейтинг ҳоло холист"),17,TEXT,true)); list.addView(c); return; }
        for(int i=0;i<items.length();i++){
            // Entries that are not JSON objects are skipped, but later rows still take their
            // fallback place from the raw index.
            JSONObject o = items.optJSONObject(i); if(o==null) continue;
            LinearLayout row = card(); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,dp(8),0,0); row.setLayoutParams(lp);
            LinearLayout line = new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL); line.setGravity(Gravity.CENTER_VERTICAL);
            // Place falls back to index + 1 when rank is missing; places 1 to 3 get a medal and a
            // gold color, e.g. place 2 shows the silver medal, a space and 2, while place 5 shows
            // just 5.
            int place = o.optInt("rank",i+1); String badge = place==1?"🥇":place==2?"🥈":place==3?"🥉":"";
            TextView placeView = text(badge + (badge.isEmpty()? "":" ") + place,18,place<=3?Color.rgb(160,112,20):BLUE,true); placeView.setGravity(Gravity.CENTER); line.addView(placeView,new LinearLayout.LayoutParams(dp(58),-2));
            // The initials circle is added first, so an avatar image stacked on top hides it once
            // loaded and leaves it visible otherwise.
            FrameLayout ava = new FrameLayout(this); TextView ini = text(initials(o.optString("name","VS")),14,Color.WHITE,true); ini.setGravity(Gravity.CENTER); ini.setBackground(round(BLUE,22)); ava.addView(ini,new FrameLayout.LayoutParams(dp(44),dp(44),Gravity.CENTER));
            String url = o.optString("avatar_url","");
            if(!url.isEmpty()){ ImageView iv=new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); iv.setBackground(round(Color.rgb(230,239,250),22)); iv.setClipToOutline(true); ava.addView(iv,new FrameLayout.LayoutParams(dp(44),dp(44),Gravity.CENTER)); loadAvatarImage(iv,url); }
            line.addView(ava,new LinearLayout.LayoutParams(dp(50),dp(48)));
            LinearLayout info = new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL);
            // The row for the current user gets a localized marker suffix and bold text.
            info.addView(text(o.optString("name","—") + (o.optBoolean("is_me",false)? "  •  "+tr("ВЫ","ШУМО") : ""),15,TEXT,o.optBoolean("is_me",false)));
            info.addView(text(tr("Игр: ","Бозиҳо: ")+o.optInt("games",0),11,MUTED,false)); line.addView(info,new LinearLayout.LayoutParams(0,-2,1));
            // The rating number is right-aligned by the weighted info column taking the free
            // width.
            line.addView(text(o.optInt("rating",0)+"",20,Color.rgb(17,134,72),true)); row.addView(line); list.addView(row);
        }
    }
    /**
     * Takes the first letter of at most the first two whitespace-separated words, uppercased:
     * "anna maria lee" gives "AM"; a blank name yields nothing and falls back to "VS".
     */
    private String initials(String name){ String[] w=name.trim().split("\\s+"); String s=""; for(int i=0;i<w.length&&i<2;i++) if(!w[i].isEmpty()) s+=w[i].substring(0,1).toUpperCase(); return s.isEmpty()?"VS":s; }
    private void loadAvatarImage(ImageView iv,String path){
        // Paths starting with "http" are used as given; others are joined to the base URL with
        // exactly one slash, so "img/a.png" and "/img/a.png" both become base + "/img/a.png".
        String full = path.startsWith("http") ? path : api.getBaseUrl() + (path.startsWith("/") ? path : "/"+path);
        new Thread(() -> {
            HttpURLConnection c = null;
            // Failures and undecodable data are ignored, leaving the initials showing; the
            // connection is disconnected in every case.
            try { c = (HttpURLConnection) new URL(full).openConnection(); c.setConnectTimeout(7000); c.setReadTimeout(10000); Bitmap b = BitmapFactory.decodeStream(c.getInputStream()); if(b!=null) main.post(()->iv.setImageBitmap(b)); } catch(Exception ignored){} finally { if(c!=null) c.disconnect(); }
        }, "rating-avatar").start();
    }
    /**
     * Shows the exception message, or toString when the message is null, and a retry button that
     * runs load again with the same period.
     */
    private void error(Exception e){ content.removeAllViews(); LinearLayout c=card(); c.addView(text(tr("Рейтинг не загрузился","Рейтинг бор нашуд"),18,Color.rgb(170,55,55),true)); TextView t=text(e.getMessage()==null?e.toString():e.getMessage(),13,MUTED,false); t.setPadding(0,dp(6),0,dp(10)); c.addView(t); Button retry=btn(tr("ПОВТОРИТЬ","АЗ НАВ"),true); retry.setOnClickListener(v->load()); c.addView(retry,new LinearLayout.LayoutParams(-1,dp(48))); content.addView(c,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER)); }
}
