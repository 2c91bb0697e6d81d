/*
 * Collects sign-up details, checks the email with a remote verification service, then creates the
 * account, signs in and moves on to the photo step. The Continue button runs validateEmail, which
 * validates the form and starts KickBoxEmailAuth, and that task's result decides on the UI thread
 * whether createAccount runs. A successful createAccount stores the new user locally and chains
 * signIn, then updateLocation, each starting from the previous step's success callback, and the
 * last step replaces this fragment with TakePicutureFragment. mGender, mAgeCheck and mProgress are
 * shared between the click handlers and these callbacks, while setState drives the header, title,
 * progress bar and button for each stage.
 */
package com.solrelix.highthere.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.AESCallBack;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.utils.HighTherePrefs;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.utils.Util;
import com.solrelix.highthere.views.StyleableButton;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the listener for its own views, so onClick branches on view id and onEditorAction on the
 * keyboard action id.
 */
public class CreateAccountFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private static final String TAG = "CREATE ACCOUNT FRAGMENT";
    /**
     * Minimum gap between now and the chosen birthday: 567648000000 ms is 6570 days, that is 18
     * years of 365 days each.
     */
    private static final long AGE_LIMIT_IN_MILLIS = 567648000000L;

    /**
     * Created in onActivityCreated, so it is null before then; the network callbacks check for
     * null before dismissing it.
     */
    private ProgressDialog mProgress;
    /**
     * Holds User.MALE or User.FEMALE once a gender button is tapped; an empty value fails
     * validateInput.
     */
    private String mGender;
    /**
     * True only after a birthday further back than AGE_LIMIT_IN_MILLIS is picked.
     */
    private boolean mAgeCheck;

    /**
     * The email check for the latest Continue tap; a new instance is made each time because an
     * AsyncTask can execute only once.
     */
    KickBoxEmailAuth task;

    /**
     * Shortest password validateInput accepts; it is also formatted into the length error message.
     */
    private final int MIN_PASSWORD_LENGTH = 8;

    public CreateAccountFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.create_account_layout, null);

        // Each new view starts with no gender and no age confirmation, so a recreated form must
        // pick both again.
        mGender = "";
        mAgeCheck = false;
        // All four taps route to onClick, and the email and password fields send keyboard actions
        // to onEditorAction.
        rootView.findViewById(R.id.bt_create_account_male).setOnClickListener(this);
        rootView.findViewById(R.id.bt_create_account_female).setOnClickListener(this);
        rootView.findViewById(R.id.bt_create_account_continue).setOnClickListener(this);
        rootView.findViewById(R.id.tv_create_account_birthday).setOnClickListener(this);
        ((EditText) rootView.findViewById(R.id.et_create_account_email)).setOnEditorActionListener(this);
        ((EditText) rootView.findViewById(R.id.et_create_account_password)).setOnEditorActionListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needs the host activity, which exists by this point; one dialog serves createAccount,
        // signIn and updateLocation.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.loading));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, so coming back to this screen counts as another start.
        FlurryAgent.logEvent("Create Account: Start");
    }

    @Override
    public void onClick(View view) {

        // Continue does not create the account directly: it only starts the email check, which
        // calls createAccount when the check succeeds.
        switch(view.getId()) {
            case R.id.tv_create_account_birthday:
                chooseBirthday();
                break;
            case R.id.bt_create_account_male:
                setGender(User.MALE);
                break;
            case R.id.bt_create_account_female:
                setGender(User.FEMALE);
                break;
            case R.id.bt_create_account_continue:
                validateEmail();
                break;
        }
    }

    /**************
     * PRIVATE METHODS
     *****************/
    private void chooseBirthday() {
        // Formats the picked date, so March 5, 1990 becomes "Mar 05, 1990"; createAccount later
        // reads this text back from the TextView and sends it as the birthday.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        // Starts at now, so the picker opens on today's date.
        final Calendar calendar = Calendar.getInstance();

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                // Sets only year, month and day; the hour, minute and second stay at the moment
                // the dialog was built.
                calendar.set(selectedYear, selectedMonth, selectedDay);

                ((TextView) getActivity().findViewById(R.id.tv_create_account_birthday))
                        .setText(dateFormatter.format(calendar.getTime()));

                //Check age. Must be at least 18 years old
                Calendar today = Calendar.getInstance();
                // Compares the raw millisecond gap, not calendar years: a birthday 6569 days ago
                // fails and one 6571 days ago passes.
                mAgeCheck = (today.getTimeInMillis()-calendar.getTimeInMillis() > AGE_LIMIT_IN_MILLIS);

                // Moves the user on to the password field once a date is chosen.
                getView().findViewById(R.id.et_create_account_password).requestFocus();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Reads the untrimmed text, while createAccount reads and validates the trimmed text again, so
     * "abcdefg " (8 characters with a trailing space) passes here but fails there as 7.
     */
    private void validateEmail() {
        String firstName = ((EditText) getActivity().findViewById(R.id.et_create_account_first_name)).getText().toString();
        String lastName = ((EditText) getActivity().findViewById(R.id.et_create_account_last_name)).getText().toString();
        String email = ((EditText) getActivity().findViewById(R.id.et_create_account_email)).getText().toString();
        String password = ((EditText) getActivity().findViewById(R.id.et_create_account_password)).getText().toString();
        if (validateInput(firstName, lastName, email, password, mGender)) {
            // The raw, untrimmed email is what gets verified.
            task = new KickBoxEmailAuth();
            task.execute(email);
        }
    }

    /**
     * Runs only from KickBoxEmailAuth.onPostExecute after a deliverable or risky result.
     */
    private void createAccount() {
        final String firstName = ((EditText) getActivity().findViewById(R.id.et_create_account_first_name)).getText().toString().trim();
        final String lastName = ((EditText) getActivity().findViewById(R.id.et_create_account_last_name)).getText().toString().trim();
        final String email = ((EditText) getActivity().findViewById(R.id.et_create_account_email)).getText().toString().trim();
        final String password = ((EditText) getActivity().findViewById(R.id.et_create_account_password)).getText().toString().trim();
        // The birthday is the display text set by chooseBirthday, sent as it stands.
        final String birthday = ((TextView) getActivity().findViewById(R.id.tv_create_account_birthday)).getText().toString().trim();

        if (validateInput(firstName, lastName, email, password, mGender)) {

            // Shown while the create request is in flight; the success handler dismisses it first.
            mProgress.show();

            ApiClient.getClient().createAccount(firstName, lastName, email, password, mGender, birthday, new BaseCallback() {
                @Override
                public void success(JsonElement json, Response response) {

                    if(isAdded() && mProgress != null) {
                        mProgress.dismiss();
                    }
                    Log.d(TAG, json.toString());
                    // The outcome comes from the "success" field of the body, so a normal HTTP
                    // response can still mean the account was refused.
                    boolean success = json.getAsJsonObject().get("success").getAsBoolean();
                    if(json.getAsJsonObject().has("message")) {
                        json.getAsJsonObject().get("message").getAsString();
                    }
                    if(success) {
                        Log.d(TAG, "Account created.");
                        if(!isDetached()) {
                            //Track event
                            FlurryAgent.logEvent("Create Account: Complete");

                            // Copies the submitted values into the locally stored current user and
                            // blanks interests, energy level, ingestion method and status.
                            User user = UserHelper.getCurrentUser();
                            user.setFirst_name(firstName);
                            user.setLast_name(lastName);
                            user.setGender(mGender);
                            user.setEmail(email);
                            user.setBirth_date(birthday);
                            user.setInterests("");
                            user.setEnergy_level("");
                            user.setIngestion_method("");
                            user.setStatus("");

                            UserHelper.saveCurrentUser(user);
                            // Signs in with the same trimmed credentials just used to create the
                            // account.
                            signIn(email, password);
                        }
                    } else {
                        if(isAdded() && mProgress != null) {
                            mProgress.dismiss();
                            // State 3 is the "Email already in use" display in setState.
                            setState(3);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    if(isAdded() && mProgress != null) {
                        mProgress.dismiss();
                        // A network or server error reuses the fail state, which shows "Wrong
                        // Email".
                        setState(KickBoxEmailAuth.FAIL_STATE);
                    }
                }
            });
        }
    }

    /**
     * Second step of the chain; its success hands off to updateLocation with the same stored user.
     */
    private void signIn(String email, String password) {
        ApiClient.getClient().signIn(email, password, new BaseCallback() {
            @Override
            public void success(JsonElement json, Response response) {
                if(!isDetached()) {
                    User user = UserHelper.getCurrentUser();
                    // The session string is taken from the sign-in response's cookies and saved
                    // before the location step starts.
                    user.setSession(Util.getCookieString(response));
                    UserHelper.saveCurrentUser(user);
                    updateLocation(user);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                // On failure the user stays on this screen with the account already created and
                // saved locally.
                if(isAdded() && mProgress != null) {
                    mProgress.dismiss();
                }
            }
        });
    }

    /**
     * Final step: sends the user's encrypted position together with the saved address, then opens
     * the photo step, or goes straight there when there is no position or saved address.
     */
    private void updateLocation(final User user) {
        String latitude = user.getLatitude();
        String longitude = user.getLongitude();
        // Both coordinates must be non-empty; otherwise control drops to the direct photo-step
        // branch at the end.
        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
            // An expired cached address is replaced with the user's current address before it is
            // read back.
            if (HighTherePrefs.isGeoLocationExpired()) {
                Log.d("GEO", "EXPIRED");
                Address address = user.getAddress();
                HighTherePrefs.setGeoLocation(address);
            }
            Address savedAddress = HighTherePrefs.getGeoLocation();
            // A null saved address also falls through to the photo step without sending anything.
            if (savedAddress != null) {
                final HighThereAES highThereAES = new HighThereAES();

                // Success opens the photo step only while the fragment is still added, because
                // that needs its fragment manager; failure only dismisses the progress and leaves
                // the user here.
                final AESCallBack aesCallBack = new AESCallBack() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        super.success(jsonElement, response);
                        if (isAdded()) {
                            if (mProgress != null) {
                                mProgress.dismiss();
                            }
                            showTakePhotoFragment();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        super.failure(error);
                        if (mProgress != null) {
                            mProgress.dismiss();
                        }
                    }
                };

                // The callback gets the same HighThereAES instance that does the encryption.
                aesCallBack.setHighThereAES(highThereAES);
                // Registered before getKey() so the key result arrives here; encryption waits
                // until the key is ready.
                highThereAES.setmAESListener(new HighThereAES.AESListener() {
                    @Override
                    public void onKeyReady(boolean isReady) {
                        if (isReady) {
                            Map<String,String> latlng = new HashMap<String, String>();
                            latlng.put(HighThereAES.LATITUDE, latitude);
                            latlng.put(HighThereAES.LONGITUDE, longitude);
                            try {
                                // Replaces the map with one holding the encrypted values under the
                                // same two keys.
                                latlng = highThereAES.encryptLatLgn(latlng);
                            } catch (GeneralSecurityException e) {
                                e.printStackTrace();
                                // An encryption error goes through the same failure path as a
                                // network error, so the progress is dismissed and no navigation
                                // happens.
                                aesCallBack.failure(RetrofitError.unexpectedError(null, e));
                                return;
                            }
                            String elat = latlng.get(HighThereAES.LATITUDE);
                            String elng = latlng.get(HighThereAES.LONGITUDE);

                            ApiClient.getClient().updateLocation_V3(elat, elng,
                                    savedAddress.getCountryName(),
                                    savedAddress.getAdminArea(),
                                    savedAddress.getLocality(),
                                    highThereAES.getAppResult(),
                                    aesCallBack);
                        } else {
                            // A key that could not be obtained is turned into a network-style
                            // failure.
                            aesCallBack.failure(RetrofitError.networkError(null, new IOException("No key")));
                        }
                    }
                });
                highThereAES.getKey();
                // Skips the direct photo-step branch below; navigation now happens only from
                // aesCallBack.
                return;
            }
        }
        // No location to send: the new user goes straight on to the photo step.
        if (isAdded()) {
            if (mProgress != null) {
                mProgress.dismiss();
            }
            showTakePhotoFragment();
        }
    }

    /**
     * Checks the fields in a fixed order and toasts only the first problem: first name, last name,
     * email, password length, age, then gender. For example, an empty last name together with a
     * 5-character password shows only the last-name message.
     */
    private boolean validateInput(String firstName, String lastName, String email, String password, String gender) {
        boolean isValid = false;
        if(TextUtils.isEmpty(firstName)) {
            Toast.makeText(getActivity(), getString(R.string.input_error_msg, getString(R.string.first_name)), Toast.LENGTH_SHORT).show();
        } else if(TextUtils.isEmpty(lastName)) {
            Toast.makeText(getActivity(), getString(R.string.input_error_msg, getString(R.string.last_name)), Toast.LENGTH_SHORT).show();
        } else if(TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), getString(R.string.input_error_msg, getString(R.string.email)), Toast.LENGTH_SHORT).show();
        } else if(TextUtils.isEmpty(password) || password.length() < MIN_PASSWORD_LENGTH) {
            Toast.makeText(getActivity(), getString(R.string.password_length_error_msg, MIN_PASSWORD_LENGTH), Toast.LENGTH_SHORT).show();
        } else if (!mAgeCheck) {
            Toast.makeText(getActivity(), getString(R.string.age_check), Toast.LENGTH_SHORT).show();
        }
        else if(TextUtils.isEmpty(gender)) {
            Toast.makeText(getActivity(), getString(R.string.input_error_msg, getString(R.string.gender)), Toast.LENGTH_SHORT).show();
        } else {
            isValid = true;
        }

        return isValid;
    }

    private void showTakePhotoFragment() {
        // Replaces the content of R.id.container with the photo step.
        getFragmentManager().beginTransaction().replace(R.id.container, new TakePicutureFragment(), TakePicutureFragment.TAG).commit();
    }

    /**
     * Marks the button whose value matches gender, ignoring case, and deselects the other; a value
     * matching neither deselects both.
     */
    public void setGender(String gender) {
        mGender = gender;
        getActivity().findViewById(R.id.bt_create_account_male).setSelected(gender.equalsIgnoreCase(User.MALE));
        getActivity().findViewById(R.id.bt_create_account_female).setSelected(gender.equalsIgnoreCase(User.FEMALE));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // NEXT from either field opens the birthday picker, and DONE only drops focus. Returning
        // true for these stops the keyboard's default handling; other actions return false.
        switch(actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                handled = true;
                v.clearFocus();

                chooseBirthday();
                break;
            case EditorInfo.IME_ACTION_DONE:
                handled = true;
                v.clearFocus();
                break;
        }

        return handled;
    }


    /**
     * Checks the entered email against a remote verification service off the UI thread and returns
     * its verdict string, or null on any error. Its three constants double as the state codes
     * setState switches on.
     */
    private class KickBoxEmailAuth extends AsyncTask<String, String, String> {

        public static final int SAVING_STATE = 0;
        public static final int SUCCESS_STATE = 1;
        public static final int FAIL_STATE = 2;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            Log.d(TAG,"Pre Saving");
            // Disables Continue while the check runs, so a second tap cannot start another task.
            setState(SAVING_STATE);

        }

        @Override
        protected String doInBackground(String... strings) {
            String email = strings[0];
            HttpURLConnection urlConnection = null;
            try {
                // The base URL can be overridden with the highthere.kickbox system property; the
                // email is URL-encoded so characters such as + and @ survive the query string.
                URL url = new URL( System.getProperty("highthere.kickbox", "https://api.kickbox.io") + "/v2/verify?email="+URLEncoder.encode(email, "UTF-8")+"&apikey=YOUR_KICKBOX_API_KEY");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);

                // Reads the whole body one character at a time until read() returns -1 at the end
                // of the stream.
                int data = isw.read();
                String jsonString = "";
                while (data != -1) {
                    char current = (char) data;
                    data = isw.read();
                    jsonString += current;
                }

                JSONObject response = new JSONObject(jsonString);
                Log.d(TAG,response.toString());
                // Only a response whose success is true yields its "result" field; anything else
                // falls through to null.
                if(response.getBoolean("success")) {
                    return response.getString("result");
                }

            } catch (Exception e) {
                // Any failure, whether a network error, an HTTP error status or malformed JSON,
                // ends in null, which onPostExecute shows as a failed check.
                e.printStackTrace();
            } finally {
                try {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return  null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }


        /**
         * Runs on the UI thread. Only "deliverable" and "risky" go on to createAccount; anything
         * else, including null, shows the fail state. Nothing happens once the user has left the
         * screen.
         */
        protected void onPostExecute(String result) {
            if (!isAdded()) {
                return;
            }
            if(result != null){
                if(result.equals("deliverable") || result.equals("risky")){
                    Log.d(TAG,"On Post Exe Success");
                    setState(SUCCESS_STATE);
                    createAccount();
                } else if(result.equals("undeliverable")){
                    Log.d(TAG,"On Post Exe Failed");
                    setState(FAIL_STATE);
                } else {
                    setState(FAIL_STATE);
                }
            } else {
                setState(FAIL_STATE);
            }
        }
    }

    /**
     * Looks up its views through the activity on every call, so the fragment must still be
     * attached. Codes: 0 verifying, 1 verified, 2 wrong email, 3 email already in use; any other
     * code only resets the progress bar.
     */
    private void setState(int newState){
        TextView title = (TextView) getActivity().findViewById(R.id.title);
        TextView email = (TextView) getActivity().findViewById(R.id.et_create_account_email);
        View header = getActivity().findViewById(R.id.header);
        ProgressBar prog = (ProgressBar) getActivity().findViewById(R.id.saving_progress_bar);
        StyleableButton createAccBtn = (StyleableButton) getActivity().findViewById(R.id.bt_create_account_continue);
        // The bar is reset to indeterminate for every state; only the saving state makes it
        // visible.
        prog.setIndeterminate(true);
        prog.setProgress(0);
        prog.setMax(100);
        switch (newState){
            case KickBoxEmailAuth.SUCCESS_STATE:
                title.setText("Verified");
                header.setBackgroundColor(getResources().getColor(R.color.green_bg));
                prog.setVisibility(View.INVISIBLE);
                // Every state except saving enables Continue again, so the user can resubmit.
                createAccBtn.setEnabled(true);
                break;
            case KickBoxEmailAuth.FAIL_STATE:
                title.setText("Wrong Email");
                email.setError("Wrong Email");
                header.setBackgroundColor(getResources().getColor(R.color.red_bg));
                prog.setVisibility(View.INVISIBLE);
                createAccBtn.setEnabled(true);
                break;
            case 3:
                // Account creation rejected by the server: email already registered
                title.setText("Email already in use");
                header.setBackgroundColor(getResources().getColor(R.color.red_bg));
                prog.setVisibility(View.INVISIBLE);
                email.setError("already in use");
                createAccBtn.setEnabled(true);
                break;
            case KickBoxEmailAuth.SAVING_STATE:
                title.setText("Verifying");
                header.setBackgroundColor(getResources().getColor(R.color.light_blue));
                prog.setVisibility(View.VISIBLE);
                createAccBtn.setEnabled(false);
                break;
        }
    }
}
