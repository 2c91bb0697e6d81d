/*
 * Fragment that shows the user's connections, with a spinner that switches between a friends tab
 * and a requests tab, a search box, and an edit mode for deleting several connections at once.
 * Fetching goes through the host ProfileActivity: loadContent and reloadContent ask it for a page
 * with updateConnectionsList, and connectionListUpdated later reads the result back with
 * getConnectionList, filters it for the current tab and hands it to the child
 * ConnectionsPageFragment. A broadcast receiver, registered in onResume and unregistered in
 * onPause, refreshes the list on list-update or message-received broadcasts. In edit mode, tapped
 * connections collect in mSelected, and deleting sends one API request per selected item.
 */
package com.solrelix.highthere.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.activities.SearchActivity;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.gcm.GcmIntentService;
import com.solrelix.highthere.listeners.DrawerToggleListener;
import com.solrelix.highthere.listeners.HighThereListener;
import com.solrelix.highthere.listeners.OnSpinnerStateChangedListener;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.views.CustomSpinner;
import com.solrelix.highthere.views.StyleableEditText;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class ConnectionsFragment extends BaseHighThereFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, OnSpinnerStateChangedListener {

	public static String TAG = "Connections Fragment";
	private CustomSpinner mSpinner;
	private StyleableEditText searchView;
	/**
	 * While true, connectionListUpdated ignores updates, so the list and the user's selections
	 * stay as they are during editing.
	 */
	private boolean mEditMode;
	/**
	 * Connections tapped in edit mode; it is cleared whenever edit mode is entered or left.
	 */
	private List<Connection> mSelected;
	/**
	 * Unfiltered list last read from ProfileActivity; it is null until connectionListUpdated first
	 * runs with a view present.
	 */
	private List<Connection> mConnections;
	/**
	 * One-based page number sent to the activity; a fresh load resets it to 1.
	 */
	private int mCurrentPage;
	private DrawerToggleListener mCallback;
	private HighThereListener mHighThereCallback;
	private BroadcastReceiver mReceiver;
	/**
	 * Child list fragment, created once and reused on later resumes; the search watcher and the
	 * spinner reach its adapter and progress bar through this field.
	 */
	private ConnectionsPageFragment mFragment;
	/**
	 * Tab index restored to the spinner in onResume and compared against the new tab in
	 * needReload.
	 */
	private int mLastPosition = 0;

    /**
     * Spinner positions of the two tabs; the same index is also passed to updateConnectionsList as
     * the list type.
     */
    public static final int FRIENDS  = 0;
	public static final int REQUESTS = 1;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts sit in one try, so a host lacking either interface makes attachment fail with
		// a ClassCastException.
		try {
			mCallback = (DrawerToggleListener) activity;
			mHighThereCallback = (HighThereListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CreateProfileListener");
		}

	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume; isAdded guards against getActivity returning
		// null.
		if(isAdded())
			getActivity().unregisterReceiver(mReceiver);
		super.onPause();	
	}



	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the host references so nothing calls into an activity that is no longer attached.
		mCallback = null;
		mHighThereCallback = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.connections_layout, null);

		searchView = (StyleableEditText) rootView.findViewById(R.id.search_view);

		rootView.findViewById(R.id.bt_menu).setOnClickListener(this);
		rootView.findViewById(R.id.bt_edit).setOnClickListener(this);
		rootView.findViewById(R.id.bt_delete_connections).setOnClickListener(this);

		mSpinner = (CustomSpinner) rootView.findViewById(R.id.connections_spinner);
		mSpinner.setOnItemSelectedListener(this);
		mSpinner.setSpinnerStateChangedListener(this);
		// Selection and edit state start fresh with each new view, and paging starts at page 1.
		mSelected = new ArrayList<Connection>();
		mEditMode = false;
		mCurrentPage = 1;


		// The retained instance keeps mConnections, mFragment and mLastPosition across
		// configuration changes, so onResume can reuse them.
		setRetainInstance(true);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The text is cleared before the watcher is attached, so this reset does not trigger
		// filtering while mFragment may still be null on first creation.
		searchView.setText("");

		searchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d(TAG, "onText: " + s.toString());
				// Each keystroke filters the child adapter locally; no request is sent.
				mFragment.mAdapter.getFilter().filter(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Log.d(TAG, "b4: " + s.toString());
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				Log.d(TAG, "after: " + s.toString());
				
			}
		});
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// The query is lowercased and opens a search only at three or more characters;
					// shorter queries are still reported as handled. For example, "Al" is
					// swallowed, while "Ali" clears the box and searches for "ali".
					String query = searchView.getText().toString().toLowerCase();
					if(query.length() >= 3) {
						searchView.setText("");
						performSearch(query);
					}
					handled = true;
				}
				return handled;
			}
		});
		
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Builds a standard Android search intent, carrying the query in the SearchManager.QUERY
	 * extra, and opens SearchActivity with it.
	 */
	private void performSearch(String query) {
		Intent intent = new Intent(getActivity(), SearchActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		startActivity(intent);
	}




	@Override
	public void onResume() {
		super.onResume();
		if(mFragment == null) {
			mFragment = new ConnectionsPageFragment();
		}
		FragmentManager fm = getChildFragmentManager();
		// Uses replace rather than add, so repeated resumes never stack copies of the list
		// fragment.
		fm.beginTransaction().replace(R.id.connections__list_container, mFragment).commit();

        String[] array = getResources().getStringArray(R.array.connections_tabs);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.connections_spinner_item, R.id.spinner_text, array);
        mSpinner.setAdapter(adapter);
        // Restores the last tab after rebuilding the adapter on each resume.
        mSpinner.setSelection(mLastPosition);
        // When a list is already cached, it is shown filtered right away; both branches also
        // request page 1 again.
        if(mConnections != null && !mConnections.isEmpty()) {
            filterConnections(mSpinner.getSelectedItemPosition());
			loadContent(false);
        }  else {
            loadContent(false);
        }


        NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the status-bar notification posted under id 0 once the list is on screen.
        nm.cancel(0);
        
        // The receiver is built once and re-registered on every resume.
        if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
                    // A list update re-reads the list from the activity, while a new message
                    // requests page 1 again.
                    if(ProfileActivity.CONNECTIONS_LIST_UPDATED.equals(intent.getAction()))
                        connectionListUpdated();
                    else if(GcmIntentService.MESSAGE_RECEIVED.equals(intent.getAction()))
                        loadContent(false);
				}
			};
		}


        // Listen for connection list updates and incoming messages
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ProfileActivity.CONNECTIONS_LIST_UPDATED);
        mFilter.addAction(GcmIntentService.MESSAGE_RECEIVED);
        getActivity().registerReceiver(mReceiver, mFilter);



	}

	/**
	 * Moves to the next page when nextPage is true and back to page 1 otherwise, then asks for 20
	 * items of the selected tab; starting fresh, two nextPage calls request page 3. This only asks
	 * the activity; the shown list changes when connectionListUpdated runs.
	 */
	public void loadContent(boolean nextPage) {
		if (isAdded()) {
			ProfileActivity activity = (ProfileActivity) getActivity();
			if(nextPage) {
				mCurrentPage++;
			} else {
				mCurrentPage = 1;
			}
			activity.updateConnectionsList(mCurrentPage, 20, mSpinner.getSelectedItemPosition());
		}
	}

	/**
	 * Asks for page 1 sized to count, so one request can cover everything still listed; for
	 * example, count 22 fetches 22 items in one page.
	 */
	public void reloadContent(int count) {
		if (isAdded()) {
			ProfileActivity activity = (ProfileActivity) getActivity();
			activity.updateConnectionsList(1, count, mSpinner.getSelectedItemPosition());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_menu:
			mCallback.openDrawer();
			break;
		
		case R.id.bt_edit:
			setEditMode(!mEditMode);
			break;
			
		case R.id.bt_delete_connections:
			deleteItems();
			break;
		default:
			break;
		}

	}

	/**
	 * Sends one request per selected item: chat connections are deleted by id, and the rest go
	 * through meetPass with the sender id as a string. Only the request for the last index gets a
	 * callback that reloads. An empty selection sends nothing and stays in edit mode.
	 */
	private void deleteItems() {
		for (int i = 0; i < mSelected.size(); i++) {
			boolean lastItem = false;
			if(i == mSelected.size() - 1) {
				lastItem = true;
			}
			Connection  connection = mSelected.get(i);
			if(connection.isChat()) {
				ApiClient.getClient().deleteConnections(connection.getId(), new DeleteConnectionsCallback(lastItem));
			} else {
				ApiClient.getClient().meetPass(connection.getSenderId()+"", new DeleteConnectionsCallback(lastItem));
			}
		}
	}



	/**
	 * mEditMode is assigned first, so that when editing ends, connectionListUpdated at the end is
	 * not blocked by the editing guard. Leaving edit mode also clears each connection's selected
	 * flag before redrawing.
	 */
	private void setEditMode(boolean editMode) {
		mEditMode = editMode;
		if(mEditMode) {
			mSelected.clear();
			getView().findViewById(R.id.bt_delete_connections).setVisibility(View.VISIBLE);
            ((Button)getView().findViewById(R.id.bt_edit)).setText(R.string.cancel);
			updateSelectionCounter(0);
		} else {
			mSelected.clear();
			getView().findViewById(R.id.bt_delete_connections).setVisibility(View.GONE);
            ((Button)getView().findViewById(R.id.bt_edit)).setText(R.string.edit);
			for (Connection connection : mConnections) {
				connection.setSelected(false);
			}
			connectionListUpdated();
		}
	}

	public void loadChat(Fragment fragment) {
		// commitAllowingStateLoss lets this run even after the activity has saved its state, and
		// the back stack entry lets Back return to the list.
		getFragmentManager().beginTransaction().replace(R.id.container, fragment, ChatFragment.TAG)
		.addToBackStack("").commitAllowingStateLoss();
	}

	public void loadProfile(User user) {
		loadConnectionProfile(user, true);
	}

	public void meetPeople() {
		Fragment fragment = new MeetPeopleFragment();
		// No back stack entry is added, so Back does not return to this list.
		getFragmentManager().beginTransaction().replace(R.id.container, fragment, MeetPeopleFragment.TAG).commit();
	}


	public void connectionListUpdated() {
		
		// Skipped while editing, or when the view is gone, since it touches views and would
		// replace the list being edited.
		if(!mEditMode && getView() != null) {
			ProfileActivity activity = (ProfileActivity) getActivity();
			mConnections = activity.getConnectionList();
			// The edit button is hidden when there is nothing to edit.
			if(mConnections.isEmpty()) {
				getView().findViewById(R.id.bt_edit).setVisibility(View.GONE);
			} else {
				getView().findViewById(R.id.bt_edit).setVisibility(View.VISIBLE);
			}
			filterConnections(mSpinner.getSelectedItemPosition());
		}
	}

	public boolean isEditing() {
		return mEditMode;
	}

	public void updateSelectionCounter(int size) {
		// getQuantityString picks the plural form for size and also inserts size into the text.
		String deleteText = getResources().getQuantityString(R.plurals.delete_items, size, size);
		((Button)getView().findViewById(R.id.bt_delete_connections)).setText(deleteText);
	}

	/**
	 * Toggles the connection's membership in mSelected, marks selected rows light blue and
	 * unselected rows white, then refreshes the delete counter.
	 */
	public void updateConnectionList(Connection connection, View view) {
		if (mSelected.contains(connection)) {
			connection.setSelected(false);
			mSelected.remove(connection);
			view.setBackgroundColor(Color.WHITE);
		} else {
			connection.setSelected(true);
			mSelected.add(connection);
			view.setBackgroundColor(getResources().getColor(R.color.light_blue));
		}

		updateSelectionCounter(mSelected.size());
	}
	
	private class DeleteConnectionsCallback  extends BaseCallback {

		/**
		 * True only for the callback of the last item sent in deleteItems.
		 */
		private boolean mReloadList = false;
		public DeleteConnectionsCallback(boolean reloadList) {
			mReloadList = reloadList;
		}

		@Override
		public void success(JsonElement jsonElement, Response response) {
			if(mReloadList) {
				setEditMode(false);
				reloadContent(mConnections.size() - mSelected.size());	
			}
			

		}
	}
	
	// Skips the selection callback fired when the spinner is first populated
	boolean mInitialSelectionSkipped = false;
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		// After the skipped first call, each selection either reloads or refilters, records the
		// tab and shows the child's progress bar.
		if (mInitialSelectionSkipped) {
			if(needReload(position)) {
				mCurrentPage = 1;
				loadContent(false);
			} else {
				filterConnections(position);
			}
			mLastPosition = position;
			mFragment.mProgressBar.setVisibility(View.VISIBLE);
		}
		mInitialSelectionSkipped = true;
	}

	private boolean needReload(int position) {
		// True when either the previous tab or the new one is the friends tab or the requests tab.
		return mLastPosition == FRIENDS  || position == FRIENDS
					|| mLastPosition == REQUESTS || position == REQUESTS;
	}

	/**
	 * FRIENDS keeps connections that are not pending and uses the friends layout; REQUESTS passes
	 * every connection with the other layout. Any other position pushes an empty list, and a null
	 * mConnections changes nothing.
	 */
	private void filterConnections(int position) {
		if(mConnections != null) {
			List<Connection> filtered = new ArrayList<Connection>();
			Bundle args = new Bundle();
			switch (position) {

				case FRIENDS:
					for (Connection connection : mConnections) {
						if(!connection.isPending()) {
							filtered.add(connection);
						}
					}
					mFragment.updateLayout(true);
					break;
				case REQUESTS:
					for (Connection connection : mConnections) {
						filtered.add(connection);
					}
					mFragment.updateLayout(false);
					break;
				default: 
					break;
			}
			mFragment.setListItems(filtered);
		}
	}


	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	@Override
	public void onSpinnerOpened() {
		// Keeps the spinner's selected flag in step with whether its dropdown is open.
		mSpinner.setSelected(true);
	}

	@Override
	public void onSpinnerClosed() {
		mSpinner.setSelected(false);
	}



}
