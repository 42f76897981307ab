/*
 * Shows a one-to-one chat with a single friend, whose id, name and avatar come from the launching
 * intent, and keeps it current by polling a chat API. onCreate builds the header, then initialLoad
 * builds the message list and composer and fetches the whole history. While the activity is
 * resumed, a main-thread runnable asks only for messages after lastId. Network calls run on their
 * own threads and post results back through the main-looper handler, where append adds one bubble
 * per message id. The friend's avatar bitmap is fetched once per URL and shared by all avatar
 * views, with that state guarded by the activity's monitor.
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
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendChatActivity extends Activity {
    private static final int BLUE = Color.rgb(20, 92, 204), TEXT = Color.rgb(24, 38, 60), MUTED = Color.rgb(101, 118, 143), BG = Color.rgb(241, 247, 253), LINE = Color.rgb(210, 225, 240);
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api; private SharedPreferences prefs; private FrameLayout content; private LinearLayout messages; private EditText input; private ScrollView scroll; private HorizontalScrollView emojiPalette;
    /**
     * lastId is the highest message id seen so far and is the after_id of each poll. shownIds
     * holds the ids already turned into bubbles. The friendAvatar* fields form a small cache: the
     * URL, its decoded bitmap, whether a download is running, and the views waiting for it.
     */
    private int friendId = 0, lastId = 0; private String friendName = ""; private String friendAvatar = ""; private boolean polling = false, loading = false; private Bitmap friendAvatarBitmap = null; private boolean friendAvatarLoading = false; private final java.util.ArrayList<ImageView> friendAvatarTargets = new java.util.ArrayList<>(); private final java.util.HashSet<Integer> shownIds = new java.util.HashSet<>();
    /**
     * The poller reschedules itself every 1.8 s for as long as polling is true. A tick that finds
     * a load still running is simply skipped by loadMessages, and the next tick tries again.
     */
    private final Runnable poller = new Runnable() { @Override public void run() { if (!polling) return; loadMessages(lastId, false); main.postDelayed(this, 1_800L); } };

    /**
     * A missing name becomes "—" and a missing avatar becomes an empty string, so later code never
     * sees null. build must run before initialLoad, because initialLoad fills the content frame
     * that build creates.
     */
    @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); prefs = getSharedPreferences("lorbetix_customer", MODE_PRIVATE); api = new ApiClient(getString(R.string.public_base_url)); api.setToken(prefs.getString("token", "")); friendId = getIntent().getIntExtra("friend_id", 0); friendName = getIntent().getStringExtra("friend_name"); if (friendName == null) friendName = "—"; friendAvatar = getIntent().getStringExtra("friend_avatar"); if (friendAvatar == null) friendAvatar = ""; build(); initialLoad(); }
    /**
     * The first poll comes 1.2 s after resuming. onPause removes the callback, so a pause and
     * resume does not leave two poll chains running.
     */
    @Override protected void onResume() { super.onResume(); polling = true; main.postDelayed(poller, 1_200L); }
    @Override protected void onPause() { polling = false; main.removeCallbacks(poller); super.onPause(); }
    /**
     * tr returns the Tajik text only when the stored language is "tj", and Russian otherwise. dp
     * rounds to the nearest pixel: at density 2.75, dp(10) is 27.5 + 0.5, which truncates to 28.
     */
    private boolean isTj() { return "tj".equals(prefs.getString("language", "ru")); } private String tr(String ru, String tj) { return isTj() ? tj : ru; } private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
    private TextView text(String s, float sp, int color, boolean bold) { TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if(bold)t.setTypeface(Typeface.DEFAULT_BOLD); return t; }
    private GradientDrawable round(int color,int radius){GradientDrawable g=new GradientDrawable();g.setColor(color);g.setCornerRadius(dp(radius));return g;}
    /**
     * The stroke is always 1dp wide; the third argument sets only its colour.
     */
    private GradientDrawable stroke(int color,int radius,int line){GradientDrawable g=round(color,radius);g.setStroke(dp(1),line);return g;}

    private void build(){LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(BG);LinearLayout header=new LinearLayout(this);header.setOrientation(LinearLayout.HORIZONTAL);header.setGravity(Gravity.CENTER_VERTICAL);header.setPadding(dp(10),dp(7),dp(12),dp(7));header.setBackgroundColor(Color.WHITE);
        // The status-bar inset is added to the base top padding, so the header content sits below
        // the system bar.
        header.setOnApplyWindowInsetsListener((v,insets)->{int top=insets==null?0:insets.getSystemWindowInsetTop();v.setPadding(dp(10),dp(7)+Math.max(0,top),dp(12),dp(7));return insets;});
        TextView back=text("‹",36,BLUE,true);back.setGravity(Gravity.CENTER);back.setOnClickListener(v->finish());header.addView(back,new LinearLayout.LayoutParams(dp(46),dp(48)));
        // The names column has width 0 and weight 1, so it takes the space left after the back
        // arrow and avatar. The content frame uses weight 1 in the same way to fill the height
        // under the header and divider.
        FrameLayout avatar=friendAvatarView(42);LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(dp(42),dp(42));ap.setMargins(0,0,dp(10),0);header.addView(avatar,ap);LinearLayout names=new LinearLayout(this);names.setOrientation(LinearLayout.VERTICAL);names.addView(text(friendName,18,TEXT,true));names.addView(text("LORBETIX Chat",11,MUTED,false));header.addView(names,new LinearLayout.LayoutParams(0,-2,1));root.addView(header);View line=new View(this);line.setBackgroundColor(LINE);root.addView(line,new LinearLayout.LayoutParams(-1,dp(1)));content=new FrameLayout(this);root.addView(content,new LinearLayout.LayoutParams(-1,0,1));setContentView(root);root.requestApplyInsets();}

    /**
     * Rebuilds the whole chat area inside content, which is why it first removes any earlier
     * views. The emoji palette starts hidden and sits above the input row.
     */
    private void initialLoad(){content.removeAllViews();LinearLayout chat=new LinearLayout(this);chat.setOrientation(LinearLayout.VERTICAL);scroll=new ScrollView(this);scroll.setFillViewport(true);messages=new LinearLayout(this);messages.setOrientation(LinearLayout.VERTICAL);messages.setPadding(dp(12),dp(12),dp(12),dp(12));scroll.addView(messages);chat.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));LinearLayout composer=new LinearLayout(this);composer.setOrientation(LinearLayout.VERTICAL);composer.setBackgroundColor(Color.WHITE);composer.setPadding(dp(8),dp(6),dp(8),dp(7));emojiPalette=buildEmojiPalette();emojiPalette.setVisibility(View.GONE);composer.addView(emojiPalette,new LinearLayout.LayoutParams(-1,dp(48)));LinearLayout composerRow=new LinearLayout(this);composerRow.setOrientation(LinearLayout.HORIZONTAL);composerRow.setGravity(Gravity.CENTER_VERTICAL);
        // The button toggles the palette between visible and gone; a gone palette takes no height.
        Button emojiBtn=new Button(this);emojiBtn.setText("😊");emojiBtn.setTextSize(20);emojiBtn.setAllCaps(false);emojiBtn.setBackground(stroke(Color.rgb(246,249,253),16,LINE));emojiBtn.setOnClickListener(v->emojiPalette.setVisibility(emojiPalette.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE));
        composerRow.addView(emojiBtn,new LinearLayout.LayoutParams(dp(52),dp(54)));
        // The length filter stops typing past 500 characters. Pressing the keyboard's send action
        // calls send() and consumes the event.
        input=new EditText(this);input.setHint(tr("Сообщение...","Паём..."));input.setTextSize(16);input.setTextColor(TEXT);input.setHintTextColor(Color.rgb(120,136,158));input.setMaxLines(4);input.setMinHeight(dp(54));input.setGravity(Gravity.CENTER_VERTICAL);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});input.setImeOptions(EditorInfo.IME_ACTION_SEND);input.setSingleLine(false);input.setBackground(stroke(Color.WHITE,16,LINE));input.setPadding(dp(13),dp(8),dp(13),dp(8));input.setOnEditorActionListener((v,a,e)->{if(a==EditorInfo.IME_ACTION_SEND){send();return true;}return false;});LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(0,-2,1);ip.setMargins(dp(7),0,dp(7),0);composerRow.addView(input,ip);Button send=new Button(this);send.setText("➤");send.setTextSize(22);send.setTextColor(Color.WHITE);send.setBackground(round(BLUE,16));send.setOnClickListener(v->send());composerRow.addView(send,new LinearLayout.LayoutParams(dp(58),dp(54)));composer.addView(composerRow,new LinearLayout.LayoutParams(-1,-2));
        // The bottom system inset, such as a navigation bar, is added to the composer's bottom
        // padding so the input row stays above it.
        composer.setOnApplyWindowInsetsListener((v,insets)->{int bottom=insets==null?0:insets.getSystemWindowInsetBottom();v.setPadding(dp(8),dp(6),dp(8),dp(7)+Math.max(0,bottom));return insets;});
        // afterId 0 requests the full history, and true makes append clear the list first.
        chat.addView(composer,new LinearLayout.LayoutParams(-1,-2));content.addView(chat,new FrameLayout.LayoutParams(-1,-1));composer.requestApplyInsets();loadMessages(0,true);}

    /**
     * insertEmoji inserts at the cursor. When getSelectionStart is negative (no cursor), it
     * appends at the end instead. Focus is requested again afterwards, because tapping a palette
     * item can take focus from the input.
     */
    private HorizontalScrollView buildEmojiPalette(){HorizontalScrollView hs=new HorizontalScrollView(this);hs.setHorizontalScrollBarEnabled(false);hs.setFillViewport(false);hs.setBackgroundColor(Color.WHITE);LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(2),0,dp(2),0);hs.addView(row);String[] emojis={"😀","😂","😍","❤️","👍","👏","🔥","😎","🤝","🎉","😢","😡","🙏","💙","🤩","🥳"};for(String e:emojis){TextView t=text(e,24,TEXT,false);t.setGravity(Gravity.CENTER);t.setBackground(round(Color.rgb(247,250,254),12));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(46),dp(42));lp.setMargins(dp(3),0,dp(3),0);row.addView(t,lp);t.setOnClickListener(v->insertEmoji(e));}return hs;}private void insertEmoji(String emoji){if(input==null)return;int s=input.getSelectionStart();int pos=s<0?input.length():s;input.getText().insert(pos,emoji);input.requestFocus();}
    /**
     * The loading flag is read and written only on the main thread, so it keeps at most one
     * request in flight. The friend data is applied before append, so new bubbles use any new
     * avatar URL. scrollBottom also tells append whether to clear the list, and only an initial
     * load shows a failure toast; failed polls stay silent.
     */
    private void loadMessages(int afterId,boolean scrollBottom){if(loading)return;loading=true;new Thread(()->{try{JSONObject r=api.get("/api/customer/chat/messages?friend_id="+friendId+"&after_id="+afterId);main.post(()->{loading=false;updateFriendFromPayload(r.optJSONObject("friend"));append(r.optJSONArray("items"),scrollBottom);lastId=Math.max(lastId,r.optInt("last_id",lastId));});}catch(Exception e){main.post(()->{loading=false;if(scrollBottom)Toast.makeText(this,errorText(e),Toast.LENGTH_LONG).show();});}},"vs-chat-load").start();}
    /**
     * Only the initial load clears the list. lastId follows the highest item id so the next poll
     * asks only for newer messages. A message already shown, e.g. one that both the send reply and
     * a poll bring, is not added again. Only when rows were added does the list scroll to the
     * bottom, 80 ms later so the new rows are laid out first.
     */
    private void append(JSONArray items,boolean clear){if(clear){messages.removeAllViews();shownIds.clear();}if(items==null)return;boolean added=false;for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item==null)continue;lastId=Math.max(lastId,item.optInt("id",0));if(!shownIds.add(item.optInt("id",0)))continue;messages.addView(bubble(item));added=true;}if(added)main.postDelayed(()->scroll.fullScroll(ScrollView.FOCUS_DOWN),80);}    
    /**
     * Own messages align right with a 52dp left inset; the friend's align left-bottom with an
     * avatar and a 42dp right inset. The bubble's width is set to 70% of the screen width: 756 px
     * on a 1080 px screen. The time shows characters 11–15 of created_at, so "YYYY-MM-DD HH:MM:SS"
     * gives "HH:MM"; shorter strings are shown unchanged. Only own messages can get the read mark.
     */
    private View bubble(JSONObject item){boolean mine=item.optBoolean("mine",false);LinearLayout line=new LinearLayout(this);line.setOrientation(LinearLayout.HORIZONTAL);line.setGravity(mine?Gravity.RIGHT:Gravity.LEFT|Gravity.BOTTOM);line.setPadding(mine?dp(52):0,dp(4),mine?0:dp(42),dp(4));
        if(!mine){FrameLayout av=friendAvatarView(38);LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(dp(38),dp(38));ap.setMargins(0,0,dp(8),0);line.addView(av,ap);}        LinearLayout bubble=new LinearLayout(this);bubble.setOrientation(LinearLayout.VERTICAL);bubble.setPadding(dp(13),dp(10),dp(13),dp(7));bubble.setBackground(mine?round(Color.rgb(24,105,220),17):stroke(Color.WHITE,17,Color.rgb(201,219,238)));bubble.setElevation(dp(1));int max=(int)(getResources().getDisplayMetrics().widthPixels*0.70f);TextView msg=text(item.optString("message",""),16,mine?Color.WHITE:Color.rgb(23,34,51),false);msg.setTextIsSelectable(true);msg.setLineSpacing(0,1.08f);bubble.addView(msg);String c=item.optString("created_at","");String time=c.length()>=16?c.substring(11,16):c;if(mine&&item.optBoolean("read",false))time+="  ✓✓";TextView mt=text(time,10,mine?Color.rgb(218,234,255):Color.rgb(112,128,149),false);mt.setGravity(Gravity.RIGHT);mt.setPadding(0,dp(3),0,0);bubble.addView(mt);line.addView(bubble,new LinearLayout.LayoutParams(max,-2));return line;}

    /**
     * Whitespace-only text is ignored. The input is cleared and the palette hidden before the
     * request. If the request fails, the text is put back with the cursor at its end, so nothing
     * typed is lost. The returned item goes through append without clearing, so a later poll that
     * brings the same id does not add it twice.
     */
    private void send(){String msg=input.getText().toString().trim();if(msg.isEmpty())return;if(msg.length()>500){Toast.makeText(this,tr("Максимум 500 символов","Максимум 500 аломат"),Toast.LENGTH_SHORT).show();return;}input.setText("");emojiPalette.setVisibility(View.GONE);JSONObject body=new JSONObject();try{body.put("friend_id",friendId);body.put("message",msg);}catch(Exception ignored){}new Thread(()->{try{JSONObject r=api.post("/api/customer/chat/send",body);JSONObject item=r.optJSONObject("item");main.post(()->{if(item!=null){JSONArray arr=new JSONArray();arr.put(item);append(arr,false);}});}catch(Exception e){main.post(()->{input.setText(msg);input.setSelection(input.length());Toast.makeText(this,errorText(e),Toast.LENGTH_LONG).show();});}},"vs-chat-send").start();}
    /**
     * Takes the first letter of at most the first two words, upper-cased; "ali karim" gives "AK".
     * A blank or null name gives "VS".
     */
    private String initials(String name){String n=name==null?"":name.trim();if(n.isEmpty())return"VS";String[] p=n.split("\\s+");String r="";for(int i=0;i<p.length&&i<2;i++)if(!p[i].isEmpty())r+=p[i].substring(0,1).toUpperCase();return r.isEmpty()?"VS":r;}
    /**
     * The initials circle sits under a round-clipped photo view. While the photo has no bitmap,
     * its transparent background lets the initials show. Avatars 38dp or smaller use 12sp
     * initials, larger ones 14sp.
     */
    private FrameLayout friendAvatarView(int dpSize){FrameLayout avatar=new FrameLayout(this);TextView fallback=text(initials(friendName),dpSize<=38?12:14,Color.WHITE,true);fallback.setGravity(Gravity.CENTER);fallback.setBackground(round(BLUE,dpSize/2));avatar.addView(fallback,new FrameLayout.LayoutParams(dp(dpSize),dp(dpSize),Gravity.CENTER));ImageView photo=new ImageView(this);photo.setScaleType(ImageView.ScaleType.CENTER_CROP);photo.setBackground(round(Color.TRANSPARENT,dpSize/2));photo.setClipToOutline(true);avatar.addView(photo,new FrameLayout.LayoutParams(dp(dpSize),dp(dpSize),Gravity.CENTER));if(friendAvatar.isEmpty()) photo.setVisibility(View.GONE);else bindFriendAvatar(photo);return avatar;}
    /**
     * A blank name in the payload keeps the current name. When the avatar URL changes, the cached
     * bitmap, waiting views and loading flag are reset under the lock, so the next avatar view
     * downloads the new URL. A download of the old URL that finishes later is dropped by the check
     * in bindFriendAvatar.
     */
    private void updateFriendFromPayload(JSONObject friend){if(friend==null)return;String name=friend.optString("name",friendName);if(name!=null&&!name.trim().isEmpty())friendName=name;String url=friend.optString("avatar_url",friendAvatar);if(url==null)url="";if(!url.equals(friendAvatar)){synchronized(FriendChatActivity.this){friendAvatar=url;friendAvatarBitmap=null;friendAvatarTargets.clear();friendAvatarLoading=false;}}}
    /**
     * A cached bitmap is applied at once. Otherwise the view is added to the waiting list, and
     * only the caller that finds no download running starts one. Relative URLs are joined to the
     * API base URL, adding a "/" if it is missing. On the main thread the result is ignored if the
     * URL has since changed; otherwise the waiting views are taken under the lock and filled. A
     * failed download clears the loading flag, so the next bind retries.
     */
    private void bindFriendAvatar(ImageView target){String url=friendAvatar;if(url==null||url.isEmpty()){target.setVisibility(View.GONE);return;}synchronized(FriendChatActivity.this){if(friendAvatarBitmap!=null){target.setVisibility(View.VISIBLE);target.setImageBitmap(friendAvatarBitmap);return;}target.setVisibility(View.VISIBLE);friendAvatarTargets.add(target);if(friendAvatarLoading)return;friendAvatarLoading=true;}String full=url.startsWith("http")?url:api.getBaseUrl()+(url.startsWith("/")?url:("/"+url));new Thread(()->{Bitmap bitmap=null;java.net.HttpURLConnection conn=null;try{java.net.URL u=new java.net.URL(full);conn=(java.net.HttpURLConnection)u.openConnection();conn.setConnectTimeout(7000);conn.setReadTimeout(10000);bitmap=BitmapFactory.decodeStream(conn.getInputStream());}catch(Exception ignored){}finally{if(conn!=null)conn.disconnect();}final Bitmap result=bitmap;main.post(()->{java.util.ArrayList<ImageView> copy;synchronized(FriendChatActivity.this){if(!url.equals(friendAvatar))return;if(result!=null)friendAvatarBitmap=result;friendAvatarLoading=false;copy=new java.util.ArrayList<>(friendAvatarTargets);friendAvatarTargets.clear();}if(result==null)return;for(ImageView iv:copy){iv.setVisibility(View.VISIBLE);iv.setImageBitmap(result);}});},"chat-avatar").start();}
    /**
     * For API errors the body is read as JSON: two known "error" codes become localized text;
     * otherwise the "message" field or the error code is shown. A body that is not JSON is shown
     * as is. Other exceptions fall back to toString when they have no message.
     */
    private String errorText(Exception e){if(e instanceof ApiClient.ApiException){String body=((ApiClient.ApiException)e).body;try{JSONObject j=new JSONObject(body);String err=j.optString("error",body);if("not_friends".equals(err))return tr("Вы больше не друзья","Шумо дигар дӯст нестед");if("message_too_fast".equals(err))return tr("Слишком быстро. Подождите секунду.","Хеле зуд. Як сония интизор шавед.");return j.optString("message",err);}catch(Exception ignored){}return body;}return e.getMessage()==null?e.toString():e.getMessage();}
}
