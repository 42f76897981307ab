package com.lorbetix.customer;

import android.app.Activity;

public class FindProductActivity extends Activity {
}
