package com.renrania.activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the app's screens: a Sherlock fragment activity, so each screen has the action bar,
 * getSupportMenuInflater and support fragments.
 */
public class BaseActivity extends SherlockFragmentActivity {
}
