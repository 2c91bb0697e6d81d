package com.solrelix.highthere.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelix.highthere.R;

/**
 * Explains that HighThere needs the location. Without the "enable" extra the permission is what
 * is missing, and the settings button opens this app's details page; with "enable" true the
 * location services are off, and it opens the location settings. OK closes the screen with
 * RESULT_OK so the caller checks again (request code 1234 or 1223).
 */
public class NoLocationActivity extends BaseActivity implements View.OnClickListener {

    private boolean mEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_location);

        mEnable = getIntent().getBooleanExtra("enable", false);
        TextView message = (TextView) findViewById(R.id.tv_no_location_message);
        if (mEnable) {
            message.setText(R.string.no_location_services);
        } else {
            message.setText(R.string.no_location_permission);
        }

        findViewById(R.id.bt_open_settings).setOnClickListener(this);
        findViewById(R.id.bt_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_open_settings:
                openSettings();
                break;
            case R.id.bt_ok:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    private void openSettings() {
        Intent intent;
        if (mEnable) {
            intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
        }
    }
}
