/*
 * Lets the user edit their first and last name and save them to the current user. onAttach keeps
 * the host as a HighThereListener, onResume fills both fields from the stored user and
 * onViewCreated opens the soft keyboard on the first-name field. Pressing the Go action in the
 * last-name field calls saveUser, which checks both fields, writes them through UserHelper, hides
 * the keyboard and then tells the host through saveProfile.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.HighThereListener;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.utils.Util;

/**
 * Fragment to display/edit the user's name
 */
public class EditNameFragment extends Fragment implements TextView.OnEditorActionListener {

    private HighThereListener mProfileUpdatedCallback;

    /**
     * Created in onActivityCreated with a loading message.
     */
    private ProgressDialog mProgress;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mProfileUpdatedCallback = (HighThereListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement  HighThereListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        
        mProfileUpdatedCallback = null;
        
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.edit_name_layout, null);

        // Only the last-name field gets the editor listener, so the Go action from that field is
        // what triggers a save.
        EditText etName = (EditText) v.findViewById(R.id.et_last_name);
        etName.setOnEditorActionListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Built here rather than in onAttach because it needs the activity as its context.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.loading));

    }

    /* (non-Javadoc)
    * @see android.support.v4.app.Fragment#onResume()
    */

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so any unsaved edits in either field are replaced by the stored
        // names.
        User user = UserHelper.getCurrentUser();
        EditText etName = (EditText) getView().findViewById(R.id.et_first_name);
        etName.setText(user.getFirst_name());

        etName = (EditText) getView().findViewById(R.id.et_last_name);
        etName.setText(user.getLast_name());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditText etName = (EditText) view.findViewById(R.id.et_first_name);
        // Opens the keyboard on the first-name field as soon as the view exists.
        Util.showSoftKeyboard(getActivity(), etName);
    }

    public void saveUser() {

        // Fields are looked up through the activity rather than getView, so this needs the
        // fragment's view to be attached to the activity's hierarchy.
        EditText editName = (EditText) getActivity().findViewById(R.id.et_first_name);
        String name = editName.getText().toString().trim();

        // The last name is not trimmed, so it is stored with any surrounding spaces, unlike the
        // first name.
        String last_name = ((EditText) getActivity().findViewById(R.id.et_last_name)).getText()
                .toString();

        // The first name is checked before the last name, so when both are empty only the
        // first-name error is shown; the message is validate_error filled with the field's label.
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getActivity(),
                    getString(R.string.validate_error, getString(R.string.first_name)),
                    Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(last_name)) {
            Toast.makeText(getActivity(),
                    getString(R.string.validate_error, getString(R.string.last_name)),
                    Toast.LENGTH_SHORT).show();
        } else {

            User user = UserHelper.getCurrentUser();
            user.setFirst_name(name);
            user.setLast_name(last_name);

            UserHelper.saveCurrentUser(user);

            // The keyboard is hidden only on a successful save, so it stays open while the user
            // corrects an error.
            Util.hideSoftKeyboard(getActivity(), editName);

            mProfileUpdatedCallback.saveProfile();

        }
    }

    /* (non-Javadoc)
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        boolean handled = false;

        // Only IME_ACTION_GO is handled; returning false for any other action lets the system
        // apply its default behaviour.
        switch (actionId) {
            case EditorInfo.IME_ACTION_GO:
                saveUser();
                handled = true;
                break;
        }

        return handled;
    }
}
