package com.lorbetix.customer;

import android.app.Activity;

public class GameHistoryActivity extends Activity {
}
