package com.lorbetix.customer;

import android.app.Activity;

public class PianoGameActivity extends Activity {
}
