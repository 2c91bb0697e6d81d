/*
 * Signs a user in with the email and password fields, starting the request when the password
 * field's Go action fires. A forgot-password dialog sends the typed email. A ProgressDialog built
 * in onActivityCreated covers the sign-in request. Each network callback checks isAdded before
 * touching the activity. On success, the string Util.getCookieString takes from the response is
 * handed to the host LoginListener through onSignIn.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.listeners.LoginListener;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.DialogUtils;
import com.solrelix.highthere.utils.Util;
import com.solrelix.highthere.views.StyleableEditText;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignInFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Set in onAttach and cleared in onDetach. The isAdded checks in the callbacks keep it from
     * being used after detach.
     */
    private LoginListener mCallback;
    /**
     * Created in onActivityCreated, so signIn must not run before that point or mProgress is still
     * null.
     */
    private ProgressDialog mProgress;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (LoginListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LoginListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root element's layout_ attributes are not applied. The fragment
        // manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.sign_in_layout, null);
        rootView.findViewById(R.id.bt_forgot_password).setOnClickListener(this);
        ((EditText) rootView.findViewById(R.id.et_sign_in_password)).setOnEditorActionListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.loading));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText email = (EditText) view.findViewById(R.id.et_sign_in_email);
        // The keyboard is opened on the email field as soon as the view exists, so the user can
        // type at once.
        Util.showSoftKeyboard(getActivity(), email);
    }

    @Override
    public void onClick(View view) {
        // Only the forgot-password button registers this listener, so other ids fall through with
        // no action.
        switch (view.getId()) {
            case R.id.bt_forgot_password:
                showForgotPasswordDialog();
                break;
        }
    }

    private void showForgotPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The field is final so the positive-button callback can read what the user typed.
        final StyleableEditText input = (StyleableEditText) View.inflate(getActivity(), R.layout.styled_edittext, null);

        builder.setPositiveButton(R.string.submit_bold, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String email = input.getText().toString();
                // The email is sent as typed. The answer is shown only while the fragment is
                // added, because getActivity can be null after detach.
                ApiClient.getClient().forgotPassword(email, new BaseCallback() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        if (isAdded())
                            DialogUtils.createResetPasswordConfirmationDialog(getActivity()).show();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isAdded())
                            Toast.makeText(getActivity(), R.string.invalid_email, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.forgot_password);
        builder.setMessage(R.string.forgot_password_text);

        // The field fills the dialog's custom-view area before it is set as the dialog's content.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        builder.setView(input);

        AlertDialog dialog = builder.create();
        // Asking for a visible soft input opens the keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public void signIn() {
        // The progress dialog is shown before the request, and either callback dismisses it if the
        // fragment is still added.
        mProgress.show();
        // The fields are looked up through the activity's view tree, so this works only while the
        // fragment's layout is attached to it.
        String email = ((EditText) getActivity().findViewById(R.id.et_sign_in_email)).getText().toString();
        final EditText editPassword = (EditText) getActivity().findViewById(R.id.et_sign_in_password);
        String pass = editPassword.getText().toString();
        ApiClient.getClient().signIn(email, pass, new BaseCallback() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                if (isAdded()) {
                    mProgress.dismiss();
                    Util.hideSoftKeyboard(getActivity(), editPassword);
                    // The cookie string taken from the response is the auth value passed to the
                    // host.
                    String auth = Util.getCookieString(response);
                    mCallback.onSignIn(auth);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The base failure handling runs even after detach. Only the dismissal depends on
                // isAdded.
                super.failure(error);
                if (isAdded()) {
                    mProgress.dismiss();
                }
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Only the Go action starts sign-in. Any other action returns false so the system's
        // default handling still runs.
        boolean handled = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_GO:
                signIn();
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }
}
