/*
 * Builds the app's AlertDialogs, with a static factory for each situation. Each factory fills an
 * AlertDialog.Builder with a title, a message and buttons, then returns the created dialog without
 * showing it, so the caller must call show(). Some positive buttons open system settings screens
 * through startActivityForResult with request codes 112 and 1234, so the caller's onActivityResult
 * can tell them apart. Others send ApiClient requests and, only on success, change local state
 * such as the stored user, GCM flags or an adapter's list.
 */
package com.solrelix.highthere.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.LoginActivity;
import com.solrelix.highthere.adapters.DailyJointAdapter;
import com.solrelix.highthere.adapters.SuppliersAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.model.AWS;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.SuppliersModel;
import com.solrelix.highthere.model.WhatUpModel;

import java.lang.reflect.Type;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Class for creation every kind of alert dialog.
 */
public class DialogUtils {

    /**
     * The positive button opens the system location-source settings screen. An Activity rather
     * than a plain Context is needed because the result comes back through startActivityForResult.
     * Cancel has a null listener, so it only dismisses the dialog.
     */
    public static AlertDialog createCheckLocationServicesDialog(final Activity context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.location);
        builder.setMessage(R.string.location_unavailable);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                // Request code 112 identifies this settings round trip in the activity's
                // onActivityResult.
                context.startActivityForResult(myIntent, 112);
            }
        });
        return builder.create();
    }

    /**
     * Picks one of two messages from the saved search distance. At or above
     * HighTherePrefs.MAX_SEARCH_DISTANCE, the message says nothing was found even at the maximum.
     * Below it, the message asks the user to raise the distance.
     */
    public static AlertDialog createNoHighThereDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.highthere);
        String msg;
        // The test is >=, so a distance exactly equal to the maximum counts as already at the
        // limit.
        if (HighTherePrefs.getSearchDistance() >= HighTherePrefs.MAX_SEARCH_DISTANCE){
            msg = context.getString(R.string.no_hightheres_max_distance);
        } else {
            msg = context.getString(R.string.update_search_distance);
        }
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, null);
        return builder.create();
    }

    /**
     * Shows a confirmation dialog. Delete starts a progress dialog and the deleteAccount request.
     * On success it clears the local session and the GCM server flag, then replaces the current
     * screen with LoginActivity.
     */
    public static AlertDialog createDeleteProfileDialog(final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.delete_account);
        builder.setMessage(R.string.delete_account_confirmation);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle(R.string.deleting_account);
                progressDialog.setMessage(activity.getResources().getString(R.string.byethere));
                // This only blocks cancelling by a touch outside the dialog, so the Back key can
                // still cancel the progress dialog.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // Only success is overridden here, so what happens on a failed request, including
                // whether the progress dialog is closed, is up to BaseCallback.
                ApiClient.getClient().deleteAccount(new BaseCallback() {
                    @Override
                    public void success(JsonElement jsonObject, Response response) {
                        // The user is cleared before LoginActivity starts, so the login screen
                        // sees no current user.
                        UserHelper.clearCurrentUser();
                        // Storing false makes GCMPrefs.isServerRegistrationID report that the
                        // server registration is no longer in place.
                        GCMPrefs.saveServerRegistrationId(false);
                        progressDialog.hide();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        activity.startActivity(intent);
                        // Finishing removes the deleted account's screen from the back stack, so
                        // Back from login cannot return to it.
                        activity.finish();
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }


    public static AlertDialog createResetPasswordConfirmationDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.forgot_password);
        builder.setMessage(R.string.forgot_password_confirmation_text);
        builder.setPositiveButton(R.string.ok, null);
        return builder.create();
    }

    /**
     * A generic error dialog. messageId is a string resource id. Try again calls
     * callback.onReload(), and Cancel only dismisses.
     */
    public static AlertDialog createReloadDialog(Context context, int messageId, final ReloadCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onReload();
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle(R.string.error);
        builder.setMessage(messageId);
        return builder.create();
    }

    /**
     * Both buttons have null listeners, so either one just dismisses the dialog.
     */
    public static AlertDialog createNoFileFound(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.file_not_found);
        builder.setMessage(R.string.video_error);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, null);
        return builder.create();
    }

    /**
     * Builds the no permission Dialog alert.
     * @param activity the activity.
     * @param msgStringId the message string resource.
     * @return the dialog.
     */
    public static AlertDialog createNoPermissionDialog(final Activity activity, int msgStringId) {
        // The positive button opens this app's details page in system settings, where the user can
        // grant a permission they refused before. The result comes back with request code 1234.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.permission);
        builder.setMessage(msgStringId);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivityForResult(intent, 1234);
            }
        });
        return builder.create();
    }

    /**
     * Shows only a message and a "got it" button. The listener is passed straight to the button,
     * so the caller decides what the button does; a null listener just dismisses.
     */
    public static AlertDialog createVideoLenghtDialog(Activity activity, int msg , DialogInterface.OnClickListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.got_it,listener);
        return builder.create();
    }

    /**
     * Builds a delete joint alert dialog.
     * @param activity the activity.
     * @param joint the selected joint.
     * @param jointAdapter the tne adapter.
     * @return the dialog.
     */
    public static AlertDialog createDeleteJointDialog(Activity activity, final JointModel joint, final DailyJointAdapter jointAdapter, final AWS aws) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.delete_joint);
        builder.setMessage(R.string.delete_joint_message);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The joint is deleted on the server first. Only on success is it removed from the
                // adapter and its stored file deleted from the bucket through JointHelper and aws.
                // On failure the error is only logged, and the list on screen stays unchanged.
                ApiClient.getClient().deleteJoint(joint.getId(), new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        Log.d("joint", "Deleting joint success: " + jsonElement.toString());
                        jointAdapter.removeJointById(joint.getId());
                        JointHelper.deleteFromBucket(joint, aws);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("joint", "Deleting joint error: " + error.toString());
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return  builder.create();
    }

    /**
     * Building Block Profile Dialog.
     * @param context Context.
     * @param supplier The supplier.
     * @param list suppliers list.
     * @param adapter the adapter.
     * @return alert dialog.
     */
    public static AlertDialog createBlockSupplierDialog(final Context context, final SuppliersModel supplier, final List<SuppliersModel> list, final SuppliersAdapter adapter){
        // The supplier's first name is put into the remove_follower_message format string.
        String message = context.getResources().getString(R.string.remove_follower_message, supplier.getUser().getFirst_name());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.remove_follower);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Asks the server first whether this supplier's user is a buddy. The returned
                // array, parsed into WhatUpModel objects, decides which removal path runs.
                ApiClient.getClient().isBuddy("true", supplier.getUser().getId(), new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        Gson gson = new Gson();
                        // getAsJsonArray throws if the response body is not a JSON array. The
                        // exception would be raised inside this callback.
                        JsonArray jArray = jsonElement.getAsJsonArray();
                        Type collectionType = new TypeToken<List<WhatUpModel>>() {
                        }.getType();
                        final List<WhatUpModel> connections = gson.fromJson(jArray, collectionType);
                        // With a non-empty result, only unSubscribeFromSupplier is called. With an
                        // empty result, unSubscribeFromSupplier runs, then meetSkip is chained
                        // after it, and the row is dropped only when both calls succeed.
                        if (!connections.isEmpty()){
                            Log.d("joint", "isBuddy: " + connections.get(0).isApproved());
                            ApiClient.getClient().unSubscribeFromSupplier(supplier.getUser().getId(), "true", new BaseCallback() {
                                @Override
                                public void success(JsonElement jsonElement, Response response) {
                                    Log.d("joint", "deleted? : " + jsonElement.toString());
                                    // remove returns false when the supplier is not in the list,
                                    // for example after an earlier removal, and then
                                    // notifyDataSetChanged is skipped.
                                    if (list.remove(supplier)){
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        } else {
                            ApiClient.getClient().unSubscribeFromSupplier(supplier.getUser().getId(), "true", new BaseCallback() {
                                @Override
                                public void success(JsonElement jsonElement, Response response) {
                                    Log.d("joint", "deleted? : " + jsonElement.toString());
                                    ApiClient.getClient().meetSkip(supplier.getUser().getId(), new BaseCallback() {
                                        @Override
                                        public void success(JsonElement jsonElement, Response response) {
                                            Log.d("joint", "blocked");
                                            if (list.remove(supplier)){
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            });
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Only a failed isBuddy call shows this toast. Failures of the later calls
                        // are left to BaseCallback.
                        Toast.makeText(context, R.string.error_msg_generic, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();

    }
}
