package com.zalnodor.balance.core;

import android.support.v7.app.AppCompatActivity;

/**
 * Root of the app's activities: an AppCompat activity, so that the themed subclasses get the
 * support action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
