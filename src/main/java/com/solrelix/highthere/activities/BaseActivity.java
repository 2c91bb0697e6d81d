/*
 * Plain Activity base that starts a Flurry analytics session on each resume and ends it on each
 * pause.
 */
package com.solrelix.highthere.activities;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

public class BaseActivity extends Activity {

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
