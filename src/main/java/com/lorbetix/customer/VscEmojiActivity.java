/*
 * Builds, entirely in code, a screen for a customer's VSC balance, creator earnings, AI emoji jobs
 * and an emoji market. A status JSON is fetched on a background thread and handed to the
 * main-thread Handler, which rebuilds the scrollable content from it. `current` keeps the last
 * rendered status, and the dialogs read balances, limits and flags from it. Each action that
 * changes data posts JSON off the main thread, sets "game_dirty" in shared preferences and then
 * reloads the status. AI emoji creation runs in three steps, photo pick, naming dialog and upload,
 * with the chosen photo URI kept in `pendingPhoto` between them.
 */
package com.lorbetix.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class VscEmojiActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the result of the image chooser
     * started by pickPhoto.
     */
    private static final int PICK_PHOTO = 4021;
    /**
     * Colour palette shared by every view this screen builds.
     */
    private static final int BLUE = Color.rgb(20, 92, 204);
    private static final int TEXT = Color.rgb(20, 34, 55);
    private static final int MUTED = Color.rgb(103, 119, 143);
    private static final int BG = Color.rgb(245, 248, 253);
    private static final int GREEN = Color.rgb(17, 134, 72);
    private static final int RED = Color.rgb(181, 55, 55);
    private SharedPreferences prefs;
    private ApiClient api;
    private FrameLayout content;
    /**
     * Every background thread hands its result to the UI through this main-looper Handler;
     * onDestroy empties its queue.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Last status object rendered. It is null until the first successful load, and while null,
     * load shows the spinner, onResume skips its refresh and the wallet dialogs return at once.
     */
    private JSONObject current;
    /**
     * Set in onActivityResult and read later on the createAiEmoji worker thread; it is not cleared
     * after an upload.
     */
    private Uri pendingPhoto;
    /**
     * Set in onDestroy and checked by render, the poll callback and the gift confirmation, so late
     * network results do not build views for a finished activity.
     */
    private boolean destroyed = false;

    /**
     * Order matters: the client gets its saved token before load() sends a request, and buildShell
     * creates `content` before loading() or render() fill it.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); prefs = getSharedPreferences("lorbetix_customer", MODE_PRIVATE); api = new ApiClient(getString(R.string.public_base_url)); api.setToken(prefs.getString("token", "")); buildShell(); load(); }
    /**
     * Passing null removes every pending callback and message, including a scheduled 3.5-second
     * status poll.
     */
    @Override protected void onDestroy() { destroyed=true; main.removeCallbacksAndMessages(null); super.onDestroy(); }
    /**
     * Refreshes only after a first status has been shown, so the load started in onCreate is not
     * repeated by the first onResume; coming back from the photo chooser also reloads.
     */
    @Override protected void onResume() { super.onResume(); if (current != null) load(); }
    /**
     * Any stored language other than exactly "tj", including the "ru" default used when nothing is
     * saved, selects the first string in tr.
     */
    private boolean isTj() { return "tj".equals(prefs.getString("language", "ru")); }
    private String tr(String ru, String tj) { return isTj() ? tj : ru; }
    /**
     * Converts dp to pixels, rounding to the nearest whole pixel: 3dp at density 1.5 is 4.5 + 0.5
     * = 5.0, giving 5 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    private TextView text(String s, float sp, int color, boolean bold) { TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if(bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t; }
    private GradientDrawable round(int color, int radius) { GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * The border is always 1dp wide whatever the radius. The radius is given in dp; strokeColor is
     * the border's colour.
     */
    private GradientDrawable stroke(int color, int radius, int strokeColor) { GradientDrawable d=round(color, radius); d.setStroke(dp(1), strokeColor); return d; }
    /**
     * White rounded card with a thin border; render swaps this background for a gradient on the
     * wallet card.
     */
    private LinearLayout card() { LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(16),dp(15),dp(16),dp(15)); c.setBackground(stroke(Color.WHITE,18,Color.rgb(226,233,244))); return c; }
    /**
     * A primary button is filled blue with white text; a secondary one is white with a light
     * border and blue text.
     */
    private Button btn(String s, boolean primary){ Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextSize(13); b.setTypeface(Typeface.DEFAULT_BOLD); b.setTextColor(primary?Color.WHITE:BLUE); b.setBackground(primary?round(BLUE,13):stroke(Color.WHITE,13,Color.rgb(198,212,236))); return b; }
    /**
     * The header holds a back arrow that finishes the activity, plus a title and subtitle. The
     * content frame has height 0 with weight 1 so it fills the space under the header and divider,
     * and each screen state (spinner, status, error) replaces only its child.
     */
    private void buildShell() { LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG); LinearLayout h=new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL); h.setGravity(Gravity.CENTER_VERTICAL); h.setPadding(dp(12),dp(10),dp(14),dp(10)); h.setBackgroundColor(Color.WHITE); TextView back=text("‹",36,BLUE,true); back.setGravity(Gravity.CENTER); back.setOnClickListener(v->finish()); h.addView(back,new LinearLayout.LayoutParams(dp(48),dp(52))); LinearLayout ht=new LinearLayout(this); ht.setOrientation(LinearLayout.VERTICAL); ht.addView(text("VS Coin / Emoji Market",20,TEXT,true)); ht.addView(text(tr("VSC, эмоции и Creator Market","VSC, эмоцияҳо ва Creator Market"),13,MUTED,false)); h.addView(ht,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); root.addView(h); View line=new View(this); line.setBackgroundColor(Color.rgb(229,235,245)); root.addView(line,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(1))); content=new FrameLayout(this); root.addView(content,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); setContentView(root); }
    /**
     * The -1 layout values are MATCH_PARENT, so the spinner and label sit centred in the whole
     * content frame.
     */
    private void loading() { content.removeAllViews(); LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setGravity(Gravity.CENTER); l.addView(new ProgressBar(this)); TextView t=text(tr("Загружаем VSC...","VSC бор шуда истодааст..."),14,MUTED,false); t.setPadding(0,dp(10),0,0); l.addView(t); content.addView(l,new FrameLayout.LayoutParams(-1,-1)); }
    /**
     * The spinner appears only before the first status, so later refreshes keep the old screen
     * until new data arrives. Any exception from the request goes to error(), which replaces the
     * whole content even if a status was already shown.
     */
    private void load() { if(current==null) loading(); new Thread(()->{ try{ JSONObject o=api.get("/api/customer/game/vsc/status"); main.post(()->render(o)); }catch(Exception e){ main.post(()->error(e)); } },"vsc-status").start(); }

    private void render(JSONObject o) {
        // Posts from the worker thread can arrive after the activity has finished, so nothing is
        // built then.
        if(destroyed) return;
        // `current` is set before building, so the dialogs opened from these views read the same
        // data they show. The whole content is rebuilt on every render.
        current=o; content.removeAllViews(); ScrollView s=new ScrollView(this); LinearLayout p=new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL); p.setPadding(dp(16),dp(16),dp(16),dp(28)); s.addView(p); content.addView(s,new FrameLayout.LayoutParams(-1,-1));

        // The three-colour diagonal gradient replaces the card's bordered background, so the
        // wallet card has no border.
        LinearLayout wallet=card(); GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(10,55,140),BLUE,Color.rgb(80,139,238)}); g.setCornerRadius(dp(22)); wallet.setBackground(g);
        wallet.addView(text("🪙 "+o.optInt("balance",0)+" VSC",30,Color.WHITE,true));
        // Locale.US forces a dot decimal separator with two places: a wallet_balance of 12.5 shows
        // as "12.50".
        TextView ws=text("Wallet: " + String.format(Locale.US,"%.2f", o.optDouble("wallet_balance",0)) + " с.   •   Bonus: " + String.format(Locale.US,"%.2f", o.optDouble("bonus_balance",0)) + " с.",13,Color.rgb(226,237,255),true); ws.setPadding(0,dp(7),0,dp(10)); wallet.addView(ws);
        // The gift button is disabled unless transfer_enabled is true; giftVscDialog checks the
        // same flag again.
        LinearLayout actions=new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL); Button buy=btn(tr("КУПИТЬ VSC","ХАРИДАНИ VSC"),false); buy.setOnClickListener(v->buyVscDialog()); actions.addView(buy,new LinearLayout.LayoutParams(0,dp(48),1)); Button gift=btn("🎁 "+tr("ПОДАРИТЬ","ТӮҲФА"),false); LinearLayout.LayoutParams gp=new LinearLayout.LayoutParams(0,dp(48),1); gp.setMargins(dp(8),0,0,0); gift.setEnabled(o.optBoolean("transfer_enabled",false)); gift.setOnClickListener(v->giftVscDialog()); actions.addView(gift,gp); wallet.addView(actions); p.addView(wallet);

        LinearLayout creator=card(); LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(-1,-2); cp.setMargins(0,dp(12),0,0); creator.setLayoutParams(cp); creator.addView(text("🎨 Creator",18,TEXT,true));
        TextView cs=text("Pending: "+o.optInt("creator_pending",0)+" VSC   •   "+tr("Доступно: ","Дастрас: ")+o.optInt("creator_available",0)+" VSC",13,MUTED,true); cs.setPadding(0,dp(5),0,dp(10)); creator.addView(cs);
        // The AI create button is enabled only when ai_creator_active is true; the payout button
        // is always enabled.
        LinearLayout creatorActions=new LinearLayout(this); creatorActions.setOrientation(LinearLayout.HORIZONTAL); Button ai=btn(tr("+ СОЗДАТЬ AI EMOJI","+ AI EMOJI СОХТАН"),true); ai.setEnabled(o.optBoolean("ai_creator_active",false)); ai.setOnClickListener(v->pickPhoto()); creatorActions.addView(ai,new LinearLayout.LayoutParams(0,dp(48),1)); Button pay=btn(tr("В БОНУС","БА БОНУС"),false); LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(0,dp(48),1); pp.setMargins(dp(8),0,0,0); pay.setOnClickListener(v->creatorPayoutDialog()); creatorActions.addView(pay,pp); creator.addView(creatorActions);
        // The price shown falls back to 300 when the status lacks ai_create_price_vsc; it is
        // display only.
        TextView req=text(tr("AI Emoji ставится в очередь: ","AI Emoji ба навбат мервад: ")+o.optInt("ai_create_price_vsc",300)+" VSC",11,MUTED,false); req.setPadding(0,dp(8),0,0); creator.addView(req); p.addView(creator);

        // AI generation status block (up to four jobs); polls again while a job is queued or processing.
        JSONArray jobs=o.optJSONArray("ai_jobs");
        // Becomes true if any examined job is queued or processing; only the first four array
        // entries are examined.
        boolean active=false;
        if(jobs!=null && jobs.length()>0){
            LinearLayout jobCard=card(); LinearLayout.LayoutParams jp=new LinearLayout.LayoutParams(-1,-2); jp.setMargins(0,dp(12),0,0); jobCard.setLayoutParams(jp);
            jobCard.addView(text("🤖 "+tr("Генерация AI Emoji","Сохтани AI Emoji"),17,TEXT,true));
            // Null entries are skipped but still count toward the limit of four.
            for(int i=0;i<Math.min(4,jobs.length());i++){
                JSONObject j=jobs.optJSONObject(i); if(j==null)continue;
                String st=j.optString("status","");
                if("queued".equals(st)||"processing".equals(st))active=true;
                // The icon follows the status: done, error and processing have their own symbols,
                // and queued or any other value gets the clock. Only error lines are red.
                TextView tv=text((("done".equals(st)?"✅":"error".equals(st)?"❌":"processing".equals(st)?"⏳":"🕒")+"  "+j.optString("name","Emoji")+" — "+jobStatus(st)),13,"error".equals(st)?RED:MUTED,true);
                tv.setPadding(0,dp(7),0,dp(4)); jobCard.addView(tv);
                // A second line with the job's error text is added only when that text is not
                // empty.
                if("error".equals(st) && !j.optString("error","").isEmpty())jobCard.addView(text(j.optString("error",""),11,RED,false));
            }
            p.addView(jobCard);
        }
        // Schedules one reload after 3.5 seconds. Each render that still sees an active job
        // schedules the next one, so polling goes on until no shown job is queued or processing,
        // or until the activity is destroyed.
        if(active) main.postDelayed(()->{ if(!destroyed) load(); },3500);

        // A missing or empty "market" array shows a placeholder instead of the grid.
        LinearLayout market=card(); LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(-1,-2); mp.setMargins(0,dp(12),0,0); market.setLayoutParams(mp); market.addView(text("😊 Emoji Market",18,TEXT,true)); TextView help=text(tr("Нажмите emoji, чтобы купить. Закрытые emoji показывают условие Level/Rating.","Emoji-ро пахш кунед. Emoji-и қулфшуда Level/Rating-ро нишон медиҳад."),12,MUTED,false); help.setPadding(0,dp(4),0,dp(10)); market.addView(help); JSONArray arr=o.optJSONArray("market"); if(arr==null||arr.length()==0)market.addView(text(tr("Пока пусто","Ҳоло холӣ"),13,MUTED,false)); else market.addView(emojiGrid(arr)); p.addView(market);

        // The "mine" card appears only when the array has entries; each line starts with
        // emoji_text, or a picture symbol when that is empty, followed by the name and the raw
        // status string.
        JSONArray mine=o.optJSONArray("mine"); if(mine!=null&&mine.length()>0){LinearLayout mc=card(); LinearLayout.LayoutParams mymp=new LinearLayout.LayoutParams(-1,-2); mymp.setMargins(0,dp(12),0,0); mc.setLayoutParams(mymp); mc.addView(text("🧑‍🎨 "+tr("Мои Emoji","Emoji-ҳои ман"),18,TEXT,true)); for(int i=0;i<mine.length();i++){JSONObject m=mine.optJSONObject(i); if(m==null)continue; TextView tv=text((m.optString("emoji_text","").isEmpty()?"🖼 ":m.optString("emoji_text")+" ")+m.optString("name","Emoji")+"   •   "+m.optString("status",""),13,MUTED,true); tv.setPadding(0,dp(8),0,dp(5)); mc.addView(tv);} p.addView(mc);} }

    /**
     * Known job statuses map to localised text; any other value is returned unchanged.
     */
    private String jobStatus(String s){ return "queued".equals(s)?tr("в очереди","дар навбат"):"processing".equals(s)?tr("генерируется","сохта шуда истодааст"):"done".equals(s)?tr("готово, на модерации","тайёр, дар модератсия"):"error".equals(s)?tr("ошибка, VSC возвращён","хато, VSC баргашт"):s; }
    /**
     * Each cell has width 0 and a column weight of 1, so the three columns share the row width
     * equally at a fixed 146dp height. Null entries are skipped without leaving an empty cell.
     */
    private GridLayout emojiGrid(JSONArray arr){ GridLayout g=new GridLayout(this); g.setColumnCount(3); g.setUseDefaultMargins(false); for(int i=0;i<arr.length();i++){JSONObject e=arr.optJSONObject(i); if(e==null)continue; View v=emojiCard(e); GridLayout.LayoutParams lp=new GridLayout.LayoutParams(); lp.width=0; lp.height=dp(146); lp.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f); lp.setMargins(dp(4),dp(4),dp(4),dp(4)); g.addView(v,lp);} return g; }
    /**
     * An emoji counts as owned if either "owned" or "is_mine" is true. It is locked only when not
     * owned and lock_reason is non-empty, so ownership overrides any lock reason.
     */
    private View emojiCard(JSONObject e){ LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER_HORIZONTAL); c.setPadding(dp(6),dp(8),dp(6),dp(7)); boolean owned=e.optBoolean("owned",false)||e.optBoolean("is_mine",false); String reason=e.optString("lock_reason",""); boolean locked=!owned&&!reason.isEmpty(); c.setBackground(stroke(Color.rgb(250,252,255),15,Color.rgb(221,230,243)));
        // With an image_url the picture loads asynchronously into a 64dp square; otherwise
        // emoji_text is drawn large as text.
        String imageUrl=e.optString("image_url",""); if(!imageUrl.isEmpty()){ ImageView img=new ImageView(this); img.setScaleType(ImageView.ScaleType.CENTER_INSIDE); c.addView(img,new LinearLayout.LayoutParams(dp(64),dp(64))); loadImage(img,imageUrl); } else { TextView ico=text(e.optString("emoji_text","😊"),42,TEXT,false); ico.setGravity(Gravity.CENTER); c.addView(ico,new LinearLayout.LayoutParams(dp(70),dp(64))); }
        TextView name=text(e.optString("name","Emoji"),11,TEXT,true); name.setGravity(Gravity.CENTER); name.setMaxLines(1); c.addView(name,new LinearLayout.LayoutParams(-1,dp(22)));
        String price;
        // Label precedence is owned, then level lock, then rating lock, then price. A price of 0
        // or less shows the free label, and a lock reason other than level or rating falls through
        // to the price text.
        if(owned) price=tr("ЕСТЬ","ҲАСТ");
        else if("level".equals(reason)) price="🔒 L"+e.optInt("required_level",1);
        else if("rating".equals(reason)) price="🔒 🏆"+e.optInt("required_rating",0);
        else price=e.optInt("price_vsc",0)<=0?tr("БЕСПЛАТНО","РОЙГОН"):e.optInt("price_vsc",0)+" VSC";
        // Colour follows the same state: green when owned, muted when locked, blue when it can be
        // bought.
        TextView pr=text(price,10,owned?GREEN:locked?MUTED:BLUE,true); pr.setGravity(Gravity.CENTER); c.addView(pr,new LinearLayout.LayoutParams(-1,dp(22)));
        // Only unowned emoji with no lock reason start a purchase. Other unowned emoji show a
        // toast: the level requirement when the reason is "level", and the rating requirement for
        // any other reason.
        if(!owned && reason.isEmpty()) c.setOnClickListener(v->buyEmoji(e.optInt("id",0)));
        else if(!owned) c.setOnClickListener(v->toast(("level".equals(reason)?tr("Нужен Level ","Level лозим ")+e.optInt("required_level",1):tr("Нужен Rating ","Rating лозим ")+e.optInt("required_rating",0))));
        return c; }

    /**
     * For an ApiException the body is parsed as JSON, and known "error" codes map to localised
     * text. Otherwise it returns the "message" field, falling back to the code or to the raw body
     * when the code is empty: {"error":"x"} gives "x", and a body that is not JSON is returned as
     * it is. For other exceptions it returns the message, or toString() when the message is null.
     */
    private String errorText(Exception e){ if(e instanceof ApiClient.ApiException){String b=((ApiClient.ApiException)e).body; try{JSONObject o=new JSONObject(b); String code=o.optString("error",""); if("level_required".equals(code))return tr("Нужен более высокий Level","Level баландтар лозим"); if("rating_required".equals(code))return tr("Недостаточно Rating","Rating намерасад"); if("insufficient_vsc".equals(code))return tr("Недостаточно VSC","VSC намерасад"); if("recipient_not_found".equals(code))return tr("Игрок не найден","Бозингар ёфт нашуд"); if("transfer_daily_limit".equals(code))return tr("Дневной лимит перевода исчерпан","Лимити рӯзонаи перевод тамом шуд"); if("ai_jobs_limit".equals(code))return tr("Подождите завершения текущей AI генерации","AI генерацияи ҷорӣ анҷом ёбад"); return o.optString("message",code.isEmpty()?b:code);}catch(Exception ignored){return b;}} return e==null?tr("Ошибка","Хато"):e.getMessage()==null?e.toString():e.getMessage(); }
    private void toast(String s){ Toast.makeText(this,s,Toast.LENGTH_LONG).show(); }

    /**
     * A comma is replaced by a dot before parsing, so "12,5" is sent as 12.5. The one-element
     * array holds the chosen source because the lambdas can only capture a final variable; index 0
     * sends "wallet" and any other index sends "bonus". An empty or non-numeric amount ends up as
     * a toast from errorText.
     */
    private void buyVscDialog(){ if(current==null)return; LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(8),dp(4),dp(8),0); EditText amount=new EditText(this); amount.setHint(tr("Сумма, сомонӣ","Маблағ, сомонӣ")); amount.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); l.addView(amount); String[] src={tr("Основной Wallet","Wallet асосӣ"),tr("Бонусный счёт","Ҳисоби бонус")}; int[] selectedSource={0}; new AlertDialog.Builder(this).setTitle(tr("Купить VSC","Харидани VSC")).setSingleChoiceItems(src,0,(d,w)->selectedSource[0]=w).setView(l).setNegativeButton(tr("ОТМЕНА","БЕКОР"),null).setPositiveButton(tr("КУПИТЬ","ХАРИДАН"),(d,w)->{try{double s=Double.parseDouble(amount.getText().toString().replace(',','.')); postJson("/api/customer/game/vsc/buy",new JSONObject().put("source",selectedSource[0]==0?"wallet":"bonus").put("amount_somoni",s));}catch(Exception e){toast(errorText(e));}}).show(); }

    /**
     * Returns silently if no status is loaded or transfers are off. The minimum and daily limit
     * appear only as a hint, with defaults of 10 and 5000 VSC when the status lacks them.
     */
    private void giftVscDialog(){ if(current==null||!current.optBoolean("transfer_enabled",false))return; LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(8),dp(4),dp(8),0); EditText recipient=new EditText(this); recipient.setHint(tr("Телефон / номер карты / ID игрока","Телефон / рақами корт / ID")); l.addView(recipient); EditText amt=new EditText(this); amt.setHint(tr("Количество VSC","Миқдори VSC")); amt.setInputType(InputType.TYPE_CLASS_NUMBER); l.addView(amt); TextView hint=text(tr("Мин.: ","Мин.: ")+current.optInt("transfer_min_vsc",10)+" VSC   •   "+tr("Лимит/день: ","Лимит/рӯз: ")+current.optInt("transfer_max_daily_vsc",5000)+" VSC",11,MUTED,false); hint.setPadding(0,dp(6),0,0); l.addView(hint);
        // An amount that does not parse stays 0, so it is rejected together with an empty
        // recipient before any request is made.
        new AlertDialog.Builder(this).setTitle("🎁 "+tr("Подарить VSC","VSC тӯҳфа кардан")).setView(l).setNegativeButton(tr("ОТМЕНА","БЕКОР"),null).setPositiveButton(tr("ПРОВЕРИТЬ","САНҶИДАН"),(d,w)->{String rec=recipient.getText().toString().trim(); int a=0; try{a=Integer.parseInt(amt.getText().toString().trim());}catch(Exception ignored){} if(rec.isEmpty()||a<=0){toast(tr("Заполните получателя и сумму","Қабулкунанда ва маблағро пур кунед")); return;} lookupAndConfirmGift(rec,a);}).show(); }
    /**
     * The query is URL-encoded before the lookup. A response without "player" becomes an
     * ApiException whose body carries recipient_not_found, so errorText shows the localised
     * not-found message. The transfer sends the found player's numeric id as a string, not the
     * text the user typed.
     */
    private void lookupAndConfirmGift(String q,int amount){ new Thread(()->{ try{ String enc=URLEncoder.encode(q,"UTF-8"); JSONObject r=api.get("/api/customer/game/vsc/player?q="+enc); JSONObject p=r.optJSONObject("player"); if(p==null)throw new ApiClient.ApiException(404,"{\"error\":\"recipient_not_found\"}"); main.post(()->{ if(!destroyed) new AlertDialog.Builder(this).setTitle(tr("Подтвердить подарок","Тӯҳфаро тасдиқ кунед")).setMessage(p.optString("name","")+"\n"+p.optString("phone_masked","")+"\n\n"+amount+" VSC").setNegativeButton(tr("НЕТ","НЕ"),null).setPositiveButton(tr("ПОДАРИТЬ","ТӮҲФА"),(d,w)->{try{postJson("/api/customer/game/vsc/transfer",new JSONObject().put("recipient",String.valueOf(p.optInt("id",0))).put("amount_vsc",amount));}catch(Exception ex){toast(errorText(ex));}}).show(); }); }catch(Exception e){ main.post(()->toast(errorText(e))); } },"vsc-gift-lookup").start(); }

    /**
     * Asks for confirmation first; the purchase request carries only the emoji id.
     */
    private void buyEmoji(int id){ new AlertDialog.Builder(this).setTitle(tr("Купить emoji?","Emoji харед?")).setMessage(tr("Оплата будет списана с VSC.","Пардохт аз VSC гирифта мешавад.")).setNegativeButton(tr("НЕТ","НЕ"),null).setPositiveButton(tr("КУПИТЬ","ХАРИДАН"),(d,w)->{try{postJson("/api/customer/game/vsc/emoji/buy",new JSONObject().put("emoji_id",id));}catch(Exception e){toast(errorText(e));}}).show(); }
    /**
     * Shows the available creator VSC and the conversion rate, defaulting to 100 VSC per unit.
     * Input that does not parse ends in a toast, and the amount is not compared with the available
     * balance here.
     */
    private void creatorPayoutDialog(){ if(current==null)return; EditText e=new EditText(this); e.setHint(tr("Количество VSC","Миқдори VSC")); e.setInputType(InputType.TYPE_CLASS_NUMBER); new AlertDialog.Builder(this).setTitle(tr("Creator VSC → Bonus","Creator VSC → Bonus")).setMessage(tr("Доступно: ","Дастрас: ")+current.optInt("creator_available",0)+" VSC\n"+current.optInt("creator_bonus_vsc_per_somoni",100)+" VSC = 1 с.").setView(e).setNegativeButton(tr("ОТМЕНА","БЕКОР"),null).setPositiveButton(tr("ПЕРЕВЕСТИ","ГУЗАРОНИДАН"),(d,w)->{try{int a=Integer.parseInt(e.getText().toString());postJson("/api/customer/game/vsc/creator/convert-bonus",new JSONObject().put("amount_vsc",a));}catch(Exception ex){toast(errorText(ex));}}).show(); }

    /**
     * The chooser accepts any image type; its result comes back through onActivityResult with
     * PICK_PHOTO.
     */
    private void pickPhoto(){ Intent i=new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*"); startActivityForResult(Intent.createChooser(i,tr("Выберите фото","Аксро интихоб кунед")),PICK_PHOTO); }
    /**
     * Proceeds only for this request code with RESULT_OK and a non-null URI; a cancelled pick does
     * nothing.
     */
    @Override protected void onActivityResult(int req,int res,Intent data){ super.onActivityResult(req,res,data); if(req==PICK_PHOTO&&res==RESULT_OK&&data!=null&&data.getData()!=null){ pendingPhoto=data.getData(); aiDialog(); } }
    /**
     * Fields are prefilled with a name, a style and a price of 250; their text goes to
     * createAiEmoji unvalidated.
     */
    private void aiDialog(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(8),0,dp(8),0); EditText name=new EditText(this); name.setHint(tr("Название emoji","Номи emoji")); name.setText("My Emoji"); l.addView(name); EditText style=new EditText(this); style.setHint(tr("Стиль: cool / laugh / king...","Стил: cool / laugh / king...")); style.setText("fun expressive"); l.addView(style); EditText price=new EditText(this); price.setHint(tr("Цена продажи VSC","Нархи фурӯш VSC")); price.setInputType(InputType.TYPE_CLASS_NUMBER); price.setText("250"); l.addView(price); new AlertDialog.Builder(this).setTitle(tr("Создать AI Emoji","AI Emoji сохтан")).setMessage(tr("Фото отправится в очередь. Можно закрыть экран — генерация продолжится на сервере.","Акс ба навбат мервад. Экранро пӯшед ҳам, генерация дар сервер идома мекунад.")).setView(l).setNegativeButton(tr("ОТМЕНА","БЕКОР"),null).setPositiveButton(tr("В ОЧЕРЕДЬ","БА НАВБАТ"),(d,w)->createAiEmoji(name.getText().toString(),style.getText().toString(),price.getText().toString())).show(); }
    /**
     * The photo is read by GameCenterActivity.decodeSampled at a power-of-two fraction that keeps
     * its longest side at 384 px or more, so a full-resolution photo is never held in memory whole.
     * The longest side is then scaled down to 384 px, and smaller images are never enlarged. For example, 4000x3000 is read at 1/8
     * as 500x375, and a scale of 0.768 gives 384x288. Math.max(1, ...) stops very thin images from
     * getting a zero dimension: 5000x10 would round the height to 0. NO_WRAP keeps line breaks out
     * of the Base64 JSON string. A price that does not parse is sent as 0.
     */
    private void createAiEmoji(String name,String style,String price){ if(pendingPhoto==null)return; toast(tr("Подготавливаем фото...","Акс омода мешавад...")); new Thread(()->{ try{ int max=384; Bitmap bmp=GameCenterActivity.decodeSampled(()->getContentResolver().openInputStream(pendingPhoto),max); if(bmp==null)throw new Exception("image_decode_failed"); int iw=bmp.getWidth(), ih=bmp.getHeight(); float scale=Math.min(1f,(float)max/Math.max(iw,ih)); Bitmap out=scale<1f?Bitmap.createScaledBitmap(bmp,Math.max(1,(int)(iw*scale)),Math.max(1,(int)(ih*scale)),true):bmp; ByteArrayOutputStream bo=new ByteArrayOutputStream(); out.compress(Bitmap.CompressFormat.JPEG,82,bo); String b64=Base64.encodeToString(bo.toByteArray(),Base64.NO_WRAP); int p=0; try{p=Integer.parseInt(price.trim());}catch(Exception ignored){} JSONObject body=new JSONObject(); body.put("source_image_b64",b64); body.put("name",name); body.put("style",style); body.put("price_vsc",p); api.post("/api/customer/game/vsc/emoji/ai-create",body); prefs.edit().putBoolean("game_dirty",true).apply(); main.post(()->{ toast(tr("AI Emoji поставлен в очередь","AI Emoji ба навбат гузошта шуд")); load(); }); }catch(Exception e){ main.post(()->toast(errorText(e))); } },"ai-emoji-queue").start(); }
    /**
     * Shared by the VSC purchase, the gift transfer, the emoji purchase and the creator payout. On
     * success it sets game_dirty, then shows a toast and reloads on the main thread; on failure it
     * only shows a toast and leaves the screen as it was.
     */
    private void postJson(String path,JSONObject body){ new Thread(()->{ try{ api.post(path,body); prefs.edit().putBoolean("game_dirty",true).apply(); main.post(()->{ toast(tr("Готово","Тайёр")); load(); }); }catch(Exception e){ main.post(()->toast(errorText(e))); } },"vsc-post").start(); }

    /**
     * Relative URLs are joined to the base URL with exactly one slash: "img/a.png" and
     * "/img/a.png" both become base + "/img/a.png". Each image gets its own thread with 7 s
     * connect and 10 s read timeouts. Any failure leaves the view empty, and the connection is
     * closed in finally.
     */
    private void loadImage(ImageView iv,String url){ if(!url.startsWith("http"))url=api.getBaseUrl()+(url.startsWith("/")?url:"/"+url); String finalUrl=url; new Thread(()->{HttpURLConnection c=null; try{c=(HttpURLConnection) new URL(finalUrl).openConnection(); c.setConnectTimeout(7000); c.setReadTimeout(10000); Bitmap b=BitmapFactory.decodeStream(c.getInputStream()); if(b!=null)main.post(()->iv.setImageBitmap(b)); }catch(Exception ignored){} finally{if(c!=null)c.disconnect();} },"emoji-img").start(); }
    /**
     * Replaces the content with a centred error card whose retry button calls load(). `current` is
     * left unchanged, so after an earlier success no spinner appears on retry and the card stays
     * until new data renders.
     */
    private void error(Exception e){ content.removeAllViews(); LinearLayout c=card(); c.addView(text(tr("VSC не открылся","VSC кушода нашуд"),18,RED,true)); TextView m=text(errorText(e),13,MUTED,false); m.setPadding(0,dp(6),0,dp(10)); c.addView(m); Button r=btn(tr("ПОВТОРИТЬ","АЗ НАВ"),true); r.setOnClickListener(v->load()); c.addView(r,new LinearLayout.LayoutParams(-1,dp(48))); FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER); lp.setMargins(dp(18),0,dp(18),0); content.addView(c,lp); }
}
