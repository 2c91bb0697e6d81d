/*
 * Supplies the rows and name filter for a mention autocomplete list of approved connections.
 * Construction starts a key request through HighThereAES; when the key is ready, one connections
 * request goes out, and the shared ConnectionsCallBack parses the reply into mConnections and
 * decrypts it. getCount and getItem read mConnections until the filter publishes a non-empty
 * constraint, and read mFilterConnections after that. getCoversationIds maps chosen connection ids
 * back to conversation ids using the same list.
 */
package com.solrelix.highthere.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.R;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.utils.AESCallBack;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.views.CircularImageView;
import com.solrelix.highthere.views.StyleableTextView;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MentionAdapter extends ArrayAdapter<Connection> {

    private final String MY_DEBUG_TAG = "CustomerAdapter";
    ConnectionsCallBack mConCallback;
    /**
     * Full decrypted list from the server; the callback replaces it, and so does publishResults
     * when the constraint is empty.
     */
    private List<Connection> mConnections;
    /**
     * Subset matching the last non-empty constraint; read only while isFiltered is true.
     */
    private List<Connection> mFilterConnections;
    /**
     * Chooses which of the two lists getCount and getItem read; it is set only in publishResults.
     */
    private boolean isFiltered;
    private int viewResourceId;

    public MentionAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mConnections = new ArrayList<Connection>();

        // Kept so getView can inflate the same layout for every new row.
        this.viewResourceId = textViewResourceId;
        // Starts the asynchronous load; the list stays empty until the callback runs.
        getConnectionList();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as it is; only a new row is inflated, with no parent attached.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(viewResourceId, null);
        }
        Connection connection = getItem(position);
        if (connection != null) {
            StyleableTextView nameLabel = (StyleableTextView) v.findViewById(R.id.joint_op);
            CircularImageView imageView = (CircularImageView) v.findViewById(R.id.joint_op_pic);
            // Binding is skipped if the layout lacks either view, leaving the row as it was
            // inflated.
            if (nameLabel != null && imageView != null) {
                nameLabel.setText(connection.getName());
                connection.getRecipient().loadImage(imageView);
            }
        }

        return v;
    }

    /**
     * For each id, lowercased and trimmed, scans every connection for an equal getId and adds its
     * conversation id unless the list already holds it. For example, " AB " is compared as "ab".
     * An id with no matching connection adds nothing.
     */
    public List<Long> getCoversationIds(List<String> _mentions, List<String> _ids) {
        List<Long> ids = new ArrayList<>();
        for (int j = 0; j < _ids.size(); j++) {
            String id = _ids.get(j);
            id = id.toLowerCase().trim();

            for (int i = 0; i < mConnections.size(); i++) {
                Connection connection = mConnections.get(i);
                if (id.equals(connection.getId())) {
                    if (!ids.contains(connection.getConversation_id()))
                        ids.add(Long.valueOf(connection.getConversation_id()));
                }
            }
        }
        return ids;
    }

    /**
     * Creates the callback once, so each load and its HighThereAES share one instance.
     */
    private ConnectionsCallBack getConnectionsCallback() {
        if (mConCallback == null) {
            mConCallback = new ConnectionsCallBack();
        }
        return mConCallback;
    }

    private void getConnectionList() {
        // A new HighThereAES for each load; the callback keeps it to decrypt the reply.
        final HighThereAES highThereAES = new HighThereAES();
        getConnectionsCallback().setHighThereAES(highThereAES);

        // The connections request is sent once the encryption key is available.
        highThereAES.setmAESListener(new HighThereAES.AESListener() {
            @Override
            public void onKeyReady(boolean isReady) {
                if (isReady) {
                    // Requests page 1 with a page size of 10000 and the "approved" status, passing
                    // the key result from getAppResult.
                    ApiClient.getClient().connections(1, 10000, "approved", highThereAES.getAppResult(), getConnectionsCallback());
                }
            }
        });

        // Must come after the listener is set, because onKeyReady is the only place the request is
        // sent.
        highThereAES.getKey();

    }

    @Override
    public void addAll(Collection<? extends Connection> collection) {
        // Passes to ArrayAdapter's own storage, while getCount and getItem here read mConnections
        // or mFilterConnections instead.
        super.addAll(collection);
    }

    @Override
    public Connection getItem(int position) {
        if (!isFiltered) {
            return mConnections.get(position);
        } else {
            return mFilterConnections.get(position);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view can ask before the first load finishes.
        int count = 0;
        if (!isFiltered) {
            if (mConnections != null)
                count = mConnections.size();
        } else {
            if (mFilterConnections != null)
                count = mFilterConnections.size();
        }
        return count;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // Puts the connection's name into the text field when a suggestion is picked.
            return ((Connection) resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults newFilterResults = new FilterResults();
            if (constraint != null && constraint.length() > 0) {

                // Matching is a case-insensitive prefix test on the trimmed name. Constraint "Jo"
                // matches " john " but not "Ajo".
                CharSequence newLabel = constraint.toString().toLowerCase();
                ArrayList<Connection> auxData = new ArrayList<>();
                for (int i = 0; i < mConnections.size(); i++) {
                    Connection connection = mConnections.get(i);
                    String name = connection.getName().trim();
                    if (name.toLowerCase().startsWith(newLabel.toString())) {
                        auxData.add(connection);
                    }
                }
                // performFiltering runs off the UI thread, so isFiltered, which getCount and
                // getItem read, is set in publishResults together with the list.
                newFilterResults.count = auxData.size();
                newFilterResults.values = auxData;
            } else {
                // With no constraint the whole list is returned, and publishResults stores it back
                // into mConnections.
                newFilterResults.count = mConnections.size();
                newFilterResults.values = mConnections;
            }
            return newFilterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Connection> resultData = (ArrayList<Connection>) results.values;
            // A null or empty constraint switches getCount and getItem back to the full list.
            isFiltered = constraint != null && constraint.length() > 0;
            if (isFiltered) {
                mFilterConnections = resultData;
            } else {
                mConnections = resultData;
            }
            notifyDataSetChanged();
        }
    };

    private class ConnectionsCallBack extends AESCallBack {

        @Override
        public void success(JsonElement jsonElement, Response response) {
            Gson gson = new Gson();
            try {
                // Expects an object with a "connections" array and a "page" number. A reply of
                // another shape throws IllegalStateException, which is logged below.
                JsonArray jArray = jsonElement.getAsJsonObject().get("connections").getAsJsonArray();
                List<Connection> connections = gson.fromJson(
                        jArray, new TypeToken<List<Connection>>() {
                        }.getType());

                // Page 1 or lower replaces the list; later pages are appended to the existing one.
                if (jsonElement.getAsJsonObject().get("page").getAsInt() <= 1) {
                    mConnections = connections;
                } else {
                    if (mConnections != null && connections != null) {
                        mConnections.addAll(connections);
                    }
                }

                // Decryption runs over the whole combined list after each page. If it throws
                // GeneralSecurityException, mConnections still holds the undecrypted data assigned
                // above.
                mConnections = getHighThereAES().decryptConnections(mConnections);
            } catch (IllegalStateException ex) {
                Log.e("CONNECTIONS", "Error loading connections list");
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
        }

        /**
         * A failed request leaves the list as it was.
         */
        @Override
        public void failure(RetrofitError retrofitError) {
        }
    }
}
