package com.lorbetix.customer;

import android.app.Activity;

public class FriendsActivity extends Activity {
}
