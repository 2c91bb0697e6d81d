/*
 * Collects an email address and a zip code from a user outside a supported area and sends them to
 * the cannabisLegal endpoint with the platform "android". A Flurry event is logged when the screen
 * opens. The submit click runs checkFields first, and the request is sent only when both fields
 * pass.
 */
package com.solrelix.highthere.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.Util;

import retrofit.client.Response;

public class NotifyMeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notify_me_layout);
        findViewById(R.id.bt_notifiy_me_submit).setOnClickListener(this);
        FlurryAgent.logEvent("Not in Supported Location: Request Notify");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_notifiy_me_submit:
                EditText et_email = (EditText) findViewById(R.id.et_notify_email);
                EditText et_zipcode = (EditText) findViewById(R.id.et_notify_zip);
                // Fields are validated before any network call; a field that fails gets focus and
                // a toast.
                if(checkFields(et_email,et_zipcode))
                {
                    ApiClient.getClient().cannabisLegal(et_email.getText().toString(), et_zipcode.getText().toString(), "android", new BaseCallback() {
                        @Override
                        public void success(JsonElement json, Response response) {
                            Toast.makeText(NotifyMeActivity.this, R.string.success, Toast.LENGTH_LONG).show();
                            NotifyMeActivity.this.finish();
                        }
                    });
                    // finish() runs as soon as the request is queued, so the screen closes without
                    // waiting for the reply.
                    finish();
                }
                break;
        }
    }

    /**
     * Returns false at the first field that fails, email before zip code, so each click shows at
     * most one error toast.
     */
    private boolean checkFields(EditText email, EditText zipcode) {
        String emailStr = email.getText().toString();
        if (!Util.isValidEmail(emailStr)) {
            email.requestFocus();
            Toast.makeText(this, getString(R.string.validate_error, getString(R.string.email)), Toast.LENGTH_SHORT).show();
            return false;
        }


        String zipcodeStr = zipcode.getText().toString();
        // Only the length is checked: "1234" is rejected and any five characters pass.
        if (TextUtils.isEmpty(zipcodeStr) || zipcodeStr.length() != 5) {
            zipcode.requestFocus();
            Toast.makeText(this, getString(R.string.validate_error, getString(R.string.zipcode)), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
