/*
 * Runs both sides of a phone-to-phone NFC payment against a server API. As a customer, the user
 * picks a wallet or bonus account and gets a short-lived tap token, which is stored in shared
 * preferences under nfc_hce_ keys. The app then polls until a cashier's tap creates a pending
 * sale, asks the user to confirm the amount, and polls for the sale's final status. As an
 * employee, the phone registers itself and polls for a pending sale; while one is waiting for a
 * tap, it turns on reader mode, reads the customer's token over IsoDep and posts it to the server.
 * Requests run on one background thread and report back through a main-thread handler, and each
 * flow captures the generation counter so that results from a superseded flow are dropped.
 */
package com.lorbetix.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own reader-mode callback, so onTagDiscovered runs on a thread the platform chooses,
 * not on the main thread.
 */
public class NfcPaymentActivity extends Activity implements NfcAdapter.ReaderCallback {
    /**
     * With a single thread, requests run one at a time in submission order, so a remote cancel
     * queued by reset runs after any request queued before it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Lets only one tag exchange run at a time; the finally block in onTagDiscovered always sets
     * it back to false.
     */
    private final AtomicBoolean reading = new AtomicBoolean(false);
    private ApiClient api;
    private NfcAdapter nfc;
    private SharedPreferences prefs;
    private String deviceId = "";
    /**
     * tapToken is the customer token currently offered and selectedSource is the chosen account
     * code. pendingSource holds the choice while the user is in the NFC settings screen, and
     * onResume picks it up.
     */
    private String tapToken = "", selectedSource = "", pendingSource = "";
    /**
     * These fields are volatile because onTagDiscovered reads them off the main thread, while the
     * main thread writes them.
     */
    private volatile String employeeSession = "";
    private volatile boolean employeeMode = false, destroyed = false, foreground = false;
    /**
     * reset and onDestroy increment this counter. Callbacks compare the value they captured
     * through current(), so an old poll or reply does nothing once a new flow starts.
     */
    private volatile int generation = 0;
    /**
     * tapDeadline is a wall-clock time in milliseconds after which pollCustomer gives up.
     * confirmationSent changes the text shown on cancel. dialog holds the single open dialog,
     * which reset dismisses.
     */
    private long tapDeadline; private boolean confirmationSent = false; private AlertDialog dialog;
    private TextView state, details; private Button clientBtn, employeeBtn, cancelBtn;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b); prefs = getSharedPreferences("lorbetix_customer", MODE_PRIVATE);
        // If no token is stored, the client gets an empty string.
        api = new ApiClient(getString(R.string.public_base_url)); api.setToken(prefs.getString("token", ""));
        nfc = NfcAdapter.getDefaultAdapter(this);
        // The ANDROID_ID identifies this phone in the employee register, pending and tap calls.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // clearHce runs first so a tap token stored by a previous instance does not carry into
        // this one.
        clearHce(); buildUi(); loadProfile();
    }
    /**
     * Returns the Tajik text only when the stored language is "tj"; any other value, or a missing
     * one (which defaults to "ru"), gives the Russian text.
     */
    private String tr(String ru, String tj) { return "tj".equals(prefs.getString("language", "ru")) ? tj : ru; }
    /**
     * Any code other than "bonus" gets the main-account label, so "wallet" and unknown codes read
     * the same.
     */
    private String accountName(String code) { return "bonus".equals(code) ? tr("Бонусный счёт", "Счёти бонусӣ") : tr("Основной счёт", "Счёти асосӣ"); }
    /**
     * Converts dp to pixels; for example, at density 2.0, dp(58) returns 116.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private TextView text(String v, int sp) { TextView t = new TextView(this); t.setText(v); t.setTextSize(sp); t.setTextColor(Color.rgb(25,42,68)); t.setPadding(0, dp(8), 0, dp(8)); return t; }
    /**
     * Width -1 is MATCH_PARENT, so each button fills the row at a fixed height of 58 dp.
     */
    private Button button(LinearLayout l, String t) { Button b = new Button(this); b.setText(t); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(58)); lp.setMargins(0, dp(8), 0, 0); l.addView(b, lp); return b; }
    private void buildUi() {
        ScrollView sv = new ScrollView(this); LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(20),dp(28),dp(20),dp(28)); sv.addView(l);
        TextView title = text("LORBETIX NFC", 28); title.setTypeface(null, android.graphics.Typeface.BOLD); l.addView(title);
        l.addView(text(tr("Выберите счёт и оплатите касанием телефона", "Счётро интихоб карда, бо наздик кардани телефон пардохт кунед"), 15));
        state = text(tr("Выберите действие", "Амалро интихоб кунед"), 18); state.setTypeface(null, android.graphics.Typeface.BOLD); l.addView(state);
        details = text("", 15); l.addView(details);
        clientBtn = button(l, tr("ОПЛАТИТЬ NFC", "ПАРДОХТ БО NFC")); clientBtn.setOnClickListener(v -> selectAccount());
        // The button stays hidden until a profile reply reports employee=true.
        employeeBtn = button(l, tr("ПРИНИМАТЬ NFC ОПЛАТУ", "ҚАБУЛИ ПАРДОХТИ NFC")); employeeBtn.setOnClickListener(v -> startEmployee()); employeeBtn.setVisibility(View.GONE);
        cancelBtn = button(l, tr("ОТМЕНИТЬ ПЛАТЁЖ", "БЕКОР КАРДАНИ ПАРДОХТ")); cancelBtn.setOnClickListener(v -> cancelCustomer()); cancelBtn.setVisibility(View.GONE);
        // Close cancels any live tap token on the server before finishing.
        button(l, tr("ЗАКРЫТЬ", "ПӮШИДАН")).setOnClickListener(v -> { reset(true); finish(); }); setContentView(sv);
        // With no adapter the pay button stays disabled, and reset keeps it that way because it
        // enables the button only when nfc is non-null.
        if (nfc == null) { state.setText(tr("На этом телефоне нет NFC", "Ин телефон NFC надорад")); clientBtn.setEnabled(false); }
    }
    /**
     * Returns true only while the activity is alive, not finishing, and g still matches
     * generation; every posted result checks this before touching the UI.
     */
    private boolean current(int g){return !destroyed && !isFinishing() && generation==g;}
    private void clearHce() { prefs.edit().remove("nfc_hce_token").remove("nfc_hce_expiry").remove("nfc_hce_source").apply(); }
    /**
     * Runs on the calling thread, so callers use io. An empty token is skipped and any failure is
     * swallowed.
     */
    private void cancelRemote(String t){if(!t.isEmpty())try{api.post("/api/customer/nfc/client/cancel",new JSONObject().put("tap_token",t));}catch(Exception ignored){}}
    // Bumps the generation so callbacks from earlier flows are ignored.
    private int reset(boolean cancelRemote) {
        // The token is copied before the field is cleared so the remote cancel below can still use
        // it.
        String t=tapToken; generation++; employeeMode=false; employeeSession=""; pendingSource=""; selectedSource=""; tapToken=""; confirmationSent=false;
        // removeCallbacksAndMessages(null) drops pending delayed polls. The cancel listener is
        // cleared before dismissing so the old dialog can no longer call cancelCustomer.
        main.removeCallbacksAndMessages(null); disableReader(); clearHce(); if(dialog!=null){dialog.setOnCancelListener(null);dialog.dismiss();dialog=null;}
        // Returns the new generation so the caller can capture it for its own callbacks.
        clientBtn.setEnabled(nfc!=null); employeeBtn.setEnabled(true); cancelBtn.setVisibility(View.GONE); if(cancelRemote&&!t.isEmpty()) io.execute(()->cancelRemote(t)); return generation;
    }
    /**
     * Only toggles the employee button; on failure it stays hidden and nothing is shown.
     */
    private void loadProfile(){int g=generation;io.execute(()->{try{JSONObject r=api.get("/api/customer/nfc/profile");main.post(()->{if(current(g))employeeBtn.setVisibility(r.optBoolean("employee",false)?View.VISIBLE:View.GONE);});}catch(Exception ignored){}});}
    private void selectAccount(){
        // reset(true) cancels any earlier token before the new flow, and both buttons stay
        // disabled until the next reset.
        if(nfc==null)return; int g=reset(true); clientBtn.setEnabled(false); employeeBtn.setEnabled(false); state.setText(tr("Загружаем счета…", "Счётҳоро мегирем…")); details.setText("");
        // The server must report account_selection_version of at least 1 and an accounts array;
        // otherwise the thrown message reaches fail and is shown to the user.
        io.execute(()->{try{JSONObject r=api.get("/api/customer/nfc/profile");JSONArray a=r.optJSONArray("accounts");if(r.optInt("account_selection_version",0)<1||a==null)throw new Exception(tr("Обновите VALIPAY Server для выбора счёта NFC.", "Барои интихоби счёти NFC сервери VALIPAY-ро нав кунед."));main.post(()->{if(current(g)){employeeBtn.setVisibility(r.optBoolean("employee",false)?View.VISIBLE:View.GONE);showAccounts(a,g);}});}catch(Exception e){fail(g,e);}});
    }
    private void showAccounts(JSONArray a,int g){
        state.setText(tr("Выберите счёт оплаты", "Счёти пардохтро интихоб кунед")); LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(20),dp(8),dp(20),0); RadioGroup group=new RadioGroup(this); group.setOrientation(LinearLayout.VERTICAL); l.addView(group);
        // Lists only "wallet" and "bonus" entries and skips null items and other codes. Disabled
        // accounts are shown but cannot be picked. Locale.US keeps a dot in the balance, so 12.5
        // shows as "12.50 сомони".
        for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o==null)continue;String code=o.optString("code","");if(!"wallet".equals(code)&&!"bonus".equals(code))continue;RadioButton rb=new RadioButton(this);rb.setId(View.generateViewId());rb.setTag(code);boolean enabled=o.optBoolean("enabled",false);rb.setText(accountName(code)+"\n"+String.format(Locale.US,"%.2f сомони",o.optDouble("balance",0))+(enabled?"":tr(" · недоступен"," · дастнорас")));rb.setTextSize(17);rb.setPadding(dp(4),dp(14),dp(4),dp(14));rb.setEnabled(enabled);group.addView(rb,new RadioGroup.LayoutParams(-1,-2));}
        TextView hint=text(tr("Сумму покупки вы подтвердите после касания.", "Маблағи харидро баъд аз наздик кардани телефон тасдиқ мекунед."),14);l.addView(hint);
        // The positive listener is null here and is replaced after show(), so pressing it does not
        // auto-dismiss; getButton returns a button only after show(). OK stays disabled until a
        // radio button is checked.
        dialog=new AlertDialog.Builder(this).setTitle(tr("Счёт оплаты NFC","Счёти пардохти NFC")).setView(l).setNegativeButton(tr("ОТМЕНА","БЕКОР"),(d,w)->cancelCustomer()).setPositiveButton(tr("ДАЛЕЕ","ИДОМА"),null).create();dialog.setOnCancelListener(d->cancelCustomer());dialog.show();Button ok=dialog.getButton(AlertDialog.BUTTON_POSITIVE);ok.setEnabled(false);group.setOnCheckedChangeListener((gp,id)->ok.setEnabled(id!=-1));
        // If NFC is off, the code is parked in pendingSource and the settings screen opens;
        // onResume resumes or cancels the flow when the user returns.
        ok.setOnClickListener(v->{if(!current(g))return;RadioButton r=group.findViewById(group.getCheckedRadioButtonId());if(r==null)return;String code=String.valueOf(r.getTag());dialog.dismiss();dialog=null;selectedSource=code;if(!nfc.isEnabled()){pendingSource=code;state.setText(tr("Включите NFC в настройках телефона","NFC-ро дар танзимоти телефон фаъол кунед"));details.setText(accountName(code));cancelBtn.setVisibility(View.VISIBLE);startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));return;}activateCustomer(code,g);});
    }
    /**
     * The server must return a non-empty token for the same source_account, otherwise that token
     * is cancelled and the flow fails; a token that arrives for a stale generation is also
     * cancelled. The deadline is now + max(1, ttl_sec) seconds: ttl 30 gives 30000 ms, a missing
     * ttl gives 60 s, and 0 or less gives 1 s.
     */
    private void activateCustomer(String source,int g){if(!current(g)||nfc==null||!nfc.isEnabled())return;pendingSource="";state.setText(tr("Подготавливаем оплату…", "Пардохтро омода мекунем…"));details.setText(accountName(source));cancelBtn.setVisibility(View.VISIBLE);io.execute(()->{try{JSONObject r=api.post("/api/customer/nfc/client/token",new JSONObject().put("source_account",source));String tok=r.optString("token","");if(tok.isEmpty()||!source.equals(r.optString("source_account",""))){cancelRemote(tok);throw new Exception(tr("Сервер не подтвердил выбранный счёт.","Сервер счёти интихобшударо тасдиқ накард."));}if(!current(g)){cancelRemote(tok);return;}main.post(()->{if(!current(g)){return;}tapToken=tok;selectedSource=source;tapDeadline=System.currentTimeMillis()+Math.max(1,r.optInt("ttl_sec",60))*1000L;prefs.edit().putString("nfc_hce_token",tok).putString("nfc_hce_source",source).putLong("nfc_hce_expiry",tapDeadline).apply();state.setText(tr("Поднесите телефон к телефону сотрудника","Телефонро ба телефони корманд наздик кунед"));details.setText(tr("Счёт оплаты: ","Счёти пардохт: ")+accountName(source));pollCustomer(g);});}catch(Exception e){fail(g,e);}});}
    /**
     * Polls every 900 ms. On awaiting_client, the stored token is removed before the confirmation
     * opens. After the deadline, cancelCustomer runs and its text is then replaced with a timeout
     * message. A request error goes to fail, which resets the flow and cancels the token.
     */
    private void pollCustomer(int g){if(!current(g))return;String tok=tapToken;io.execute(()->{try{JSONObject r=api.get("/api/customer/nfc/client/pending?tap_token="+URLEncoder.encode(tok,"UTF-8"));JSONObject pending=r.optJSONObject("pending");main.post(()->{if(!current(g))return;if(pending!=null&&"awaiting_client".equals(pending.optString("status"))){clearHce();showConfirm(pending,g);return;}if(System.currentTimeMillis()>=tapDeadline){cancelCustomer();state.setText(tr("Время ожидания истекло. Выберите счёт заново.","Вақти интизорӣ гузашт. Счётро аз нав интихоб кунед."));return;}main.postDelayed(()->pollCustomer(g),900);});}catch(Exception e){fail(g,e);}});}
    /**
     * A pending sale for a different account than the one chosen fails the flow. The event's token
     * becomes the session_token that confirmCustomer sends.
     */
    private void showConfirm(JSONObject ev,int g){if(!selectedSource.equals(ev.optString("source_account",""))){fail(g,new Exception(tr("Счёт оплаты не совпадает. Начните заново.","Счёти пардохт мувофиқ нест. Аз нав оғоз кунед.")));return;}String token=ev.optString("token","");String msg=tr("Счёт: ","Счёт: ")+accountName(selectedSource)+String.format(Locale.US,"\n%s %.2f сомони\n%s %s",tr("Сумма:","Маблағ:"),ev.optDouble("amount"),tr("Кассир:","Хазиначӣ:"),ev.optString("cashier_username"));state.setText(tr("Подтвердите сумму покупки","Маблағи харидро тасдиқ кунед"));details.setText(msg);dialog=new AlertDialog.Builder(this).setTitle(tr("Подтвердить оплату","Тасдиқи пардохт")).setMessage(msg).setNegativeButton(tr("ОТМЕНА","БЕКОР"),(d,w)->cancelCustomer()).setPositiveButton(tr("ОПЛАТИТЬ","ПАРДОХТ"),(d,w)->confirmCustomer(token,g)).create();dialog.setOnCancelListener(d->cancelCustomer());dialog.show();}
    /**
     * Set before the request, so a later cancel tells the user to check the sale instead of
     * claiming it was cancelled. A reply lost on the network may follow a confirm the server took,
     * so the result is then polled instead of failing; only the server's refusal fails the flow.
     */
    private void confirmCustomer(String token,int g){if(!current(g))return;confirmationSent=true;state.setText(tr("Подтверждаем оплату…", "Пардохтро тасдиқ мекунем…"));String source=selectedSource;io.execute(()->{try{api.post("/api/customer/nfc/client/confirm",new JSONObject().put("session_token",token).put("source_account",source));main.post(()->{if(!current(g))return;clearHce();state.setText(tr("✓ Подтверждено. Ожидаем завершения продажи.","✓ Тасдиқ шуд. Анҷоми фурӯшро интизорем."));pollResult(token,g);});}catch(Exception e){if(e instanceof ApiClient.ApiException)fail(g,e);else main.post(()->pollResult(token,g));}});}
    /**
     * On "consumed", the result text is built before reset(false) because reset clears
     * selectedSource. "expired" and "cancelled" also end without a remote cancel. Any other status
     * is polled again after 1 s, and a request error shows a check-the-sale message and retries
     * after 2.5 s.
     */
    private void pollResult(String token,int g){if(!current(g))return;io.execute(()->{try{JSONObject r=api.get("/api/customer/nfc/client/status?session_token="+URLEncoder.encode(token,"UTF-8"));JSONObject s=r.optJSONObject("session");main.post(()->{if(!current(g))return;String st=s==null?"":s.optString("status");if("consumed".equals(st)){String done=accountName(selectedSource)+String.format(Locale.US,"\n%.2f сомони",s.optDouble("amount"));reset(false);state.setText(tr("✓ Оплата выполнена","✓ Пардохт иҷро шуд"));details.setText(done);}else if("expired".equals(st)||"cancelled".equals(st)){reset(false);state.setText(tr("Оплата не завершена. Деньги не списаны.","Пардохт анҷом наёфт. Маблағ гирифта нашуд."));}else main.postDelayed(()->pollResult(token,g),1000);});}catch(Exception e){main.post(()->{if(current(g)){state.setText(tr("Не удалось проверить результат. Проверьте продажу в VALIPAY.","Натиҷа санҷида нашуд. Фурӯшро дар VALIPAY санҷед."));main.postDelayed(()->pollResult(token,g),2500);}});}});}
    /**
     * confirmationSent is read before reset clears it.
     */
    private void cancelCustomer(){boolean wasConfirmed=confirmationSent;reset(true);state.setText(wasConfirmed?tr("NFC остановлен. Проверьте итог продажи в VALIPAY.","NFC қатъ шуд. Натиҷаи фурӯшро дар VALIPAY санҷед."):tr("Оплата отменена","Пардохт бекор шуд"));details.setText("");}
    /**
     * The error text is built before reset, which also queues a remote cancel of any tap token.
     */
    private void fail(int g,Exception e){main.post(()->{if(!current(g))return;String msg=message(e);reset(true);state.setText(tr("Ошибка: ","Хато: ")+msg);details.setText("");});}
    /**
     * Registers with device_id and a manufacturer-plus-model name, and starts polling only after
     * registration succeeds.
     */
    private void startEmployee(){if(nfc==null||!nfc.isEnabled()){state.setText(tr("Включите NFC","NFC-ро фаъол кунед"));return;}int g=reset(true);employeeMode=true;state.setText(tr("Подключаем телефон сотрудника…", "Телефони кормандро пайваст мекунем…"));io.execute(()->{try{api.post("/api/customer/nfc/employee/device-register",new JSONObject().put("device_id",deviceId).put("device_name",Build.MANUFACTURER+" "+Build.MODEL));main.post(()->{if(current(g))pollEmployee(g);});}catch(Exception e){fail(g,e);}});}
    /**
     * Polls every second. With no session, reader mode is off; on waiting_tap, reader mode is on;
     * any other status turns it off and shows either the authorized or the awaiting-confirmation
     * text. employeeSession tells onTagDiscovered which session to tap into. Errors keep the UI as
     * it is and retry after 1.5 s.
     */
    private void pollEmployee(int g){if(!current(g)||!employeeMode)return;io.execute(()->{try{JSONObject r=api.get("/api/customer/nfc/employee/pending?device_id="+URLEncoder.encode(deviceId,"UTF-8"));JSONObject s=r.optJSONObject("session");main.post(()->{if(!current(g)||!employeeMode)return;if(s==null){employeeSession="";disableReader();details.setText("");state.setText(tr("Ожидаем NFC-продажу из VALIPAY…","Фурӯши NFC-ро аз VALIPAY интизорем…"));}else{employeeSession=s.optString("token","");String st=s.optString("status","");details.setText(String.format(Locale.US,"%s %.2f сомони",tr("К оплате:","Барои пардохт:"),s.optDouble("amount"))+("waiting_tap".equals(st)?"":"\n"+accountName(s.optString("source_account","wallet"))));if("waiting_tap".equals(st)){state.setText(tr("Поднесите телефон клиента","Телефони мизоҷро наздик кунед"));enableReader();}else{disableReader();state.setText("authorized".equals(st)?tr("✓ Клиент подтвердил. Завершите продажу в VALIPAY.","✓ Мизоҷ тасдиқ кард. Фурӯшро дар VALIPAY анҷом диҳед."):tr("Ожидаем подтверждение клиента…","Тасдиқи мизоҷро интизорем…"));}}main.postDelayed(()->pollEmployee(g),1000);});}catch(Exception e){main.post(()->{if(current(g)&&employeeMode)main.postDelayed(()->pollEmployee(g),1500);});}});}
    /**
     * Reader mode starts only in the foreground with NFC on. The flags limit it to NFC-A and skip
     * the NDEF check, and repeated calls from each poll re-enable it.
     */
    private void enableReader(){if(foreground&&nfc!=null&&nfc.isEnabled())nfc.enableReaderMode(this,this,NfcAdapter.FLAG_READER_NFC_A|NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,null);}
    /**
     * Any exception from disabling reader mode is ignored, so reset and onPause can call this at
     * any time.
     */
    private void disableReader(){try{if(nfc!=null)nfc.disableReaderMode(this);}catch(Exception ignored){}}
    // Response must end with status word 90 00; the bytes before it are the customer's tap token.
    @Override public void onTagDiscovered(Tag tag){if(!employeeMode||employeeSession.isEmpty()||!reading.compareAndSet(false,true))return;int g=generation;String session=employeeSession;IsoDep dep=IsoDep.get(tag);try{if(dep==null)return;dep.connect();byte[]resp=dep.transceive(LorbetixHceService.selectApdu());if(resp.length<3||resp[resp.length-2]!=(byte)0x90||resp[resp.length-1]!=0)return;String tapToken=new String(resp,0,resp.length-2,StandardCharsets.UTF_8);if(!current(g)||!employeeMode)return;api.post("/api/customer/nfc/employee/tap",new JSONObject().put("session_token",session).put("tap_token",tapToken).put("device_id",deviceId));main.post(()->{if(current(g)){disableReader();state.setText(tr("Ожидаем подтверждение клиента…","Тасдиқи мизоҷро интизорем…"));}});}catch(Exception e){main.post(()->{if(current(g))state.setText(tr("Ошибка NFC: ","Хатои NFC: ")+message(e));});}finally{try{if(dep!=null)dep.close();}catch(Exception ignored){}reading.set(false);}}
    /**
     * For an ApiException, returns the body's "message", then its "error", then "HTTP code"; a
     * non-JSON body also gives "HTTP code". For example, code 409 with body {"error":"x"} gives
     * "x". Other exceptions use getMessage(), or a no-connection text when that is null.
     */
    private String message(Exception e){if(e instanceof ApiClient.ApiException){ApiClient.ApiException a=(ApiClient.ApiException)e;try{JSONObject o=new JSONObject(a.body);return o.optString("message",o.optString("error","HTTP "+a.code));}catch(Exception ignored){return"HTTP "+a.code;}}return e.getMessage()==null?tr("Нет соединения с VALIPAY","Пайваст бо VALIPAY нест"):e.getMessage();}

    /**
     * Resumes a payment parked before opening NFC settings; if NFC is still off, the flow is
     * cancelled and the user is told that payment did not start.
     */
    @Override protected void onResume(){super.onResume();foreground=true;if(!pendingSource.isEmpty()&&nfc!=null){if(nfc.isEnabled())activateCustomer(pendingSource,generation);else{cancelCustomer();state.setText(tr("NFC не включён. Оплата не запущена.","NFC фаъол нашуд. Пардохт оғоз нашуд."));}}}
    /**
     * Reader mode is tied to the foreground, so leaving the screen turns it off.
     */
    @Override protected void onPause(){foreground=false;disableReader();super.onPause();}
    /**
     * Back navigation cancels the current tap token on the server before leaving.
     */
    @Override public void onBackPressed(){reset(true);super.onBackPressed();}
    /**
     * Setting destroyed and incrementing generation turn every posted or in-flight callback into a
     * no-op. Unlike reset, this queues no remote cancel. shutdown() lets tasks already queued on
     * io finish.
     */
    @Override protected void onDestroy(){destroyed=true;generation++;employeeMode=false;main.removeCallbacksAndMessages(null);disableReader();clearHce();if(dialog!=null){dialog.setOnCancelListener(null);dialog.dismiss();}io.shutdown();super.onDestroy();}
}
