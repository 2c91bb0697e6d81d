/*
 * AppCompatActivity base that starts a Flurry session on each resume and ends it on each pause,
 * like BaseActivity.
 */
package com.solrelix.highthere.activities;

import android.support.v7.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;

public class BaseFragmentActivity extends AppCompatActivity {

	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		FlurryAgent.onEndSession(this);
	}
}
