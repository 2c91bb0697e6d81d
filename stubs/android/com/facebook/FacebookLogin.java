// Stand-in for Facebook's sign-in SDK (no Facebook network here): a small "Log in with Facebook"
// dialog asks for the account's e-mail and name; OK hands back an access token created here at
// random plus the profile (a Facebook-style numeric id derived from the e-mail, e-mail, first and
// last name); Cancel or Back reports a cancelled sign-in. No network.
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the real Facebook SDK, whose access tokens and user ids come from Facebook's servers,
 * this stub builds both locally. The user id is the first eight bytes of a SHA-256 hash of the
 * trimmed, lower-cased e-mail, with the sign bit cleared, reduced modulo 10^13, zero-padded to 13
 * digits and prefixed with "10", so the same address always gives the same 15-digit id. The token
 * is "EAA" plus 60 random letters and digits.
 */
public final class FacebookLogin {

    private static final String TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Receives the outcome of one sign-in, exactly once. */
    public interface Callback {
        void onSuccess(Result result);

        void onCancel();
    }

    /** The access token and the profile of the signed-in account. */
    public static final class Result {
        private final String accessToken;
        private final String userId;
        private final String email;
        private final String firstName;
        private final String lastName;
        private final List<String> grantedPermissions;

        Result(String accessToken, String userId, String email, String firstName, String lastName,
               List<String> grantedPermissions) {
            this.accessToken = accessToken;
            this.userId = userId;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.grantedPermissions = grantedPermissions;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getUserId() {
            return userId;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public List<String> getGrantedPermissions() {
            return grantedPermissions;
        }
    }

    private FacebookLogin() {
    }

    /**
     * Shows the sign-in dialog over the activity and returns it (the caller may dismiss it when
     * the activity goes away; a dismissal reports nothing).
     */
    public static Dialog logIn(Activity activity, Collection<String> permissions, final Callback callback) {
        // Every requested permission is reported back as granted; the form offers no way to
        // decline any of them, unlike Facebook's own login.
        final List<String> granted = permissions == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(permissions));

        int pad = dp(activity, 20);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad / 2, pad, 0);

        if (!granted.isEmpty()) {
            TextView info = new TextView(activity);
            info.setText("The app will receive: " + TextUtils.join(", ", granted) + ".");
            form.addView(info);
        }
        final EditText email = field(activity, form, "E-mail",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText firstName = field(activity, form, "First name",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        final EditText lastName = field(activity, form, "Last name",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        final boolean[] reported = {false};
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Log in with Facebook")
                .setView(form)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.cancel();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (!reported[0]) {
                    reported[0] = true;
                    callback.onCancel();
                }
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Set here so that a form with a mistake stays open.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View v) {
                        String mail = email.getText().toString().trim();
                        String first = firstName.getText().toString().trim();
                        String last = lastName.getText().toString().trim();
                        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                            email.setError("Enter the account's e-mail");
                            email.requestFocus();
                        } else if (first.isEmpty()) {
                            firstName.setError("Enter your first name");
                            firstName.requestFocus();
                        } else if (last.isEmpty()) {
                            lastName.setError("Enter your last name");
                            lastName.requestFocus();
                        } else if (!reported[0]) {
                            reported[0] = true;
                            dialog.dismiss();
                            callback.onSuccess(new Result(newAccessToken(), userIdFor(mail),
                                    mail, first, last, granted));
                        }
                    }
                });
            }
        });
        dialog.show();
        return dialog;
    }

    /** A Facebook-style numeric user id, the same for the same e-mail (case ignored). */
    static String userIdFor(String email) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(email.trim().toLowerCase(Locale.US).getBytes(Charset.forName("UTF-8")));
            long value = 0;
            for (int i = 0; i < 8; i++) {
                value = (value << 8) | (hash[i] & 0xff);
            }
            return "10" + String.format(Locale.US, "%013d", (value & Long.MAX_VALUE) % 10000000000000L);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new random access token in Facebook's look ("EAA" and letters and digits). */
    static String newAccessToken() {
        StringBuilder token = new StringBuilder("EAA");
        for (int i = 0; i < 60; i++) {
            token.append(TOKEN_CHARS.charAt(RANDOM.nextInt(TOKEN_CHARS.length())));
        }
        return token.toString();
    }

    private static EditText field(Activity activity, LinearLayout form, String hint, int inputType) {
        EditText editText = new EditText(activity);
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setSingleLine(true);
        form.addView(editText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return editText;
    }

    private static int dp(Activity activity, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }
}
