/*
 * Shows a dialog with no title, pinned to the bottom of the screen at full width, with report and
 * cancel buttons. Report launches ReportActivity for a result, carrying the user's id. This
 * happens at once, or after a yes/no alert when the dialog was opened with show(true). The result
 * returns to the given activity under REPORT_CODE, and either button closes the dialog.
 */
package com.solrelix.highthere.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.ReportActivity;
import com.solrelix.highthere.model.User;

public class ReportDialog extends Dialog implements View.OnClickListener {

    /**
     * Request code passed to startActivityForResult; the activity given to the constructor
     * compares against it in onActivityResult.
     */
    public static final int REPORT_CODE = 700;

    private User mUser;
    private Activity mActivity;

    private boolean mNeedConfirmation = false;

    public ReportDialog(Activity activity, User user) {
        super(activity);
        mUser = user;
        mActivity = activity;
        init();
    }

    private void init() {
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.report_dialog_layout);

        WindowManager.LayoutParams wmlp = getWindow().getAttributes();

        wmlp.gravity = Gravity.BOTTOM;

        // Matches the parent's width and wraps the content's height, applied together with the
        // bottom gravity.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setAttributes(wmlp);

        findViewById(R.id.bt_report).setOnClickListener(this);
        findViewById(R.id.bt_cancel).setOnClickListener(this);
    }

    /**
     * The flag is read only when report is tapped, so setting it after show() still takes effect.
     * Plain show() keeps the value set last, which is false at first.
     */
    public void show(boolean confirm) {
        show();
        mNeedConfirmation = confirm;
    }

    public void showReportConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.report_user);
        builder.setMessage(R.string.report_sure);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                report();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Without a user, nothing is launched.
     */
    private void report() {
        if (mUser != null) {
            Log.d("Report","report");
            Intent intent = new Intent(mActivity, ReportActivity.class);
            intent.putExtra(ReportActivity.EXTRA_USER_ID, mUser.getId());
            Log.d("REPORT","UID: " + mUser.getId());
            mActivity.startActivityForResult(intent, REPORT_CODE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_cancel:
                dismiss();
                break;
            case R.id.bt_report:
                // The confirmation alert is a separate dialog, so dismissing this one right after
                // does not close it; the alert's yes button then calls report.
                if (mNeedConfirmation)
                    showReportConfirmationDialog();
                else
                    report();
                dismiss();
                break;
        }
    }
}
