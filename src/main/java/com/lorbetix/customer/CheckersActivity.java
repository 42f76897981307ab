package com.lorbetix.customer;

import android.app.Activity;

public class CheckersActivity extends Activity {
}
