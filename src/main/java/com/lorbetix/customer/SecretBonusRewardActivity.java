/*
 * Runs a full-screen reward reveal built entirely in code. A ball rises and a logo fades in, then
 * a card slides up and counts down 3, 2, 1 with a vibration tick at each digit. It then reveals
 * the amount with sound, a vibration pattern and particles, and finally shows a button that closes
 * the screen. buildScene creates every view in its hidden start state, and startSequence chains
 * the rest through animation end actions and delayed posts on the main handler. The ball, logo,
 * note and button are found again by tag rather than kept in fields.
 */
package com.lorbetix.customer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Random;

public class SecretBonusRewardActivity extends Activity {
    /**
     * Main-looper handler used only for the pauses between countdown digits, which lets onDestroy
     * drop a pending step with removeCallbacksAndMessages.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final int BLUE = Color.rgb(23, 101, 232);

    private FrameLayout root;
    private TextView countdown;
    private TextView reward;
    private TextView title;
    private LinearLayout phone;
    /**
     * Defaults to 0 when the intent has no reward_amount extra, which shows as +0.00.
     */
    private double amount;
    /**
     * Current celebration player, or null once released; shared by playCelebrationFeedback, its
     * completion listener and onDestroy.
     */
    private MediaPlayer cheerPlayer;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        amount = getIntent().getDoubleExtra("reward_amount", 0);
        String t = getIntent().getStringExtra("title");

        root = new FrameLayout(this);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setBackgroundColor(Color.rgb(246,248,252));
        setContentView(root);
        buildScene(t == null ? "Секретный подарок" : t);
        // Posted so the sequence starts after root is attached and laid out rather than inside
        // onCreate.
        root.post(this::startSequence);
    }

    /**
     * Views are added to root in z-order: ball, logo, then card, so the card draws above both.
     * Each view that appears later starts transparent or offset.
     */
    private void buildScene(String sceneTitle) {
        TextView ball = new TextView(this);
        ball.setTag("ball");
        ball.setText("VS");
        ball.setTextColor(Color.WHITE);
        ball.setTextSize(16);
        ball.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        ball.setGravity(Gravity.CENTER);
        ball.setBackground(circle(BLUE));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(dp(44), dp(44));
        bp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; bp.bottomMargin = dp(30);
        root.addView(ball, bp);

        ImageView logo = new ImageView(this);
        logo.setTag("logo"); logo.setImageResource(R.drawable.lorbetix_logo); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE); logo.setAlpha(0f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(190), dp(72));
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; lp.topMargin = dp(54);
        root.addView(logo, lp);

        phone = new LinearLayout(this);
        phone.setOrientation(LinearLayout.VERTICAL);
        phone.setGravity(Gravity.CENTER_HORIZONTAL);
        phone.setPadding(dp(22), dp(18), dp(22), dp(18));
        GradientDrawable pg = new GradientDrawable(); pg.setColor(Color.WHITE); pg.setCornerRadius(dp(32)); pg.setStroke(dp(2), Color.rgb(226,234,247));
        phone.setBackground(pg); phone.setElevation(dp(10));
        // Card width is 84% of the screen width, truncated by the int cast: a 1080 px screen gives
        // 907 px (907.2).
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams((int)(getResources().getDisplayMetrics().widthPixels * 0.84f), ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.gravity = Gravity.CENTER; root.addView(phone, pp);
        // Starts a full screen height below its centered spot, off screen, and is slid in by
        // startSequence.
        phone.setTranslationY(getResources().getDisplayMetrics().heightPixels); phone.setAlpha(0f);

        title = new TextView(this); title.setText(sceneTitle); title.setTextSize(18); title.setTextColor(Color.rgb(25,40,68)); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); title.setGravity(Gravity.CENTER);
        // -1 is MATCH_PARENT, so every row fills the card's width at a fixed height.
        phone.addView(title, new LinearLayout.LayoutParams(-1, dp(42)));

        countdown = new TextView(this); countdown.setText("3"); countdown.setTextSize(70); countdown.setTextColor(BLUE); countdown.setTypeface(Typeface.DEFAULT, Typeface.BOLD); countdown.setGravity(Gravity.CENTER);
        phone.addView(countdown, new LinearLayout.LayoutParams(-1, dp(128)));

        // Locale.US keeps the decimal separator a dot, with two decimals: 12.5 shows as +12.50.
        reward = new TextView(this); reward.setAlpha(0); reward.setText(String.format(Locale.US, "+%.2f сомони", amount)); reward.setTextSize(31); reward.setTextColor(BLUE); reward.setTypeface(Typeface.DEFAULT, Typeface.BOLD); reward.setGravity(Gravity.CENTER);
        phone.addView(reward, new LinearLayout.LayoutParams(-1, dp(58)));

        TextView info = new TextView(this); info.setTag("note"); info.setAlpha(0); info.setText("Бонус начислен на бонусный счёт"); info.setTextSize(14); info.setTextColor(Color.rgb(90,105,128)); info.setGravity(Gravity.CENTER);
        phone.addView(info, new LinearLayout.LayoutParams(-1, dp(42)));

        // Starts invisible and 12dp low; celebrate fades it in and moves it back to 0 after a 950
        // ms delay.
        Button ok = new Button(this); ok.setTag("done"); ok.setAlpha(0); ok.setTranslationY(dp(12)); ok.setText("ОТЛИЧНО"); ok.setTextColor(Color.WHITE); ok.setTextSize(15); ok.setTypeface(Typeface.DEFAULT, Typeface.BOLD); ok.setAllCaps(false);
        GradientDrawable og = new GradientDrawable(); og.setColor(BLUE); og.setCornerRadius(dp(18)); ok.setBackground(og);
        ok.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-1, dp(50)); op.topMargin = dp(10); op.bottomMargin = dp(8);
        phone.addView(ok, op);
    }

    private void startSequence() {
        View ball = root.findViewWithTag("ball");
        View logo = root.findViewWithTag("logo");
        // Negative translation lifts the ball by 62% of the screen height, e.g. -1488 px on a 2400
        // px screen.
        float distance = -(getResources().getDisplayMetrics().heightPixels * 0.62f);
        ball.animate().translationY(distance).scaleX(1.55f).scaleY(1.55f).setDuration(520).setInterpolator(new DecelerateInterpolator()).withEndAction(() -> {
            ball.animate().alpha(0).setDuration(160).start();
            logo.animate().alpha(1).scaleX(1.05f).scaleY(1.05f).setDuration(240).withEndAction(() -> logo.animate().scaleX(1).scaleY(1).setDuration(120).start()).start();
            // The card settles 38dp above center, and the countdown starts only from this end
            // action.
            phone.animate().translationY(-dp(38)).alpha(1).setDuration(560).setInterpolator(new DecelerateInterpolator()).withEndAction(this::count3).start();
        }).start();
    }

    /**
     * Nested callbacks start each digit after the previous one's 220 ms fade-in plus 430 ms pause,
     * about 650 ms per digit, with celebrate after the third.
     */
    private void count3() { showCount("3", () -> showCount("2", () -> showCount("1", this::celebrate))); }
    private void showCount(String n, Runnable done) {
        countdown.setText(n); countdown.setAlpha(0); countdown.setScaleX(.45f); countdown.setScaleY(.45f); vibrateTick();
        // The pause goes through main rather than setStartDelay, so a pending step is one handler
        // message that onDestroy can remove.
        countdown.animate().alpha(1).scaleX(1).scaleY(1).setDuration(220).withEndAction(() -> main.postDelayed(done, 430)).start();
    }

    private void celebrate() {
        // Fades the last digit out while the reward line below grows in.
        countdown.animate().alpha(0).scaleX(1.35f).scaleY(1.35f).setDuration(160).start();

        // Music, haptics, and motion are started from the same frame.
        playCelebrationFeedback();
        pulseHalo();
        burstGifts(); rainCoins(); sideCelebration();

        reward.setScaleX(.52f); reward.setScaleY(.52f); reward.setTranslationY(dp(8));
        // Overshoots to 1.07, then settles back to 1 over 150 ms. onBackPressed checks this fade,
        // so back is ignored until reward's alpha passes .5.
        reward.animate().alpha(1).scaleX(1.07f).scaleY(1.07f).translationY(0).setDuration(360).setInterpolator(new OvershootInterpolator(.9f)).withEndAction(() -> reward.animate().scaleX(1).scaleY(1).setDuration(150).start()).start();
        View note = phone.findViewWithTag("note"); View done = phone.findViewWithTag("done");
        // The explanatory note follows 300 ms after the reward starts.
        note.animate().alpha(1).setStartDelay(300).setDuration(260).start();
        done.animate().alpha(1).translationY(0).setStartDelay(950).setDuration(280).setInterpolator(new DecelerateInterpolator()).start();
    }

    private void pulseHalo() {
        View halo = new View(this);
        GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(Color.argb(50,23,101,232)); halo.setBackground(d);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(dp(80), dp(80)); p.gravity = Gravity.CENTER;
        root.addView(halo, p);
        halo.setScaleX(.5f); halo.setScaleY(.5f); halo.setAlpha(.85f);
        // The halo removes itself when the pulse ends, so repeated calls don't accumulate views.
        halo.animate().scaleX(4.2f).scaleY(4.2f).alpha(0).setDuration(900).setInterpolator(new DecelerateInterpolator()).withEndAction(() -> root.removeView(halo)).start();
    }

    private void burstGifts() {
        String[] icons = {"🎁","🎉","✨","⭐","💙","🎊","🎈","🎁","✨","🪙"};
        // Fixed seed makes every burst identical: the same sizes, angles, distances and delays on
        // each run.
        Random rnd = new Random(173);
        // Origin is root's center raised by 20dp; each particle's 50dp box is centered there by
        // subtracting 25dp.
        int cx = root.getWidth()/2, cy = root.getHeight()/2 - dp(20);
        for (int i = 0; i < 30; i++) {
            TextView p = particle(icons[i % icons.length], 22 + rnd.nextInt(14));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(50), dp(50)); lp.leftMargin = cx - dp(25); lp.topMargin = cy - dp(25); root.addView(p, lp);
            p.setScaleX(.35f); p.setScaleY(.35f);
            // 30 particles spaced 12 degrees apart, each with up to .26 radian of jitter; e.g. i =
            // 15 starts at pi and heads left.
            double angle = (Math.PI * 2 * i / 30.0) + (rnd.nextDouble() * .26);
            // Travel distance is 120 to 309 dp, split into x and y by the angle.
            float dist = dp(120 + rnd.nextInt(190)), tx = (float)Math.cos(angle)*dist, ty = (float)Math.sin(angle)*dist;
            long delay = rnd.nextInt(150);
            p.animate().translationX(tx).translationY(ty).rotation(-150 + rnd.nextInt(300)).scaleX(1).scaleY(1).alpha(0).setStartDelay(delay).setDuration(900 + rnd.nextInt(420)).setInterpolator(new DecelerateInterpolator()).withEndAction(() -> root.removeView(p)).start();
        }
    }

    private void rainCoins() {
        // Width is at least 320dp. Math.max(1, ...) keeps the nextInt bound positive, since
        // Random.nextInt throws for a bound of 0 or less.
        Random rnd = new Random(3173); int screenW = Math.max(root.getWidth(), dp(320));
        for (int i = 0; i < 18; i++) {
            // Every third coin (i = 0, 3, ..., 15) is a star, 6 of the 18.
            TextView c = particle(i % 3 == 0 ? "⭐" : "🪙", 20 + rnd.nextInt(8)); FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(44), dp(44)); lp.leftMargin = rnd.nextInt(Math.max(1, screenW - dp(44))); lp.topMargin = -dp(50 + rnd.nextInt(90)); root.addView(c, lp);
            c.setAlpha(.95f); c.setRotation(-60 + rnd.nextInt(120));
            // Each coin starts 50 to 139 dp above the top edge and falls root's height plus 120dp,
            // past the bottom.
            long delay = 140 + rnd.nextInt(600); float fallY = root.getHeight() + dp(120);
            c.animate().translationY(fallY).translationX(dp(-30 + rnd.nextInt(61))).rotationBy(360 + rnd.nextInt(360)).alpha(.05f).setStartDelay(delay).setDuration(1300 + rnd.nextInt(650)).withEndAction(() -> root.removeView(c)).start();
        }
    }

    private void sideCelebration() {
        String[] icons = {"🎁","🎈","🎊","🎁","🎈","✨"}; Random rnd = new Random(9173); int screenH = Math.max(root.getHeight(), dp(600));
        for (int i = 0; i < 6; i++) {
            TextView p = particle(icons[i], 30 + rnd.nextInt(10)); FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(60), dp(60));
            // Even indices start 52dp past the left edge and move right by a positive tx; odd ones
            // start 8dp inside the right edge and move left. Each is placed 110dp down plus a
            // random offset.
            boolean fromRight = i % 2 == 0; lp.leftMargin = fromRight ? -dp(52) : Math.max(dp(1), root.getWidth()-dp(8)); lp.topMargin = dp(110) + rnd.nextInt(Math.max(1, screenH-dp(300))); root.addView(p, lp); p.setAlpha(.92f);
            float tx = fromRight ? dp(95 + rnd.nextInt(55)) : -dp(95 + rnd.nextInt(55)); float ty = dp(-60 + rnd.nextInt(121));
            p.animate().translationX(tx).translationY(ty).rotation(fromRight ? 25 : -25).scaleX(1.12f).scaleY(1.12f).alpha(0).setStartDelay(180 + rnd.nextInt(220)).setDuration(1050 + rnd.nextInt(280)).setInterpolator(new DecelerateInterpolator()).withEndAction(() -> root.removeView(p)).start();
        }
    }

    /**
     * Emoji particle with no layout of its own; callers add it to root and remove it in its
     * animation's end action.
     */
    private TextView particle(String icon, int size) { TextView p = new TextView(this); p.setText(icon); p.setTextSize(size); p.setGravity(Gravity.CENTER); return p; }

    /**
     * Any earlier player is released first, so cheerPlayer holds at most one. MediaPlayer.create
     * returns null if the resource can't be prepared, and then only the vibration runs.
     */
    private void playCelebrationFeedback() {
        try {
            if (cheerPlayer != null) {
                cheerPlayer.release();
                cheerPlayer = null;
            }
            cheerPlayer = MediaPlayer.create(this, R.raw.celebration_cheer);
            if (cheerPlayer != null) {
                cheerPlayer.setOnCompletionListener(mp -> {
                    try { mp.release(); } catch (Exception ignored) {}
                    // Clears the field only if it still points to this player, so a newer player
                    // is kept.
                    if (cheerPlayer == mp) cheerPlayer = null;
                });
                cheerPlayer.start();
            }
        } catch (Exception ignored) {}
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null) {
                // Alternating off/on timings in ms: 70, 90 and 140 ms pulses after 55 and 60 ms
                // gaps. The amplitudes pair 0 with each gap and 145, 185, 225 with the pulses; -1
                // means no repeat.
                long[] pattern = {0, 70, 55, 90, 60, 140};
                // Amplitude control needs VibrationEffect from API 26; older devices get the same
                // timings at default strength.
                if (Build.VERSION.SDK_INT >= 26) {
                    v.vibrate(VibrationEffect.createWaveform(pattern, new int[]{0,145,0,185,0,225}, -1));
                } else {
                    v.vibrate(pattern, -1);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * One 28 ms tick, at amplitude 110 of 255 on API 26 and above. Exceptions, such as a
     * SecurityException without the vibrate permission, are swallowed so the countdown continues.
     */
    private void vibrateTick() { try { Vibrator v=(Vibrator) getSystemService(VIBRATOR_SERVICE); if(v!=null) { if(Build.VERSION.SDK_INT>=26) v.vibrate(VibrationEffect.createOneShot(28, 110)); else v.vibrate(28);} } catch(Exception ignored){} }
    private GradientDrawable circle(int c){GradientDrawable d=new GradientDrawable();d.setShape(GradientDrawable.OVAL);d.setColor(c);return d;}
    /**
     * Converts dp to pixels with rounding: at density 2.75, dp(44) is 121.
     */
    private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    /**
     * Back is ignored until the reward's fade-in has passed halfway.
     */
    @Override public void onBackPressed(){ if(reward!=null && reward.getAlpha()>.5f) super.onBackPressed(); }
    @Override protected void onDestroy() {
        // The countdown's next step and the end actions leading to it must not start sound or
        // vibration after the screen is gone; a cancelled animation skips its end action.
        main.removeCallbacksAndMessages(null);
        // Cancels the ball, card and countdown animations; the null check covers a ball that
        // findViewWithTag doesn't find.
        if (root != null) for (View v : new View[]{root.findViewWithTag("ball"), phone, countdown}) if (v != null) v.animate().cancel();
        if (cheerPlayer != null) {
            try { cheerPlayer.release(); } catch (Exception ignored) {}
            cheerPlayer = null;
        }
        super.onDestroy();
    }
}
