package com.solrelix.highthere.activities;

import android.os.Bundle;
import android.view.View;

import com.solrelix.highthere.R;

/**
 * Explains the three energy levels (low, medium, high). Opened from the energy level pages; the
 * close button, like Back, returns to them.
 */
public class EnergyLevelMoreInfoActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_energy_level_more_info);
        findViewById(R.id.bt_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_close:
                finish();
                break;
        }
    }
}
