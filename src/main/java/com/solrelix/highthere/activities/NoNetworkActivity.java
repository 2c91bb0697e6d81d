package com.solrelix.highthere.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.solrelix.highthere.R;
import com.solrelix.highthere.utils.Util;

/**
 * Shown over a screen that found no network on resume. Try again closes it with RESULT_OK once the
 * device is online; until then it stays and says so. Back closes it as well, and the screen below
 * checks the network again when it resumes.
 */
public class NoNetworkActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_network);
        findViewById(R.id.bt_retry).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_retry:
                if (Util.isNetworkConnected()) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
