package com.lorbetix.customer;

import android.app.Activity;

public class GameActivity extends Activity {
}
