package com.lorbetix.customer;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

public class LorbetixHceService extends HostApduService {
    public static byte[] selectApdu() { return new byte[0]; }
    @Override public byte[] processCommandApdu(byte[] apdu, Bundle extras) { return new byte[]{0x6A, (byte) 0x82}; }
    @Override public void onDeactivated(int reason) {}
}
