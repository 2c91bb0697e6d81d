/*
 * Lets the user pick a date of birth and, if it passes an age check, stores it on the current user
 * and asks the host activity to save the profile. A click on the birthday text view opens a date
 * picker. Its callback writes the formatted date into that view, measures the time from the picked
 * date to now, and sets mAgeCheck. validateInput then either shows a toast or lets saveUser read
 * the date back from the view, so the view must be written before saving.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelix.highthere.R;
import com.solrelix.highthere.listeners.HighThereListener;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.UserHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BirthdayFragment extends Fragment implements View.OnClickListener {

    public final static String TAG = "BIRTHDAY FRAGMENT";

    /**
     * Host activity, cast in onAttach. saveUser calls saveProfile on it after storing the user,
     * and onDetach sets it to null.
     */
    private HighThereListener mProfileUpdatedCallback;
    /**
     * Result of the last age comparison. It is reset to false each time the view is created, so a
     * new view never starts with an earlier pass.
     */
    private boolean mAgeCheck;

    /**
     * Threshold in milliseconds that the time since the picked date must strictly exceed.
     */
    private static final long AGE_LIMIT_IN_MILLIS = 662256000000L;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement HighThereListener makes attach fail with a
            // ClassCastException naming that activity.
            mProfileUpdatedCallback = (HighThereListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement  HighThereListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mProfileUpdatedCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.birthday_layout, null);

        mAgeCheck = false;
        rootView.findViewById(R.id.tv_edit_birthday).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.tv_edit_birthday:
                chooseBirthday();
                break;
        }
    }


    /**
     * Opens up a DatePickerDialog to select a date of birth and checks if the user is
     * older than AGE_LIMIT_IN_MILLIS. If the user is not older, a Toast is shown
     * hinting the user.
     */
    private void chooseBirthday() {

        final SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        // Also seeds the picker with today's date. calendar.set later changes only the year, month
        // and day, so the current time of day stays in the computed difference.
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                // set day of month , month and year value in the edit text

                calendar.set(year, month, day);
                TextView textView = (TextView) getActivity().findViewById(R.id.tv_edit_birthday);
                textView.setText(dateFormatter.format(calendar.getTime()));
                Calendar today = Calendar.getInstance();
                // A future date gives a negative difference, and a difference equal to the
                // constant also fails the strict comparison below.
                long diff = today.getTimeInMillis() - calendar.getTimeInMillis(); //result in millis


                if (diff > AGE_LIMIT_IN_MILLIS) {
                    mAgeCheck = true;
                } else {
                    mAgeCheck = false;
                }

                if (validateInput()) {
                    saveUser();
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void saveUser() {

        // Reads back the text that onDateSet just wrote in the "MMM dd, yyyy" US format, for
        // example "Mar 05, 1990".
        TextView textView = (TextView) getView().findViewById(R.id.tv_edit_birthday);
        User user = UserHelper.getCurrentUser();
        //  EDIT USER
        String birthday = textView.getText().toString();
        user.setBirth_date(birthday);
        //SAVE USER

        UserHelper.saveCurrentUser(user);
        mProfileUpdatedCallback.saveProfile();
    }


    /**
     * Returns mAgeCheck and shows the age_check toast when it is false, so the user sees why
     * nothing was saved.
     */
    public boolean validateInput() {

        boolean valid = false;

        if (!mAgeCheck) {
            Toast.makeText(getActivity(), getString(R.string.age_check), Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }

        return valid;
    }
}
