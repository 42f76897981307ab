/*
 * Tests the NFC payment screen in both roles against a local TestApi server, with Robolectric's
 * NFC feature and adapter switched on before each test. As a customer, the screen loads a profile,
 * asks for a tap token for the chosen account, and the HCE service hands that token to a reader's
 * SELECT. The pending route reveals the sale only once the token was read, and confirm or the
 * sale's status ends it. As an employee, reader mode sends a discovered tag through the
 * PhoneIsoDep shadow to the HCE service, and the token it reads is posted to the employee tap
 * route.
 */
package com.lorbetix.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcPaymentActivityTest {
    /**
     * Route keys use TestApi's "METHOD /path" form. PROFILE takes the employee flag through
     * String.format and lists a funded, enabled wallet and an empty, disabled bonus account, which
     * payFromWallet expects to see. The "tap-1" in TAP is what the pending route compares the
     * reader's read against.
     */
    static final String P = "GET /api/customer/nfc/profile", TOKEN = "POST /api/customer/nfc/client/token", PEND = "GET /api/customer/nfc/client/pending",
        PROFILE = "{\"employee\":%s,\"account_selection_version\":1,\"accounts\":[{\"code\":\"wallet\",\"balance\":150,\"enabled\":true},{\"code\":\"bonus\",\"balance\":0,\"enabled\":false}]}",
        TAP = "{\"token\":\"tap-1\",\"source_account\":\"wallet\",\"ttl_sec\":60}";

    /** The customer's phone as the employee's reader sees it: IsoDep answers what the HCE service answers. */
    @Implements(IsoDep.class) public static class PhoneIsoDep extends ShadowIsoDep {
        /**
         * Each transceive goes to a newly created HCE service, so the reader gets whatever token
         * is stored at that moment; the null argument stands for the extras Bundle.
         */
        @Implementation protected byte[] transceive(byte[] c) { return card().processCommandApdu(c, null); }
    }

    /**
     * Enabled in nfcOn; tests switch NFC off and on through its shadow.
     */
    NfcAdapter nfc;

    @Before public void nfcOn() {
        // The feature and hardware flags are set before the adapter is fetched, so
        // getDefaultAdapter finds NFC hardware.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        nfc = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        shadowOf(nfc).setEnabled(true);
    }

    /**
     * A new service per call still sees the same token, because the token lives in shared
     * preferences, as the tests that seed nfc_hce_token show.
     */
    static LorbetixHceService card() { return Robolectric.buildService(LorbetixHceService.class).create().get(); }
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("lorbetix_customer", 0); }
    /**
     * Two uppercase hex digits per byte, so the bytes 0x90 0x00 give "9000".
     */
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02X", x)); return s.toString(); }
    /**
     * An error reply is exactly a two-byte status word other than 9000; a token reply is longer
     * and fails the length check.
     */
    static void assertError(byte[] r) { assertTrue(hex(r), r.length == 2 && !"9000".equals(hex(r))); }

    /** Waits for the shown dialog and returns its view tree. */
    static View dialog() throws Exception {
        // The dialog may open only after a background reply arrives, so the main looper runs until
        // it shows.
        TestApi.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Opens the account chooser, checks that the zero-balance bonus row cannot be chosen, and
     * continues with the wallet, whose balance of 150 appears as "150.00".
     */
    static void payFromWallet(View root) throws Exception {
        TestApi.click(root, "ОПЛАТИТЬ NFC");
        View d = dialog();
        assertFalse(TestApi.find(d, "Бонусный счёт\n0.00 сомони · недоступен").isEnabled());
        TestApi.find(d, "Основной счёт\n150.00 сомони").performClick();
        TestApi.click(d, "ДАЛЕЕ");
    }

    @Test public void customerPaysByTap() throws Exception { payByTap(false); }
    /** A confirm the server took may lose its reply; the sale's status still tells how it ended. */
    @Test public void confirmWithItsReplyLostWaitsForTheSale() throws Exception { payByTap(true); }

    /**
     * The pending route returns the sale only after the reader has read "tap-1". When
     * confirmReplyLost is set, the confirm route returns null, so TestApi drops the connection and
     * the screen must learn the outcome from the status route, which reports consumed.
     */
    private void payByTap(boolean confirmReplyLost) throws Exception {
        AtomicReference<String> read = new AtomicReference<>("");
        try (TestApi api = new TestApi().json(P, String.format(PROFILE, false)).json(TOKEN, TAP)
                .on(PEND, (q, b) -> TestApi.ok("tap-1".equals(read.get()) ? "{\"pending\":{\"status\":\"awaiting_client\",\"token\":\"s1\",\"source_account\":\"wallet\",\"amount\":12.5,\"cashier_username\":\"kassa\"}}" : "{\"pending\":null}"))
                .on("POST /api/customer/nfc/client/confirm", (q, b) -> confirmReplyLost ? null : TestApi.ok("{\"ok\":true}"))
                .json("GET /api/customer/nfc/client/status", "{\"session\":{\"status\":\"consumed\",\"amount\":12.5}}")) {
            View root = Robolectric.buildActivity(NfcPaymentActivity.class).setup().get().getWindow().getDecorView();
            payFromWallet(root);
            TestApi.waitFor(() -> TestApi.texts(root).contains("Поднесите телефон к телефону сотрудника"));
            // The token request names the account picked in the chooser.
            assertEquals("wallet", api.lastBody.get(TOKEN).getString("source_account"));
            // The profile says employee is false, so the accepting button is absent.
            assertEquals(null, TestApi.find(root, "ПРИНИМАТЬ NFC ОПЛАТУ"));
            // The employee's reader selects the app and reads the token from the phone's answer.
            byte[] r = card().processCommandApdu(LorbetixHceService.selectApdu(), null);
            // The last two bytes are the status word; everything before them is the token in
            // UTF-8.
            assertEquals("9000", hex(Arrays.copyOfRange(r, r.length - 2, r.length)));
            // Storing the read unlocks the pending route, which now returns the sale.
            read.set(new String(r, 0, r.length - 2, "UTF-8"));
            String t = TestApi.texts(dialog());
            // The amount 12.5 appears with two decimals, and the cashier comes from the pending
            // sale.
            assertTrue(t, t.contains("Сумма: 12.50 сомони") && t.contains("Кассир: kassa"));
            // The token is served once: a second SELECT right after the read is refused.
            assertError(card().processCommandApdu(LorbetixHceService.selectApdu(), null));
            TestApi.click(dialog(), "ОПЛАТИТЬ");
            TestApi.waitFor(() -> TestApi.texts(root).contains("✓ Оплата выполнена"));
            assertTrue(TestApi.texts(root).contains("Основной счёт\n12.50 сомони"));
            // Confirm carries the sale's session token s1, not the tap token.
            assertEquals("s1", api.lastBody.get("POST /api/customer/nfc/client/confirm").getString("session_token"));
        }
    }

    @Test public void nfcOffOpensSettingsAndCancelStopsTheTap() throws Exception {
        try (TestApi api = new TestApi().json(P, String.format(PROFILE, false)).json(TOKEN, TAP).json(PEND, "{\"pending\":null}")
                .json("POST /api/customer/nfc/client/cancel", "{\"ok\":true}")) {
            // NFC is off before the screen starts, so the first attempt finds it disabled.
            shadowOf(nfc).setEnabled(false);
            ActivityController<NfcPaymentActivity> c = Robolectric.buildActivity(NfcPaymentActivity.class).setup();
            Activity a = c.get();
            View root = a.getWindow().getDecorView();
            payFromWallet(root);
            // Instead of requesting a token, the screen opens the system NFC settings.
            assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
            // Returning with NFC still off ends the attempt with a message, and no token was
            // requested.
            c.pause().resume();
            assertTrue(TestApi.texts(root).contains("NFC не включён. Оплата не запущена."));
            assertFalse(api.requests.contains(TOKEN));
            shadowOf(nfc).setEnabled(true);
            payFromWallet(root);
            TestApi.waitFor(() -> TestApi.texts(root).contains("Поднесите телефон к телефону сотрудника"));
            TestApi.click(root, "ОТМЕНИТЬ ПЛАТЁЖ");
            // Cancel is sent from a background thread, so the test waits until the server has
            // recorded it.
            TestApi.waitFor(() -> api.lastBody.containsKey("POST /api/customer/nfc/client/cancel"));
            assertEquals("tap-1", api.lastBody.get("POST /api/customer/nfc/client/cancel").getString("tap_token"));
            assertTrue(TestApi.texts(root).contains("Оплата отменена"));
            // After a cancel, the HCE service no longer answers with a token.
            assertError(card().processCommandApdu(LorbetixHceService.selectApdu(), null));
        }
    }

    @Test @Config(shadows = PhoneIsoDep.class) public void employeeReadsCustomerPhone() throws Exception {
        // A real phone has an ANDROID_ID; Robolectric's has none until set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        // Holds the tap token that the employee tap route received; the pending sale turns from
        // waiting_tap to authorized once it is set.
        AtomicReference<String> read = new AtomicReference<>("");
        String sale = "{\"session\":{\"token\":\"s1\",\"status\":\"%s\",\"amount\":12.5,\"source_account\":\"wallet\"}}";
        try (TestApi api = new TestApi().json(P, String.format(PROFILE, true)).json("POST /api/customer/nfc/employee/device-register", "{}")
                .on("GET /api/customer/nfc/employee/pending", (q, b) -> TestApi.ok(String.format(sale, read.get().isEmpty() ? "waiting_tap" : "authorized")))
                .on("POST /api/customer/nfc/employee/tap", (q, b) -> { read.set(b.getString("tap_token")); return TestApi.ok("{}"); })) {
            View root = Robolectric.buildActivity(NfcPaymentActivity.class).setup().get().getWindow().getDecorView();
            // The accepting button appears only after the profile, with employee true, has loaded.
            TestApi.waitFor(() -> TestApi.find(root, "ПРИНИМАТЬ NFC ОПЛАТУ") != null);
            TestApi.click(root, "ПРИНИМАТЬ NFC ОПЛАТУ");
            TestApi.waitFor(() -> shadowOf(nfc).isInReaderMode());
            // The amount due comes from the pending sale's 12.5.
            assertTrue(TestApi.texts(root).contains("К оплате: 12.50 сомони"));
            // The customer's phone holds a live token; the reader gets it from the HCE service.
            prefs().edit().putString("nfc_hce_token", "tap-9").putLong("nfc_hce_expiry", System.currentTimeMillis() + 60000).apply();
            // Discovering the mock tag makes the screen talk IsoDep, which PhoneIsoDep answers
            // from the HCE service holding tap-9.
            shadowOf(nfc).dispatchTagDiscovered(Tag.createMockTag(new byte[]{1}, new int[]{3}, new Bundle[]{new Bundle()}, 0));
            // The tap route already has the token when dispatch returns.
            assertEquals("tap-9", read.get());
            // Both device registration and the tap send the ANDROID_ID set above.
            assertEquals("dev-1", api.lastBody.get("POST /api/customer/nfc/employee/device-register").getString("device_id"));
            assertEquals("dev-1", api.lastBody.get("POST /api/customer/nfc/employee/tap").getString("device_id"));
            assertEquals("s1", api.lastBody.get("POST /api/customer/nfc/employee/tap").getString("session_token"));
            TestApi.waitFor(() -> TestApi.texts(root).contains("✓ Клиент подтвердил"));
        }
    }

    @Test public void hceAnswersOnlyItsSelectWithALiveToken() throws Exception {
        byte[] sel = LorbetixHceService.selectApdu();
        // Reads the AID declared in the apduservice XML; if there are several aid-filter entries,
        // the last one wins.
        XmlResourceParser x = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.apduservice);
        String aid = "";
        while (x.next() != XmlResourceParser.END_DOCUMENT) if ("aid-filter".equals(x.getName()) && x.getAttributeCount() > 0) aid = x.getAttributeValue(0);
        // The Lc byte at index 4 gives the AID length, and the bytes from index 5 must equal the
        // declared AID, so selectApdu and the XML agree.
        assertEquals(aid, hex(Arrays.copyOfRange(sel, 5, 5 + sel[4])));
        // The ISO 7816 SELECT-by-name header.
        assertEquals("00A40400", hex(Arrays.copyOf(sel, 4)));
        LorbetixHceService card = card();
        // With no token stored, even the correct SELECT is refused.
        assertError(card.processCommandApdu(sel, null));
        prefs().edit().putString("nfc_hce_token", "tap-1").putLong("nfc_hce_expiry", System.currentTimeMillis() + 60000).apply();
        // The reply is the token's bytes followed by 9000.
        assertEquals(hex("tap-1".getBytes()) + "9000", hex(card.processCommandApdu(sel, null)));
        byte[] other = sel.clone();
        // Changing a single byte of the command makes the SELECT no longer match, and it is
        // refused.
        other[9]++;
        assertError(card.processCommandApdu(other, null));
        // A command with another instruction byte is refused.
        assertError(card.processCommandApdu(new byte[]{0, (byte) 0xB0, 0, 0, 0}, null));
        // An expiry 1 ms in the past makes the stored token count as dead.
        prefs().edit().putLong("nfc_hce_expiry", System.currentTimeMillis() - 1).apply();
        assertError(card.processCommandApdu(sel, null));
    }
}
