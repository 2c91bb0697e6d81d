/*
 * Shows a chat with one connection and handles report requests from it. onCreate adds a
 * ChatFragment for the Connection passed in the intent and asks the API for connections, which
 * ConnectionsCallBack stores in mConnections. onReport and showReportDialog scan that list to see
 * whether a chat with the user is in progress, and the result picks a ReportDialog view or a
 * direct launch of ReportActivity. A report returning RESULT_OK under REPORT_CODE closes the
 * activity.
 */
package com.solrelix.highthere.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.R;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.fragments.ChatFragment;
import com.solrelix.highthere.listeners.HighThereListener;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.Util;
import com.solrelix.highthere.views.ReportDialog;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatActivity extends AppCompatActivity implements HighThereListener {
    /**
     * Rebuilt on every onReport call for the user being reported.
     */
    private ReportDialog mReportDialog;
    /**
     * Null until the first successful connections response; the report checks treat null as no
     * chat in progress.
     */
    List<Connection> mConnections;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_chat );
        Intent intent = getIntent();
        // Without a "connection" extra no fragment is added and the container stays empty; the
        // extra must hold a Connection or the cast fails.
        if ( intent != null && intent.hasExtra( "connection" ) ) {
            Connection connection = (Connection) intent.getSerializableExtra( "connection" );
            // Show the chat fragment
            ChatFragment chatFragment = new ChatFragment();
            chatFragment.setConnection( connection );
            getSupportFragmentManager().beginTransaction().replace( R.id.chat_container, chatFragment, ChatFragment.TAG )
                    .commit();
        }
        // Sent whether or not the extra exists; mConnections stays null until this answers.
        ApiClient.getClient().connections( 1, 30, "approved", 0, new ConnectionsCallBack() );
    }

    /**
     * Listener callbacks with empty bodies do nothing in this activity.
     */
    @Override
    public void onConnect( User user ) {

    }

    @Override
    public void onSkip( User user ) {

    }

    @Override
    public void onRewind() {

    }

    @Override
    public void onFirstConnect( User user ) {

    }

    @Override
    public void onReport( User user, boolean userProfile ) {
        // A dialog for this user: the report it starts carries the user's id.
        mReportDialog = new ReportDialog( this, user );
        // userProfile true always shows the report dialog with the chat flag. False asks for
        // confirmation when a chat with this user is in progress and otherwise opens
        // ReportActivity directly. E.g. a list holding a chat connection whose recipient id equals
        // the user's id sets the flag, while a null list leaves it false.
        if ( userProfile ) {
            showReportDialog( user );
        } else {
            boolean isChatInProgress = false;
            if ( mConnections != null ) {
                for ( int i = 0; i < mConnections.size(); i++ ) {
                    // Only connections with isChat() true and the same recipient id count, and the
                    // loop stops at the first match.
                    if ( mConnections.get( i ).isChat() && mConnections.get( i ).getRecipient().getId() == user.getId() ) {
                        isChatInProgress = true;
                        break;
                    }
                }
            }
            if ( isChatInProgress ) {
                mReportDialog.showReportConfirmationDialog();
            } else {
                report( user );
            }
        }
    }

    @Override
    protected void onResume() {
        // The network check runs before super.onResume(); while offline, each resume shows a toast
        // and opens NoNetworkActivity.
        checkForNetworkConnection();
        super.onResume();
    }

    private void checkForNetworkConnection() {
        if ( !Util.isNetworkConnected() ) {
            Toast.makeText( this, R.string.network_unavailable, Toast.LENGTH_SHORT ).show();
            Intent displayIntent = new Intent( this, NoNetworkActivity.class );
            startActivity( displayIntent );
        }
    }

    public void loadUserProfile( final User user ) {
        // Same as the base activity's version: the user goes under the key "user".
        Intent intent = new Intent( this, ConnectionDetailActivity.class );
        intent.putExtra( "user", user );
        startActivity( intent );
    }

    @Override
    public void showConnections() {

    }

    @Override
    public void onShare() {

    }

    @Override
    public void manageToolBar() {

    }

    @Override
    public void saveProfile() {
    }

    public void report( User recipient ) {
        Intent reportActivity = new Intent( this, ReportActivity.class );
        reportActivity.putExtra( ReportActivity.EXTRA_USER_ID, recipient.getId() );
        // ReportDialog.REPORT_CODE is the code onActivityResult below checks to finish this chat.
        startActivityForResult( reportActivity, ReportDialog.REPORT_CODE );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // A completed report leaves the chat with the reported user.
        if ( resultCode == RESULT_OK && requestCode == ReportDialog.REPORT_CODE ) {
            finish();
        }
    }

    private void showReportDialog( User recipient ) {
        // Same scan as in onReport; here the flag only changes what the dialog shows.
        boolean isChatInProgress = false;
        if ( mConnections != null ) {
            for ( int i = 0; i < mConnections.size(); i++ ) {
                if ( mConnections.get( i ).isChat() && mConnections.get( i ).getRecipient().getId() == recipient
                        .getId() ) {
                    isChatInProgress = true;
                    break;
                }
            }
        }
        mReportDialog.show( isChatInProgress );
    }

    private class ConnectionsCallBack extends BaseCallback {
        @Override
        public void success( JsonElement jsonElement, Response response ) {
            // A page number above 1 appends to the stored list, e.g. 30 stored plus 10 on page 2
            // gives 40; page 1 or lower replaces it. An append is skipped when either list is
            // null.
            Gson gson = new Gson();
            // If the body is not a JSON object or "connections" is not an array, the getAs calls
            // throw IllegalStateException, which is swallowed and leaves mConnections unchanged.
            try {
                JsonArray jsonArray = jsonElement.getAsJsonObject().get( "connections" ).getAsJsonArray();
                List<Connection> connections = gson.fromJson( jsonArray, new TypeToken<List<Connection>>() {
                }.getType() );
                if ( jsonElement.getAsJsonObject().get( "page" ).getAsInt() > 1 ) {
                    if ( mConnections != null && connections != null ) {
                        mConnections.addAll( connections );
                    }
                } else {
                    mConnections = connections;
                }
            } catch ( IllegalStateException ignore ) {

            }
        }

        @Override
        public void failure( RetrofitError error ) {
            // Failures get only BaseCallback's default handling, and mConnections keeps its last
            // value.
            super.failure( error );
        }
    }

}
