/*
 * Runs a timed three-lane delivery mini game whose layout and scoring are checked by the server. A
 * background thread fetches a session from the start endpoint, and render builds the game screen
 * and starts the frame loop. Each 16 ms tick advances the view's elapsed time, updates the local
 * counters and redraws. Every lane change is logged as a timestamped event. When the duration runs
 * out, finishGame sends the session token, the lane events and the elapsed time to the finish
 * endpoint and shows the server's result. render must run before frame, because the tick reads
 * gameView, scoreView and startedAt.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeliveryGameActivity extends Activity {
    private static final int BG = Color.rgb(245, 248, 253);
    private static final int TEXT = Color.rgb(20, 34, 55), MUTED = Color.rgb(103, 119, 143), BLUE = Color.rgb(20, 92, 204);
    private SharedPreferences prefs; private ApiClient api; private final Handler main = new Handler(Looper.getMainLooper());
    private FrameLayout content; private TextView scoreView, timeView; private DeliveryView gameView;
    /**
     * laneEvents holds {t, lane} objects, where t is milliseconds since startedAt. finished stops
     * the frame loop and lane logging once the game has ended.
     */
    private String token = ""; private int durationSec = 50; private long startedAt = 0; private JSONArray laneEvents = new JSONArray(); private boolean finished = false;
    /**
     * The saved login token, empty if none is stored, goes on the client before the start request
     * is made.
     */
    @Override protected void onCreate(Bundle b){ super.onCreate(b); prefs = getSharedPreferences("lorbetix_customer", MODE_PRIVATE); api = new ApiClient(getString(R.string.public_base_url)); api.setToken(prefs.getString("token",""));
        buildShell(); startGame(); }
    /**
     * Drops the pending frame tick and any queued result or error posts, so no UI work runs on a
     * destroyed activity.
     */
    @Override protected void onDestroy(){ main.removeCallbacksAndMessages(null); super.onDestroy(); }
    /**
     * Rounds to the nearest pixel; for example, 17 dp at density 1.5 gives 25.5 + 0.5, which is 26
     * px.
     */
    private int dp(int v){ return (int)(v * getResources().getDisplayMetrics().density + .5f); }
    private GradientDrawable round(int color, int r){ GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(r)); return d; }
    private TextView text(String s,float sp,int color,boolean bold){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if(bold)t.setTypeface(Typeface.DEFAULT_BOLD); return t; }
    private LinearLayout card(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(16),dp(15),dp(16),dp(15)); l.setBackground(round(Color.WHITE,18)); return l; }
    private Button btn(String s){ Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(Color.WHITE); b.setTypeface(Typeface.DEFAULT_BOLD); b.setBackground(round(BLUE,13)); return b; }
    /**
     * The Tajik string is used only when the stored language is "tj". A missing preference falls
     * back to "ru", so Russian is the default.
     */
    private boolean isTj(){ return "tj".equals(prefs.getString("language","ru")); } private String tr(String ru,String tj){ return isTj()?tj:ru; }
    /**
     * content takes all the height left below the header. Every later screen (loading, game,
     * result, error) replaces only its children.
     */
    private void buildShell(){ LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG); LinearLayout top=new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(12),dp(10),dp(14),dp(10)); top.setBackgroundColor(Color.WHITE); TextView back=text("‹",36,BLUE,true); back.setOnClickListener(v->finish()); top.addView(back,new LinearLayout.LayoutParams(dp(48),dp(52))); LinearLayout titleBox=new LinearLayout(this); titleBox.setOrientation(LinearLayout.VERTICAL); titleBox.addView(text("LORBETIX Delivery",20,TEXT,true)); titleBox.addView(text(tr("Собирайте посылки, избегайте препятствий","Посилкаҳоро гиред, аз монеаҳо дурӣ ҷӯед"),13,MUTED,false)); top.addView(titleBox,new LinearLayout.LayoutParams(0,-2,1)); root.addView(top); content=new FrameLayout(this); root.addView(content,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root); }
    private void loading(String msg){ content.removeAllViews(); LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setGravity(Gravity.CENTER); l.addView(new ProgressBar(this)); TextView t=text(msg,14,MUTED,false); t.setPadding(0,dp(10),0,0); l.addView(t); content.addView(l,new FrameLayout.LayoutParams(-1,-1)); }

    /**
     * The network call runs off the main thread. A successful response is rendered only if the
     * activity still exists, while a failure always goes to error.
     */
    private void startGame(){ loading(tr("Готовим маршрут...","Роҳро омода мекунем...")); new Thread(() -> { try { JSONObject response=api.post("/api/customer/game/delivery/start",new JSONObject()); main.post(()->{ if(!isDestroyed()) render(response); }); }catch(Exception e){ main.post(()->error(e)); } },"delivery-start").start(); }
    /**
     * Resets all per-session state so that a retry starts fresh. The first event, lane 1 at t=0,
     * matches DeliveryView's initial lane, so the server knows where the car starts. A missing
     * payload becomes an empty object, which gives no objects and the default fall time.
     */
    private void render(JSONObject response){ JSONObject payload=response.optJSONObject("payload"); token=response.optString("session_token",""); durationSec=response.optInt("duration_sec",50); laneEvents=new JSONArray(); try{ JSONObject start=new JSONObject(); start.put("t",0); start.put("lane",1); laneEvents.put(start); }catch(Exception ignored){} finished=false; startedAt=SystemClock.elapsedRealtime(); content.removeAllViews(); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(12),dp(10),dp(12),dp(12));
        LinearLayout top=new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); scoreView=text(tr("Посылки: 0","Посилка: 0"),17,TEXT,true); timeView=text(durationSec+"s",17,BLUE,true); timeView.setGravity(Gravity.RIGHT); top.addView(scoreView,new LinearLayout.LayoutParams(0,dp(38),1)); top.addView(timeView,new LinearLayout.LayoutParams(dp(90),dp(38))); root.addView(top); gameView=new DeliveryView(payload==null?new JSONObject():payload); root.addView(gameView,new LinearLayout.LayoutParams(-1,0,1)); TextView hint=text(tr("Нажмите на нужную полосу","Роҳи лозимаро пахш кунед"),12,MUTED,true); hint.setGravity(Gravity.CENTER); hint.setPadding(0,dp(6),0,0); root.addView(hint,new LinearLayout.LayoutParams(-1,dp(28))); content.addView(root,new FrameLayout.LayoutParams(-1,-1)); main.post(frame); }

    /**
     * The view draws the road, car and falling objects and keeps local counts. Its lane and
     * elapsed fields are written by the activity's setLane and frame.
     */
    private final class DeliveryView extends View {
        /**
         * processed stores the ids of objects already resolved, so each id is scored at most once.
         * Objects sharing an id, or lacking one (optInt gives 0), count only the first time.
         */
        final JSONArray objects; final int fallMs; final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); final HashSet<Integer> processed=new HashSet<>();
        int lane=1, packages=0, obstacles=0; long elapsed=0;
        DeliveryView(JSONObject payload){ super(DeliveryGameActivity.this); setBackgroundColor(Color.rgb(49,55,65)); objects=payload.optJSONArray("objects")==null?new JSONArray():payload.optJSONArray("objects"); fallMs=payload.optInt("fall_ms",2600); }
        /**
         * An object resolves on the first tick where elapsed reaches its impact_ms. It scores only
         * if the car is in the object's lane at that tick; otherwise it passes with no effect.
         */
        void updateLocal(){ for(int i=0;i<objects.length();i++){ JSONObject o=objects.optJSONObject(i); if(o==null)continue; int id=o.optInt("id"); if(processed.contains(id))continue; long impact=o.optLong("impact_ms"); if(elapsed>=impact){ processed.add(id); if(lane==o.optInt("lane")){ if("package".equals(o.optString("kind")))packages++; else obstacles++; } } } }
        /**
         * Each of the three lanes is width/3 wide with a 3 dp inset. The dividers are 17 dp dashes
         * repeated every 34 dp.
         */
        @Override protected void onDraw(Canvas c){ super.onDraw(c); float w=getWidth(); float lw=w/3f; p.setStyle(Paint.Style.FILL); p.setColor(Color.rgb(75,82,94)); for(int i=0;i<3;i++) c.drawRect(i*lw+dp(3),0,(i+1)*lw-dp(3),getHeight(),p); p.setColor(Color.rgb(180,186,196)); for(int i=1;i<3;i++){ float x=i*lw; for(int y=0;y<getHeight();y+=dp(34)) c.drawRect(x-dp(1),y,x+dp(1),y+dp(17),p); }
            // The car sits at the lane centre; lane 2 on a 300 px view gives (2 + 0.5) × 100 = 250
            // px.
            float carX=(lane+.5f)*lw, carY=getHeight()-dp(70); p.setColor(BLUE); c.drawRoundRect(new RectF(carX-dp(30),carY-dp(20),carX+dp(30),carY+dp(25)),dp(10),dp(10),p); p.setColor(Color.WHITE); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(dp(13)); p.setTypeface(Typeface.DEFAULT_BOLD); c.drawText("VALI",carX,carY+dp(5),p);
            // progress runs from 0 at spawn_ms to 1 after fallMs. For example, spawn 1000, elapsed
            // 2300 and fall 2600 give 0.5. Objects are drawn until 1.08, so they slip just past
            // the car. y runs from 35 dp down to 5 dp above carY.
            for(int i=0;i<objects.length();i++){ JSONObject o=objects.optJSONObject(i); if(o==null)continue; long spawn=o.optLong("spawn_ms"); float progress=(float)(elapsed-spawn)/fallMs; if(progress<0||progress>1.08f)continue; int l=o.optInt("lane"); float x=(l+.5f)*lw; float y=dp(35)+progress*(carY-dp(40)); boolean pack="package".equals(o.optString("kind")); p.setColor(pack?Color.rgb(243,166,38):Color.rgb(205,61,61)); RectF r=new RectF(x-dp(22),y-dp(22),x+dp(22),y+dp(22)); c.drawRoundRect(r,dp(8),dp(8),p); p.setColor(Color.WHITE); p.setTextSize(dp(18)); c.drawText(pack?"📦":"!",x,y+dp(7),p); } }
        /**
         * The touch x maps to a lane index, clamped to 0..2; x=250 on a 300 px view gives 2.5,
         * which becomes lane 2. Returning true keeps the gesture, so drags keep switching lanes.
         */
        @Override public boolean onTouchEvent(MotionEvent e){ if(e.getAction()==MotionEvent.ACTION_DOWN || e.getAction()==MotionEvent.ACTION_MOVE){ setLane(Math.min(2,Math.max(0,(int)(e.getX()/(getWidth()/3f)))));} return true; }
    }
    /**
     * Does nothing after the game ends, and repeated taps on the current lane log nothing, so
     * laneEvents records only real changes. Timestamps use the same monotonic clock as startedAt.
     */
    private void setLane(int next){ if(finished||gameView==null)return; next=Math.max(0,Math.min(2,next)); if(gameView.lane==next)return; gameView.lane=next; try{ JSONObject e=new JSONObject(); e.put("t",Math.max(0,SystemClock.elapsedRealtime()-startedAt)); e.put("lane",next); laneEvents.put(e); }catch(Exception ignored){} }
    /**
     * The tick ends the game once elapsed reaches durationSec seconds. The remaining time is
     * rounded up; 48,800 ms left shows as 49s. It reschedules itself about 60 times a second until
     * finished is set.
     */
    private final Runnable frame=new Runnable(){@Override public void run(){ if(finished||gameView==null)return; long elapsed=SystemClock.elapsedRealtime()-startedAt; if(elapsed>=durationSec*1000L){ finishGame(); return; } gameView.elapsed=elapsed; gameView.updateLocal(); scoreView.setText(tr("Посылки: ","Посилка: ")+gameView.packages+"   ⚠ "+gameView.obstacles); timeView.setText(((int)Math.ceil((durationSec*1000L-elapsed)/1000.0))+"s"); gameView.invalidate(); main.postDelayed(this,16);} };
    /**
     * finished is set first, so later calls, ticks and lane taps are ignored and laneEvents stays
     * fixed while it is sent. elapsed is captured on the main thread before the request starts.
     * game_dirty is stored only when the finish call succeeds.
     */
    private void finishGame(){ if(finished)return; finished=true; main.removeCallbacks(frame); long elapsed=Math.max(0,SystemClock.elapsedRealtime()-startedAt); loading(tr("Проверяем доставку...","Расониданро месанҷем...")); new Thread(()->{ try{ JSONObject body=new JSONObject(); body.put("session_token",token); body.put("lane_events",laneEvents); body.put("elapsed_ms",elapsed); JSONObject r=api.post("/api/customer/game/delivery/finish",body); prefs.edit().putBoolean("game_dirty",true).apply(); main.post(()->result(r)); }catch(Exception e){ main.post(()->error(e)); } },"delivery-finish").start(); }
    /**
     * Shows the server's score, package and obstacle counts, rating gain and XP, not the local
     * counters. Any missing field shows as 0.
     */
    private void result(JSONObject r){ content.removeAllViews(); ScrollView s=new ScrollView(this); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(18),dp(22),dp(18),dp(24)); s.addView(root); content.addView(s,new FrameLayout.LayoutParams(-1,-1)); LinearLayout card=card(); card.setGravity(Gravity.CENTER_HORIZONTAL); card.addView(text("🚚",56,TEXT,false)); TextView ttl=text(tr("Доставка завершена!","Расонидан анҷом ёфт!"),23,TEXT,true); ttl.setGravity(Gravity.CENTER); card.addView(ttl); TextView score=text(String.valueOf(r.optInt("score",0)),42,BLUE,true); score.setGravity(Gravity.CENTER); score.setPadding(0,dp(8),0,0); card.addView(score); JSONObject details=r.optJSONObject("details"); TextView info=text(tr("Посылки: ","Посилка: ")+(details==null?0:details.optInt("packages",0))+"   •   "+tr("Препятствия: ","Монеа: ")+(details==null?0:details.optInt("obstacles",0))+"   •   +"+r.optInt("rating_gain",0)+" Rating   •   +"+r.optInt("xp_earned",0)+" XP",13,MUTED,true); info.setGravity(Gravity.CENTER); info.setPadding(0,dp(8),0,dp(14)); card.addView(info); Button b=btn(tr("ГОТОВО","ТАЙЁР")); b.setOnClickListener(v->finish()); card.addView(b,new LinearLayout.LayoutParams(-1,dp(50))); root.addView(card); }
    /**
     * The message falls back to the exception's toString when it has none. Retry goes through
     * startGame again, so a new session replaces all state.
     */
    private void error(Exception e){ content.removeAllViews(); LinearLayout l=card(); l.addView(text(tr("Не удалось открыть Delivery","Кушодани Delivery нашуд"),18,Color.rgb(170,55,55),true)); TextView m=text(e.getMessage()==null?e.toString():e.getMessage(),13,MUTED,false); m.setPadding(0,dp(6),0,dp(10)); l.addView(m); Button b=btn(tr("ПОВТОРИТЬ","АЗ НАВ")); b.setOnClickListener(v->startGame()); l.addView(b,new LinearLayout.LayoutParams(-1,dp(48))); content.addView(l,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER)); }
}
