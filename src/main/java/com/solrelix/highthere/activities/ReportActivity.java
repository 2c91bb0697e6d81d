/*
 * Lets the user file a report against a user, a joint or a comment. Categories come from the
 * server into a single-choice list; the user picks one, writes a note, and submit sends both to
 * the endpoint that matches the ids in the launching intent. The row click keeps reportType and
 * the adapter's selection flags in step, and report() reads reportType and the note. A successful
 * report returns RESULT_OK carrying the user id and closes the activity.
 */
package com.solrelix.highthere.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.views.StyleableButton;
import com.solrelix.highthere.views.StyleableEditText;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReportActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_USER_ID = "EXTRA_UID";
    public static final String EXTRA_JOINT_ID = "JOINT_UID";
    public static final String EXTRA_COMMENT_ID = "COMMENT_UID";
    public static final int REPORT_JOINT_CODE = 421;

    TextView instructionTv;
    StyleableEditText noteEditText;
    StyleableButton submitButton;
    ListView mListView;
    ReportAdapter adapter;
    /**
     * Text of the chosen category; it stays null until a row is tapped, and report() refuses to
     * submit while it is empty.
     */
    String reportType;
    /**
     * The ids stay 0 when their extra is absent, and report() treats 0 as not given.
     */
    private long mUserId;
    private long mjointId;
    private long mCommentId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report_layout);
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            // getLong returns 0 when the user id extra is missing.
            mUserId = intent.getExtras().getLong(EXTRA_USER_ID);
            Log.d("REPORT", "User: " + mUserId);
            if (intent.hasExtra(EXTRA_JOINT_ID)) {
                mjointId = intent.getExtras().getLong(EXTRA_JOINT_ID);
                Log.d("REPORT", "Joint: " + mjointId);
            }
            if (intent.hasExtra(EXTRA_COMMENT_ID)) {
                mCommentId = intent.getExtras().getLong(EXTRA_COMMENT_ID);
                Log.d("REPORT", "CommentId: " + mCommentId);
            }
        }

        instructionTv = (TextView) findViewById(R.id.instruction);
        submitButton = (StyleableButton) findViewById(R.id.bt_report_submit);
        submitButton.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.report_listview);

        adapter = new ReportAdapter(this);
        mListView.setAdapter(adapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        noteEditText = (StyleableEditText) findViewById(R.id.note_et);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // Clearing every flag before setting one keeps at most one row highlighted.
                adapter.removeSelection();
                Log.d("Report", adapter.getItem(position).message);
                reportType = adapter.getItem(position).message;
                adapter.setSelected(position, true);
                adapter.notifyDataSetChanged();
            }
        });

        ApiClient.getClient().getReportCategories(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                Log.d("Report", jsonElement.toString());
                try {
                    // getAsJsonArray throws IllegalStateException when the body is not an array;
                    // the list then stays empty.
                    JsonArray jArray = jsonElement.getAsJsonArray();
                    adapter.addItems(jArray);
                } catch (IllegalStateException e) {
                    Log.e("Report", "Error loading report categories list");
                }

            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        });


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_report_submit:
                report();
                break;
        }
    }

    private void report() {
        // Trimming makes a note of only spaces count as empty.
        String note = noteEditText.getText().toString().trim();
        if (TextUtils.isEmpty(reportType) || TextUtils.isEmpty(note)) {
            Toast.makeText(this, getString(R.string.report_not_completed), Toast.LENGTH_SHORT).show();
        } else {
            // The joint id takes priority over the comment id, which takes priority over a plain
            // user report. Example: with both extras positive, only reportJoint is called.
            if (mjointId > 0) {
                ApiClient.getClient().reportJoint(mUserId, note, reportType, mjointId, new BaseCallback() {
                    @Override
                    public void success(JsonElement json, Response response) {
                        Toast.makeText(ReportActivity.this, "Reported for " + reportType, Toast.LENGTH_SHORT).show();
                        // The result is the launching intent with the reported user id set.
                        setResult(RESULT_OK, getIntent().putExtra(EXTRA_USER_ID, mUserId));
                        finish();
                    }
                });
                Log.d("Report", "onJoint");
            } else if (mCommentId > 0) {
                ApiClient.getClient().reportComment(mUserId, note, reportType, mCommentId, new BaseCallback() {
                    @Override
                    public void success(JsonElement json, Response response) {
                        Toast.makeText(ReportActivity.this, "Reported for " + reportType, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK, getIntent().putExtra(EXTRA_USER_ID, mUserId));
                        finish();
                    }
                });
                Log.d("Report", "onComment");
            } else {
                ApiClient.getClient().report(mUserId, note, reportType, new BaseCallback() {
                    @Override
                    public void success(JsonElement json, Response response) {
                        Toast.makeText(ReportActivity.this, "Reported for " + reportType, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK, getIntent().putExtra(EXTRA_USER_ID, mUserId));
                        finish();
                    }
                });
                Log.d("Report", "!onJoint");
            }
        }
    }

    /**
     * One category row: its text and whether it is the current selection.
     */
    private class ReportItem {

        public ReportItem(String meesage) {
            this.message = meesage;
            selected = false;
        }

        String message;
        boolean selected;

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

    }


    /**
     * Holds the categories in server order and draws each one as a simple_list_item_1 row,
     * highlighting the selected row.
     */
    private class ReportAdapter extends BaseAdapter {
        List<ReportItem> items;
        Context mContext;

        public ReportAdapter(Context contx) {
            items = new ArrayList<ReportItem>();
            mContext = contx;
        }

        private void setSelected(int position, boolean isSelected) {
            items.get(position).setSelected(isSelected);
        }

        public void removeSelection() {
            for (ReportItem item : items) {
                item.setSelected(false);
            }
        }

        /**
         * Appends without clearing, so each call adds the whole array again; every element is read
         * as a JSON string.
         */
        public void addItems(JsonArray items) {
            for (int i = 0; i < items.size(); i++) {
                String item = items.get(i).getAsString();
                this.items.add(new ReportItem(item));
            }
            ReportAdapter.this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ReportItem getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Rows have no stable ids; every item reports 0.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Recycled rows are reused; the root of simple_list_item_1 is a TextView, which the
            // cast below relies on.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }
            ReportItem item = getItem(i);
            ((TextView) convertView)
                    .setText(getItem(i).message);

            // Both branches set the background because a recycled view keeps the colour of the row
            // it last showed.
            if (item.isSelected()) {
                convertView
                        .setBackgroundColor(mContext.getResources().getColor(R.color.light_blue));
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }
            return convertView;
        }
    }

}
