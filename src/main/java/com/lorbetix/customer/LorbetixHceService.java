package com.lorbetix.customer;

import android.content.SharedPreferences;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The customer's phone as a card: the employee's reader selects the app's AID and gets back the
 * tap token NfcPaymentActivity stored in preferences (nfc_hce_token, while now is before
 * nfc_hce_expiry in ms), as UTF-8 bytes followed by 90 00. Anything else gets an error status word.
 */
public class LorbetixHceService extends HostApduService {
    /** Must match the aid-filter in res/xml/apduservice.xml. */
    static final byte[] AID = {(byte) 0xF0, 0x4C, 0x4F, 0x52, 0x42, 0x45, 0x54, 0x49, 0x58};
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82}, NO_TOKEN = {0x69, (byte) 0x85};

    /** SELECT by AID: CLA 00, INS A4, P1 04 (by name), P2 00, Lc, the AID, Le 00. */
    public static byte[] selectApdu() {
        byte[] c = new byte[6 + AID.length];
        c[1] = (byte) 0xA4; c[2] = 0x04; c[4] = (byte) AID.length;
        System.arraycopy(AID, 0, c, 5, AID.length);
        return c;
    }

    /** The SELECT of our AID, with or without Le. */
    private static boolean isSelect(byte[] apdu) {
        int n = 5 + AID.length;
        return apdu != null && apdu.length >= n && apdu.length <= n + 1 && Arrays.equals(Arrays.copyOf(apdu, n), Arrays.copyOf(selectApdu(), n));
    }

    @Override public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        if (!isSelect(apdu)) return NOT_FOUND;
        SharedPreferences p = getSharedPreferences("lorbetix_customer", MODE_PRIVATE);
        String token = p.getString("nfc_hce_token", "");
        if (token.isEmpty() || System.currentTimeMillis() >= p.getLong("nfc_hce_expiry", 0)) return NO_TOKEN;
        byte[] t = token.getBytes(StandardCharsets.UTF_8), r = Arrays.copyOf(t, t.length + 2);
        r[t.length] = (byte) 0x90;
        return r;
    }

    @Override public void onDeactivated(int reason) {}
}
