/*
 * Builds the customer game hub screen entirely in code: a top bar, then a content area that shows
 * a spinner, the hub, or an error card. load() fetches /api/customer/games on a worker thread and
 * posts the JSON back to the main thread, where render() draws a profile card, a play button, a
 * grid of menu tiles and a hidden list of games. The last response is kept in lastData and
 * gamesData so the bottom bar, the rules dialog and the game rows can read it without another
 * request. Tapping the avatar starts a camera or gallery pick; the photo is decoded at reduced
 * size, sent for AI avatar generation, and the hub is reloaded when the server answers.
 */
package com.lorbetix.customer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android routes both photo sources back through onActivityResult and the camera permission
 * through onRequestPermissionsResult, so these request codes tell the callbacks apart.
 */
public class GameCenterActivity extends Activity {
    private static final int REQ_AVATAR_CAMERA = 7101;
    private static final int REQ_AVATAR_GALLERY = 7102;
    private static final int REQ_CAMERA_PERMISSION = 7103;
    /**
     * Created once in onCreate with the stored token and shared by every worker thread this screen
     * starts.
     */
    private ApiClient api;
    private SharedPreferences prefs;
    /**
     * Holds exactly one of the loading, hub or error views at a time; each of those builders
     * clears it before adding its own view.
     */
    private FrameLayout content;
    /**
     * Rebuilt hidden on every render; stays null until the first successful load, which is why
     * toggleGames and the Games nav item check for null.
     */
    private LinearLayout gamesWrap;
    /**
     * Whole response of the last successful load, read by the bottom bar's Profile item; stays
     * null if no load has succeeded yet.
     */
    private JSONObject lastData;
    private JSONArray gamesData;
    /**
     * The camera writes into this file, and onActivityResult reads it back;
     * cleanupAvatarCameraFile deletes it and clears both fields once a photo has been used or
     * given up.
     */
    private File avatarCameraFile;
    private Uri avatarCameraUri;
    /**
     * Kept so the worker thread's completion can dismiss the non-cancelable progress dialog it
     * opened.
     */
    private AlertDialog avatarGenerationDialog;

    /**
     * Worker threads post every view change through this handler, because views may only be
     * touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Palette shared by all the view builders below.
     */
    private static final int BLUE = Color.rgb(20, 92, 204);
    private static final int BLUE_DARK = Color.rgb(9, 58, 145);
    private static final int TEXT = Color.rgb(24, 38, 60);
    private static final int MUTED = Color.rgb(101, 118, 143);
    private static final int BG = Color.rgb(241, 247, 253);
    private static final int LINE = Color.rgb(210, 225, 240);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same preferences file holds the token, the language choice, the game_dirty flag and
        // the per-game rules-seen flags.
        prefs = getSharedPreferences("lorbetix_customer", MODE_PRIVATE);
        api = new ApiClient(getString(R.string.public_base_url));
        api.setToken(prefs.getString("token", ""));
        // The camera writes to this file while the screen may be recreated, e.g. on rotation.
        if (savedInstanceState != null && savedInstanceState.getString("avatar_camera_file") != null) avatarCameraFile = new File(savedInstanceState.getString("avatar_camera_file"));
        // The shell must exist before load(), because loading() and render() write into its
        // content frame.
        buildShell();
        load();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saving only the path is enough; the content URI is rebuilt from the file when a new
        // capture starts and is not needed to read the result.
        if (avatarCameraFile != null) out.putString("avatar_camera_file", avatarCameraFile.getAbsolutePath());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, but the flag check stops a second load then; it
        // is cleared before reloading so a dirty state triggers just one refresh.
        if (prefs != null && prefs.getBoolean("game_dirty", false)) {
            prefs.edit().putBoolean("game_dirty", false).apply();
            load();
        }
    }

    /**
     * The language defaults to "ru", so any stored value other than "tj", or none, selects the
     * Russian text.
     */
    private boolean isTj(){ return "tj".equals(prefs.getString("language", "ru")); }
    private String tr(String ru, String tj){ return isTj() ? tj : ru; }
    /**
     * Converts dp to pixels with rounding to nearest: 16 dp at density 2.75 gives 44 + 0.5 = 44.5,
     * truncated to 44 px.
     */
    private int dp(int v){ return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }

    private TextView text(String v, float sp, int color, boolean bold){
        TextView t = new TextView(this); t.setText(v); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t;
    }
    /**
     * round() fills a rounded rectangle; stroke() adds a 1 dp border whose colour is its third
     * argument, not a width.
     */
    private GradientDrawable round(int color, int radius){ GradientDrawable g=new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radius)); return g; }
    private GradientDrawable stroke(int color, int radius, int line){ GradientDrawable g=round(color,radius); g.setStroke(dp(1),line); return g; }
    /**
     * White bordered card used by the error view.
     */
    private LinearLayout card(){ LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(16),dp(15),dp(16),dp(15)); c.setBackground(stroke(Color.WHITE,18,LINE)); return c; }

    /**
     * The top bar's back arrow finishes the activity, and the content frame takes all height left
     * below the bar through its weight of 1.
     */
    private void buildShell(){
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        LinearLayout top=new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(10),dp(7),dp(12),dp(7)); top.setBackgroundColor(Color.WHITE);
        TextView back=text("‹",36,BLUE,true); back.setGravity(Gravity.CENTER); back.setOnClickListener(v->finish()); top.addView(back,new LinearLayout.LayoutParams(dp(46),dp(48)));
        top.addView(text("LORBETIX GAMES",19,BLUE,true),new LinearLayout.LayoutParams(0,dp(48),1));
        TextView online=text("● Online",11,Color.rgb(20,143,83),true); online.setGravity(Gravity.CENTER); online.setBackground(round(Color.rgb(233,249,240),14)); top.addView(online,new LinearLayout.LayoutParams(dp(72),dp(30)));
        root.addView(top); View line=new View(this); line.setBackgroundColor(LINE); root.addView(line,new LinearLayout.LayoutParams(-1,dp(1)));
        content=new FrameLayout(this); root.addView(content,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
    }

    /**
     * Replaces whatever the content frame shows with a centred spinner and a localized caption
     * until render or error runs.
     */
    private void loading(){
        content.removeAllViews(); LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER);
        box.addView(new ProgressBar(this)); TextView t=text(tr("Загружаем игровой профиль...","Профили бозӣ бор шуда истодааст..."),14,MUTED,false); t.setPadding(0,dp(10),0,0); box.addView(t);
        content.addView(box,new FrameLayout.LayoutParams(-1,-1));
    }

    private void load(){
        // The request runs off the main thread; any exception, including a parse failure, lands in
        // error() with the retry button instead of crashing.
        loading(); new Thread(()->{ try{ JSONObject data=api.get("/api/customer/games"); main.post(()->render(data)); }catch(Exception e){ main.post(()->error(e)); } },"vs-games-menu").start();
    }

    private void render(JSONObject data){
        // Kept for later use by showAllRules, the Profile nav item and the game list; a response
        // without "games" leaves gamesData null and the list shows only its title.
        lastData=data; gamesData=data.optJSONArray("games"); content.removeAllViews();
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        ScrollView sc=new ScrollView(this); sc.setFillViewport(true);
        // The scroll view takes the remaining height by weight and the bottom bar sits under it at
        // its natural height, so the bar stays visible while the hub scrolls.
        LinearLayout wrap=new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL); wrap.setPadding(dp(14),dp(13),dp(14),dp(18)); sc.addView(wrap); root.addView(sc,new LinearLayout.LayoutParams(-1,0,1)); root.addView(bottomNav(),new LinearLayout.LayoutParams(-1,-2)); content.addView(root,new FrameLayout.LayoutParams(-1,-1));

        // Any of these sections may be missing from the response; every helper below accepts null
        // and falls back to defaults.
        JSONObject profile=data.optJSONObject("profile"); JSONObject vsc=data.optJSONObject("vsc"); JSONObject rating=data.optJSONObject("rating"); JSONObject social=data.optJSONObject("social");
        wrap.addView(profileCard(profile,vsc,rating));

        Button play=new Button(this); play.setAllCaps(false); play.setText("▶  "+tr("БЫСТРАЯ ИГРА","БОЗИИ ЗУД")); play.setTextSize(20); play.setTypeface(Typeface.DEFAULT_BOLD); play.setTextColor(Color.WHITE);
        // The main play button and the two right-hand bottom bar items all open CheckersActivity
        // directly, skipping the game list and its rules check.
        GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{BLUE_DARK,BLUE,Color.rgb(72,134,239)}); g.setCornerRadius(dp(18)); play.setBackground(g); play.setOnClickListener(v->startActivity(new Intent(this,CheckersActivity.class)));
        LinearLayout.LayoutParams pParams=new LinearLayout.LayoutParams(-1,dp(72)); pParams.setMargins(0,dp(12),0,dp(12)); wrap.addView(play,pParams);

        wrap.addView(sectionTitle(tr("МЕНЮ","МЕНЮ")));
        addMenuRow(wrap,
            menuTile("🏆",tr("Турниры","Турнирҳо"),tr("Скоро","Ба зудӣ"),v->comingSoon(tr("Турниры","Турнирҳо"))),
            menuTile("🥇",tr("Доска почёта","Рейтинг"),ratingLine(rating),v->startActivity(new Intent(this,RatingActivity.class))));
        addMenuRow(wrap,
            menuTile("👥",tr("Друзья","Дӯстон"),socialLine(social),v->startActivity(new Intent(this,FriendsActivity.class))),
            menuTile("😊",tr("Предметы","Предметҳо"),tr("VSC • Emoji Market","VSC • Emoji Market"),v->startActivity(new Intent(this,VscEmojiActivity.class))));
        addMenuRow(wrap,
            menuTile("★",tr("Достижения","Дастовардҳо"),achievementLine(profile),v->showAchievements(profile)),
            menuTile("🕘",tr("История","Таърих"),tr("Все игры","Ҳамаи бозиҳо"),v->startActivity(new Intent(this,GameHistoryActivity.class))));
        addMenuRow(wrap,
            menuTile("⚙",tr("Настройки","Танзимот"),tr("Игровой профиль","Профили бозӣ"),v->showSettings()),
            menuTile("?",tr("Правила","Қоидаҳо"),tr("Правила всех игр","Қоидаҳои ҳамаи бозиҳо"),v->showAllRules()));
        addMenuRow(wrap,
            menuTile("🎮",tr("Ещё игры","Боз бозиҳо"),tr("Открыть список","Кушодани рӯйхат"),v->toggleGames()),
            menuTile("🪙",tr("VS Coin","VS Coin"),(vsc==null?0:vsc.optInt("balance",0))+" VSC",v->startActivity(new Intent(this,VscEmojiActivity.class))));

        // A fresh list is built hidden on each render, so a reload always collapses it again.
        gamesWrap=new LinearLayout(this); gamesWrap.setOrientation(LinearLayout.VERTICAL); gamesWrap.setVisibility(View.GONE);
        LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(-1,-2); gp.setMargins(0,dp(12),0,0); gamesWrap.setLayoutParams(gp);
        gamesWrap.addView(sectionTitle(tr("ВСЕ ИГРЫ","ҲАМАИ БОЗИҲО")));
        // Entries that are not JSON objects are skipped instead of failing the whole list.
        if(gamesData!=null)for(int i=0;i<gamesData.length();i++){ JSONObject game=gamesData.optJSONObject(i); if(game!=null) gamesWrap.addView(compactGameRow(game)); }
        wrap.addView(gamesWrap);
    }

    /**
     * Builds the header card from three sources that may each be null: display name, level, points
     * and streak from profile; coin balance from vsc with a profile fallback; place from rating.
     */
    private View profileCard(JSONObject profile,JSONObject vsc,JSONObject rating){
        LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(15),dp(14),dp(15),dp(14));
        GradientDrawable bg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(236,246,255),Color.WHITE}); bg.setCornerRadius(dp(20)); bg.setStroke(dp(1),Color.rgb(192,216,241)); c.setBackground(bg);
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        // With no profile or no display_name the name falls back to a fixed label, and initials()
        // turns it into the avatar letters.
        String name=profile==null?"LORBETIX Player":profile.optString("display_name","LORBETIX Player"); String ini=initials(name);
        FrameLayout avatarBox=new FrameLayout(this);
        TextView avatar=text(ini,22,Color.WHITE,true); avatar.setGravity(Gravity.CENTER); avatar.setBackground(round(BLUE,38));
        avatarBox.addView(avatar,new FrameLayout.LayoutParams(dp(76),dp(76),Gravity.CENTER));
        // The initials circle is always added first; when a URL exists an image view is stacked
        // over it in the same frame, and it covers the letters only after the download finishes.
        String avatarUrl=profile==null?"":profile.optString("avatar_url","");
        if(!avatarUrl.isEmpty()){
            ImageView photo=new ImageView(this); photo.setScaleType(ImageView.ScaleType.CENTER_CROP); photo.setBackground(round(Color.rgb(229,238,249),38)); photo.setClipToOutline(true);
            avatarBox.addView(photo,new FrameLayout.LayoutParams(dp(76),dp(76),Gravity.CENTER));
            loadAvatarImage(photo,avatarUrl);
        }
        // The whole avatar frame is the tap target, so the photo menu opens whether letters or a
        // picture are showing.
        avatarBox.setOnClickListener(v->showAvatarMenu());
        row.addView(avatarBox,new LinearLayout.LayoutParams(dp(76),dp(76)));
        LinearLayout info=new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(0,-2,1); ip.setMargins(dp(12),0,dp(10),0); row.addView(info,ip);
        info.addView(text(name,19,TEXT,true));
        TextView level=text("👑 Level "+(profile==null?1:profile.optInt("level",1)),14,Color.rgb(218,150,20),true); level.setPadding(0,dp(4),0,0); info.addView(level);
        // A rank of 0 or a missing rating counts as no place; for example my_rank 12 with 340
        // points reads "🏆 340  •  №12".
        String rText="🏆 "+(profile==null?0:profile.optInt("rating_points",0))+"  •  "+((rating!=null&&rating.optInt("my_rank",0)>0)?("№"+rating.optInt("my_rank",0)):tr("без места","бе ҷой"));
        TextView r=text(rText,12,MUTED,true); r.setPadding(0,dp(4),0,0); info.addView(r);
        LinearLayout right=new LinearLayout(this); right.setOrientation(LinearLayout.VERTICAL); right.setGravity(Gravity.RIGHT); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(dp(112),-2); row.addView(right,rp);
        // Balances come from the vsc object when present, otherwise from profile's vsc_balance and
        // bonus_balance, otherwise 0.
        int vsco=vsc==null?(profile==null?0:profile.optInt("vsc_balance",0)):vsc.optInt("balance",0); double bon=vsc==null?(profile==null?0:profile.optDouble("bonus_balance",0)):vsc.optDouble("bonus_balance",0);
        TextView vv=text("🪙 "+vsco+" VSC",15,Color.rgb(192,126,0),true); vv.setGravity(Gravity.RIGHT); right.addView(vv);
        // Locale.US keeps a dot as the decimal mark and two decimals, so 3.5 shows as "3.50".
        TextView bb=text("🎁 "+String.format(Locale.US,"%.2f",bon)+" с.",15,Color.rgb(24,142,82),true); bb.setGravity(Gravity.RIGHT); bb.setPadding(0,dp(8),0,0); right.addView(bb);
        TextView plus=text("＋",26,BLUE,true); plus.setGravity(Gravity.RIGHT); plus.setPadding(0,dp(2),0,0); plus.setOnClickListener(v->startActivity(new Intent(this,VscEmojiActivity.class))); right.addView(plus);
        c.addView(row);
        View sep=new View(this); sep.setBackgroundColor(Color.rgb(219,233,246)); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-1,dp(1)); sp.setMargins(0,dp(12),0,dp(10)); c.addView(sep,sp);
        TextView streak=text("🔥 "+(profile==null?0:profile.optInt("streak_days",0))+tr(" дней подряд"," рӯз пай дар пай")+"   •   XP "+(profile==null?0:profile.optInt("xp",0)),12,MUTED,true); streak.setGravity(Gravity.CENTER); c.addView(streak);
        return c;
    }

    private TextView sectionTitle(String v){ TextView t=text(v,12,MUTED,true); t.setPadding(dp(3),dp(4),0,dp(7)); return t; }
    /**
     * One square hub tile of icon, title and subtitle; the subtitle is capped at two lines so
     * every tile keeps the row's fixed height.
     */
    private View menuTile(String icon,String title,String subtitle,View.OnClickListener click){
        LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER); c.setPadding(dp(8),dp(12),dp(8),dp(10)); c.setBackground(stroke(Color.WHITE,16,LINE));
        TextView i=text(icon,28,BLUE,false); i.setGravity(Gravity.CENTER); c.addView(i);
        TextView t=text(title,15,TEXT,true); t.setGravity(Gravity.CENTER); t.setPadding(0,dp(5),0,0); c.addView(t);
        TextView s=text(subtitle,10,MUTED,false); s.setGravity(Gravity.CENTER); s.setMaxLines(2); s.setPadding(dp(3),dp(3),dp(3),0); c.addView(s);
        c.setOnClickListener(click); return c;
    }
    /**
     * Lays two tiles side by side with equal weight in a 116 dp row, with a 9 dp gap between them
     * and below the row.
     */
    private void addMenuRow(LinearLayout parent,View left,View right){ LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,dp(116)); rp.setMargins(0,0,0,dp(9)); row.setLayoutParams(rp); row.addView(left,new LinearLayout.LayoutParams(0,-1,1)); LinearLayout.LayoutParams rp2=new LinearLayout.LayoutParams(0,-1,1); rp2.setMargins(dp(9),0,0,0); row.addView(right,rp2); parent.addView(row); }

    /**
     * One row in the expandable game list; the game's key picks its icon and, on tap, the screen
     * to open.
     */
    private View compactGameRow(JSONObject g){
        // A game without a key is treated as "basket", which falls through to the default icon and
        // GameActivity.
        String key=g.optString("key","basket"); LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.HORIZONTAL); c.setGravity(Gravity.CENTER_VERTICAL); c.setPadding(dp(13),dp(10),dp(10),dp(10)); c.setBackground(stroke(Color.WHITE,15,LINE)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,0,0,dp(8)); c.setLayoutParams(lp);
        TextView icon=text(gameIcon(key),25,BLUE,false); icon.setGravity(Gravity.CENTER); c.addView(icon,new LinearLayout.LayoutParams(dp(46),dp(46)));
        LinearLayout txt=new LinearLayout(this); txt.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,-2,1); tp.setMargins(dp(6),0,dp(8),0); c.addView(txt,tp);
        txt.addView(text(gameTitle(g),15,TEXT,true)); TextView s=text(gameSubtitle(g),11,MUTED,false); s.setMaxLines(1); txt.addView(s);
        // The tap passes both the JSON and its key so openGame can check the active flag and
        // first-time rules before launching.
        TextView arrow=text("›",30,BLUE,true); arrow.setGravity(Gravity.CENTER); c.addView(arrow,new LinearLayout.LayoutParams(dp(38),dp(48))); c.setOnClickListener(v->openGame(g,key)); return c;
    }

    /**
     * Gradient bottom bar with four equal-width items; Profile reads lastData at tap time, so it
     * shows the latest loaded data or defaults.
     */
    private View bottomNav(){
        LinearLayout nav=new LinearLayout(this); nav.setOrientation(LinearLayout.HORIZONTAL); nav.setGravity(Gravity.CENTER); nav.setPadding(dp(8),dp(6),dp(8),dp(6)); nav.setMinimumHeight(dp(70));
        GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{BLUE_DARK,BLUE,Color.rgb(47,116,231)}); nav.setBackground(g);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(60),1);
        nav.addView(navItem("♣",tr("Профиль","Профил"),v->{ JSONObject profile=lastData==null?null:lastData.optJSONObject("profile"); showProfile(profile,lastData==null?null:lastData.optJSONObject("vsc")); }),p);
        // Unlike the Games tile, this item only expands the list and never collapses it.
        nav.addView(navItem("♥",tr("Игры","Бозиҳо"),v->{ if(gamesWrap!=null) gamesWrap.setVisibility(View.VISIBLE); }),new LinearLayout.LayoutParams(0,dp(60),1));
        nav.addView(navItem("♠",tr("Онлайн","Онлайн"),v->startActivity(new Intent(this,CheckersActivity.class))),new LinearLayout.LayoutParams(0,dp(60),1));
        nav.addView(navItem("◆",tr("Создать игру","Сохтани бозӣ"),v->startActivity(new Intent(this,CheckersActivity.class))),new LinearLayout.LayoutParams(0,dp(60),1));

        // Keep the bar above the system navigation area
        nav.setOnApplyWindowInsetsListener((v, insets) -> {
            int bottomInset = insets == null ? 0 : insets.getSystemWindowInsetBottom();
            // The padding is rebuilt from the fixed base each time, so repeated inset passes never
            // add up; only the bottom inset is added.
            nav.setPadding(dp(8), dp(6), dp(8), dp(6) + Math.max(0, bottomInset));
            return insets;
        });
        // Asks the system to send insets now, since the bar is created after the window may
        // already have delivered them.
        nav.requestApplyInsets();
        return nav;
    }
    private View navItem(String icon,String label,View.OnClickListener click){ LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER); TextView i=text(icon,24,Color.WHITE,true); i.setGravity(Gravity.CENTER); c.addView(i); TextView t=text(label,10,Color.rgb(225,238,255),true); t.setGravity(Gravity.CENTER); c.addView(t); c.setOnClickListener(click); return c; }

    /**
     * Shows the hidden game list or hides the visible one.
     */
    private void toggleGames(){ if(gamesWrap==null)return; gamesWrap.setVisibility(gamesWrap.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE); }
    /**
     * Picks one line by priority: unread messages first, then incoming requests, then the friend
     * count; for example 3 unread and 10 friends gives "💬 3 • 👥 10".
     */
    private String socialLine(JSONObject s){ if(s==null)return tr("Найти друзей","Дӯстонро ёбед"); int f=s.optInt("friends_count",0), inc=s.optInt("incoming_requests",0), ch=s.optInt("unread_messages",0); if(ch>0)return "💬 "+ch+" • 👥 "+f; if(inc>0)return "📩 "+inc+" • 👥 "+f; return tr("Друзей: ","Дӯстон: ")+f; }
    /**
     * Shows "№rank • rating" only for a positive rank, for example "№5 • 1200"; a zero or missing
     * rank shows the no-place text.
     */
    private String ratingLine(JSONObject r){ return (r!=null&&r.optInt("my_rank",0)>0)?("№"+r.optInt("my_rank",0)+" • "+r.optInt("my_rating",0)):tr("Ещё нет места","Ҳоло ҷой нест"); }
    private String achievementLine(JSONObject p){ if(p==null)return "—"; return "Level "+p.optInt("level",1)+" • 🔥 "+p.optInt("streak_days",0); }
    /**
     * Takes the first letter of at most the first two words: "anna maria lee" gives "AM"; a blank
     * name splits into one empty part and falls back to "VS".
     */
    private String initials(String n){ String[] pts=n.trim().split("\\s+"); String r=""; for(int i=0;i<pts.length&&i<2;i++) if(!pts[i].isEmpty())r+=pts[i].substring(0,1).toUpperCase(Locale.ROOT); return r.isEmpty()?"VS":r; }

    /**
     * Summary dialog built with the same fallbacks as the profile card; its neutral button opens
     * the photo menu and its negative button opens the rating screen.
     */
    private void showProfile(JSONObject p,JSONObject vsc){ if(p==null)p=new JSONObject(); String msg="⭐ Level "+p.optInt("level",1)+"\n🏆 Rating "+p.optInt("rating_points",0)+"\n🔥 "+p.optInt("streak_days",0)+tr(" дней"," рӯз")+"\nXP "+p.optInt("xp",0)+"\n\n🪙 "+(vsc==null?p.optInt("vsc_balance",0):vsc.optInt("balance",0))+" VSC\n🎁 "+String.format(Locale.US,"%.2f",vsc==null?p.optDouble("bonus_balance",0):vsc.optDouble("bonus_balance",0))+" с."; new AlertDialog.Builder(this).setTitle(p.optString("display_name","LORBETIX Player")).setMessage(msg).setNeutralButton(tr("ФОТО","АКС"),(d,w)->showAvatarMenu()).setNegativeButton(tr("РЕЙТИНГ","РЕЙТИНГ"),(d,w)->startActivity(new Intent(this,RatingActivity.class))).setPositiveButton("OK",null).show(); }
    /**
     * Three actions chosen by list index: 0 takes a photo, 1 picks one, and any other index
     * deletes the current avatar.
     */
    private void showAvatarMenu(){
        String[] items={tr("Сделать фото для AI-аватара","Барои AI-аватар акс гиред"),tr("Выбрать фото для AI-аватара","Барои AI-аватар акс интихоб кунед"),tr("Удалить фото","Тоза кардани акс")};
        new AlertDialog.Builder(this).setTitle(tr("AI-аватар профиля","AI-аватари профил")).setItems(items,(d,w)->{
            if(w==0){
                // Without the camera permission the request goes out first, and
                // onRequestPermissionsResult starts the capture once it is granted.
                if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.CAMERA},REQ_CAMERA_PERMISSION);else launchAvatarCamera();
            }else if(w==1){
                launchAvatarGallery();
            }else deleteAvatar();
        }).show();
    }
    /**
     * Prepares a private file and hands the camera app a content URI to write into; any failure
     * along the way, including no camera app, only shows a toast.
     */
    private void launchAvatarCamera(){
        try{
            // The photo is kept in internal storage, which other apps cannot open directly, hence
            // the FileProvider URI below.
            File dir=new File(getFilesDir(),"game_avatar");
            if(!dir.exists()&&!dir.mkdirs())throw new Exception("camera_dir");
            // A unique temp name per capture, so an earlier leftover file is never overwritten.
            avatarCameraFile=File.createTempFile("avatar_source_",".jpg",dir);
            // The authority is the package name plus ".fileprovider"; it must match a provider
            // declared in the app manifest, or this throws and the toast is shown.
            avatarCameraUri=FileProvider.getUriForFile(this,getPackageName()+".fileprovider",avatarCameraFile);
            Intent i=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT,avatarCameraUri);
            // Lets the camera app write into and read the URI for the duration of the capture.
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(i,REQ_AVATAR_CAMERA);
        }catch(Exception e){Toast.makeText(this,tr("Камера недоступна","Камера дастрас нест"),Toast.LENGTH_SHORT).show();}
    }
    private void launchAvatarGallery(){
        try{
            // ACTION_OPEN_DOCUMENT restricted to openable image documents; the result arrives as a
            // content URI read through the content resolver.
            Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(i,REQ_AVATAR_GALLERY);
        }catch(Exception e){Toast.makeText(this,tr("Галерея недоступна","Галерея дастрас нест"),Toast.LENGTH_SHORT).show();}
    }
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // A denied request or one with empty results does nothing further.
        if(requestCode==REQ_CAMERA_PERMISSION&&grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)launchAvatarCamera();
    }
    /**
     * Both photo sources meet here; each successful path ends in generateAiAvatar, and every other
     * path deletes the camera file.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // A cancelled or failed picker or camera result is ignored without a message; a cancelled
        // camera's file is deleted.
        if(resultCode!=RESULT_OK){if(requestCode==REQ_AVATAR_CAMERA)cleanupAvatarCameraFile();return;}
        try{
            Bitmap bmp=null;
            if(requestCode==REQ_AVATAR_CAMERA){
                // The file is decoded only if the camera really wrote it, at a size sampled down
                // to about 1280 px on the longer side.
                if(avatarCameraFile!=null&&avatarCameraFile.isFile())bmp=decodeSampled(()->new java.io.FileInputStream(avatarCameraFile),1280);
                // Fall back to the thumbnail some camera apps return instead of writing the file
                if(bmp==null&&data!=null&&data.getExtras()!=null){Object o=data.getExtras().get("data");if(o instanceof Bitmap)bmp=(Bitmap)o;}
            }else if(requestCode==REQ_AVATAR_GALLERY&&data!=null&&data.getData()!=null){
                // The URI is opened twice by decodeSampled, once for the size and once for the
                // pixels, so the callable reopens it each time.
                Uri u=data.getData();bmp=decodeSampled(()->getContentResolver().openInputStream(u),1280);
            }
            // A null bitmap covers an empty camera file, missing thumbnail, or unreadable image.
            // All give the same "could not read photo" toast, and the camera file is deleted.
            if(bmp!=null)generateAiAvatar(bmp); else {cleanupAvatarCameraFile();Toast.makeText(this,tr("Не удалось прочитать фото","Хондани акс нашуд"),Toast.LENGTH_LONG).show();}
        }catch(Exception e){cleanupAvatarCameraFile();Toast.makeText(this,tr("Не удалось прочитать фото","Хондани акс нашуд"),Toast.LENGTH_LONG).show();}
    }
    /**
     * Reads a photo at a power-of-two fraction of its size that keeps the longer side at minSide px
     * or more, so a full-resolution photo is not held in memory whole before the upload scales it
     * to minSide px (1280 here, 384 for an AI emoji). The stream is opened twice: once for the
     * size, once for the pixels.
     */
    static Bitmap decodeSampled(java.util.concurrent.Callable<InputStream> open,int minSide) throws Exception{
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated; on a failed decode both are -1.
        BitmapFactory.Options o=new BitmapFactory.Options(); o.inJustDecodeBounds=true;
        try(InputStream in=open.call()){BitmapFactory.decodeStream(in,null,o);}
        // Doubles the sample size while halving again still leaves the longer side at or above
        // minSide: 4000x3000 with 1280 stops at 2 because 4000/4 = 1000, giving 2000x1500;
        // unreadable bounds of -1 stop it at 1.
        o.inJustDecodeBounds=false; o.inSampleSize=1;
        while(Math.max(o.outWidth,o.outHeight)/(o.inSampleSize*2)>=minSide)o.inSampleSize*=2;
        // The second pass decodes the pixels with the chosen sample size; a stream that cannot be
        // decoded returns null, which the caller reports.
        try(InputStream in=open.call()){return BitmapFactory.decodeStream(in,null,o);}
    }
    /**
     * Non-cancelable dialog with a spinner that stays up until the worker thread reports back, so
     * the user cannot start another upload meanwhile.
     */
    private void showAvatarGenerationProgress(){
        LinearLayout box=new LinearLayout(this);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(24),dp(18),dp(24),dp(18));
        ProgressBar spinner=new ProgressBar(this);
        box.addView(spinner,new LinearLayout.LayoutParams(dp(40),dp(40)));
        TextView msg=text(tr("Создаём AI-аватар...\nОбычно это занимает до минуты."
                ,"AI-аватар сохта мешавад...\nОдатан то як дақиқа вақт мегирад."),14,TEXT,true);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);
        lp.setMargins(dp(14),0,0,0);
        box.addView(msg,lp);
        // Saved in the field so hideAvatarGenerationProgress can dismiss this exact dialog.
        avatarGenerationDialog=new AlertDialog.Builder(this)
            .setTitle(tr("AI-аватар","AI-аватар"))
            .setView(box)
            .create();
        avatarGenerationDialog.setCancelable(false);
        avatarGenerationDialog.setCanceledOnTouchOutside(false);
        avatarGenerationDialog.show();
    }
    /**
     * Safe to call twice: after the first call the field is null and the check skips dismissing.
     */
    private void hideAvatarGenerationProgress(){
        if(avatarGenerationDialog!=null&&avatarGenerationDialog.isShowing())avatarGenerationDialog.dismiss();
        avatarGenerationDialog=null;
    }
    /**
     * Deletes the temp capture file if present and always clears both camera fields, so a later
     * result cannot reuse a stale file.
     */
    private void cleanupAvatarCameraFile(){
        try{
            if(avatarCameraFile!=null&&avatarCameraFile.isFile())avatarCameraFile.delete();
        }catch(Exception ignored){}
        avatarCameraFile=null;
        avatarCameraUri=null;
    }
    /**
     * Runs the upload on a worker thread; both outcomes post back to hide the dialog and delete
     * the camera file, and only success reloads the hub.
     */
    private void generateAiAvatar(Bitmap source){
        showAvatarGenerationProgress();
        new Thread(()->{
            try{
                // Downscale so the longer side is at most 1280 px before upload
                Bitmap bmp=source; int w=bmp.getWidth(),h=bmp.getHeight(),max=Math.max(w,h);
                // Scales by the ratio 1280/longer side: 2000x1500 gives k = 0.64 and 1280x960;
                // Math.max(1, ...) keeps a very thin image from rounding a side to 0.
                if(max>1280){float k=1280f/max; bmp=Bitmap.createScaledBitmap(bmp,Math.max(1,Math.round(w*k)),Math.max(1,Math.round(h*k)),true);}
                ByteArrayOutputStream out=new ByteArrayOutputStream();
                // JPEG at quality 90, then Base64 with NO_WRAP so the image is one line inside the
                // JSON string.
                bmp.compress(Bitmap.CompressFormat.JPEG,90,out);
                String b64=Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP);
                JSONObject payload=new JSONObject(); payload.put("action","generate_ai"); payload.put("image_b64",b64);
                // Posted with action "generate_ai" through postLong on the same avatar endpoint
                // that deleteAvatar uses.
                JSONObject res=api.postLong("/api/customer/game/profile/avatar",payload);
                // A reply without ok true is turned into an exception carrying the server's
                // message, or a localized default, so it reaches the same error toast.
                if(!res.optBoolean("ok",false))throw new Exception(res.optString("message",tr("Не удалось создать AI-аватар","Сохтани AI-аватар нашуд")));
                // load() rebuilds the hub, so the profile card fetches the new avatar_url.
                main.post(()->{ hideAvatarGenerationProgress(); cleanupAvatarCameraFile(); Toast.makeText(this,tr("AI-аватар готов","AI-аватар тайёр шуд"),Toast.LENGTH_SHORT).show(); load(); });
            }catch(Exception e){
                main.post(()->{ hideAvatarGenerationProgress(); cleanupAvatarCameraFile(); Toast.makeText(this,avatarErrorText(e),Toast.LENGTH_LONG).show(); });
            }
        },"ai-avatar-generate").start();
    }
    /**
     * For API errors the body is parsed as JSON and "message" is preferred, then "error", then the
     * raw body; a body that is not JSON is shown as it is.
     */
    private String avatarErrorText(Exception e){
        if(e instanceof ApiClient.ApiException){
            String body=((ApiClient.ApiException)e).body;
            try{JSONObject err=new JSONObject(body);return err.optString("message",err.optString("error",body));}catch(Exception ignored){}
            return body;
        }
        // Other exceptions show their message, or their class description when the message is
        // null.
        return e.getMessage()==null?e.toString():e.getMessage();
    }
    /**
     * Deletes at once with no confirmation; on success the hub reloads so the initials return, on
     * failure a toast explains why.
     */
    private void deleteAvatar(){
        new Thread(()->{
            try{JSONObject p=new JSONObject(); p.put("action","delete"); api.post("/api/customer/game/profile/avatar",p); main.post(this::load);}catch(Exception e){main.post(()->Toast.makeText(this,avatarErrorText(e),Toast.LENGTH_LONG).show());}
        },"avatar-delete").start();
    }

    private void loadAvatarImage(ImageView target,String url){
        // Absolute URLs, http or https, are used as given; relative ones are joined to the API
        // base with exactly one slash, so "avatars/1.png" and "/avatars/1.png" give the same
        // address.
        String full=url.startsWith("http")?url:(api.getBaseUrl()+(url.startsWith("/")?url:"/"+url));
        // Connect and read time out after 7 and 10 seconds; any failure is ignored and the
        // initials stay visible, and the connection is closed either way.
        new Thread(()->{HttpURLConnection c=null;try{c=(HttpURLConnection)new URL(full).openConnection();c.setConnectTimeout(7000);c.setReadTimeout(10000);Bitmap b=BitmapFactory.decodeStream(c.getInputStream());if(b!=null)main.post(()->target.setImageBitmap(b));}catch(Exception ignored){}finally{if(c!=null)c.disconnect();}},"profile-avatar").start();
    }
    /**
     * Achievement dialog with the profile's level, points, streak, best score and XP, each
     * defaulting when missing.
     */
    private void showAchievements(JSONObject p){ if(p==null)p=new JSONObject(); String msg="⭐ Level "+p.optInt("level",1)+"\n🏆 Rating "+p.optInt("rating_points",0)+"\n🔥 "+p.optInt("streak_days",0)+tr(" дней подряд"," рӯз пай дар пай")+"\n🎯 "+tr("Лучший результат: ","Рекорди беҳтарин: ")+p.optInt("best_score",0)+"\nXP "+p.optInt("xp",0); new AlertDialog.Builder(this).setTitle(tr("Достижения","Дастовардҳо")).setMessage(msg).setPositiveButton("OK",null).show(); }
    /**
     * Static informational dialog whose second button opens the emoji and coin screen.
     */
    private void showSettings(){ new AlertDialog.Builder(this).setTitle(tr("Игровые настройки","Танзимоти бозӣ")).setMessage(tr("Основные параметры игр управляются с сервера. VSC, Emoji и реакции доступны через магазин.","Параметрҳои асосии бозиҳо аз Server идора мешаванд. VSC, Emoji ва реаксияҳо аз магазин дастрасанд.")).setNegativeButton("VSC / Emoji",(d,w)->startActivity(new Intent(this,VscEmojiActivity.class))).setPositiveButton("OK",null).show(); }
    private void comingSoon(String title){ new AlertDialog.Builder(this).setTitle(title).setMessage(tr("Раздел готовится и появится в одном из следующих обновлений.","Ин бахш омода шуда истодааст ва дар яке аз навсозиҳои оянда пайдо мешавад.")).setPositiveButton("OK",null).show(); }
    /**
     * Joins every game's rules in the current language, headed by icon and title and separated by
     * a blank line; games without rules text are skipped, and if none have any a placeholder is
     * shown.
     */
    private void showAllRules(){ StringBuilder sb=new StringBuilder(); if(gamesData!=null)for(int i=0;i<gamesData.length();i++){ JSONObject g=gamesData.optJSONObject(i); if(g==null)continue; JSONObject rule=g.optJSONObject("rules"); if(rule==null)continue; String rr=rule.optString(isTj()?"rules_tj":"rules_ru",""); if(!rr.isEmpty()){ if(sb.length()>0)sb.append("\n\n"); sb.append(gameIcon(g.optString("key",""))).append(" ").append(gameTitle(g)).append("\n").append(rr); } } new AlertDialog.Builder(this).setTitle(tr("Правила игр","Қоидаҳои бозиҳо")).setMessage(sb.length()>0?sb.toString():tr("Правила пока не заполнены.","Қоидаҳо ҳоло пур нашудаанд.")).setPositiveButton("OK",null).show(); }
    /**
     * Unknown or empty keys get the default cart icon; launchGame uses the same key set, so icon
     * and target screen stay in step.
     */
    private String gameIcon(String key){ return "piano".equals(key)?"🎹":"checkers".equals(key)?"🔴⚫":"find_product".equals(key)?"🔍":"snake".equals(key)?"🐍":"delivery".equals(key)?"🚚":"🛒"; }
    /**
     * Prefers the title in the current language, then the generic "title", then a dash.
     */
    private String gameTitle(JSONObject g){ return g.optString(isTj()?"title_tj":"title_ru",g.optString("title","—")); }
    private String gameSubtitle(JSONObject g){ return g.optString(isTj()?"subtitle_tj":"subtitle_ru",g.optString("subtitle","")); }
    /**
     * Keys not listed, including the "basket" default, open GameActivity.
     */
    private void launchGame(String key){ Intent i="piano".equals(key)?new Intent(this,PianoGameActivity.class):"checkers".equals(key)?new Intent(this,CheckersActivity.class):"find_product".equals(key)?new Intent(this,FindProductActivity.class):"snake".equals(key)?new Intent(this,SnakeGameActivity.class):"delivery".equals(key)?new Intent(this,DeliveryGameActivity.class):new Intent(this,GameActivity.class); startActivity(i); }
    /**
     * Inactive games, with active defaulting to true when absent, show the coming-soon dialog;
     * games flagged to show rules first show them until the player presses Play once.
     */
    private void openGame(JSONObject g,String key){ if(!g.optBoolean("active",true)){ comingSoon(gameTitle(g)); return; } JSONObject rule=g.optJSONObject("rules"); if(rule!=null&&rule.optBoolean("show_rules_first_time",false)&&!prefs.getBoolean("game_rules_seen_"+key,false)){ showRules(g,key,true); return; } launchGame(key); }
    /**
     * With startAfter, only the Play button stores the seen flag, so Cancel leaves it unset and
     * the rules appear again next time; with neither rules nor start text, a placeholder message
     * is shown.
     */
    private void showRules(JSONObject g,String key,boolean startAfter){ JSONObject rule=g.optJSONObject("rules"); if(rule==null){ if(startAfter)launchGame(key); return; } String title=rule.optString(isTj()?"title_tj":"title_ru",gameTitle(g)); String rr=rule.optString(isTj()?"rules_tj":"rules_ru",""); String st=rule.optString(isTj()?"start_tj":"start_ru",""); String msg=rr+(st.isEmpty()?"":"\n\n"+st); AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle(title).setMessage(msg.isEmpty()?tr("Правила не заполнены.","Қоидаҳо ҳоло пур нашудаанд."):msg); if(startAfter){ b.setNegativeButton(tr("ОТМЕНА","БЕКОР"),null); b.setPositiveButton(tr("ИГРАТЬ","БОЗӢ"),(d,w)->{ prefs.edit().putBoolean("game_rules_seen_"+key,true).apply(); launchGame(key); }); } else b.setPositiveButton("OK",null); b.show(); }
    /**
     * Replaces the content with a card showing the exception message and a retry button that runs
     * load() again.
     */
    private void error(Exception e){ content.removeAllViews(); LinearLayout c=card(); c.addView(text(tr("Не удалось открыть игры","Кушодани бозиҳо нашуд"),18,Color.rgb(170,55,55),true)); TextView t=text(e.getMessage()==null?e.toString():e.getMessage(),13,MUTED,false); t.setPadding(0,dp(6),0,dp(10)); c.addView(t); Button r=new Button(this); r.setText(tr("ПОВТОРИТЬ","АЗ НАВ")); r.setAllCaps(false); r.setOnClickListener(v->load()); c.addView(r,new LinearLayout.LayoutParams(-1,dp(48))); content.addView(c,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER)); }
}
