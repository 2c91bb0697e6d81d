/*
 * Shows a one-to-one chat with a single connection. It lists the messages, sends new ones, loads
 * older pages on pull-to-refresh and reloads the newest page when a local NEW_MESSAGE broadcast
 * arrives. The host must call setConnection before onResume, which takes the conversation id from
 * the connection or fetches it from the API before the first load. Every load or send first asks a
 * new HighThereAES for a key and calls the API only once the key is ready. Loaded messages are
 * decrypted, merged into mMessages, sorted and shown, and any that are unread are then marked as
 * read on the server.
 */
package com.solrelix.highthere.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.ChatActivity;
import com.solrelix.highthere.activities.JointDetailActivity;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.adapters.ChatAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.listeners.HighThereListener;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.Message;
import com.solrelix.highthere.model.UniqueArrayList;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.AESCallBack;
import com.solrelix.highthere.utils.ApplicationData;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.GCMPrefs;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.utils.HighTherePrefs;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.utils.Util;
import com.solrelix.highthere.views.StyleableTextView;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as its own listener for clicks, the Enter key, text changes, pull-to-refresh and joint
 * links from ChatAdapter, so every UI event goes through the methods below.
 */
public class ChatFragment extends BaseHighThereFragment implements
		View.OnClickListener, View.OnKeyListener, TextWatcher,
		SwipeRefreshLayout.OnRefreshListener,ChatAdapter.ChatInterface {

	private static final String CONNECTION = "CURRENT_CONNECTION";
	public static final String TAG = "CHAT_FRAGMENT";
	/**
	 * Period in seconds, also used as the initial delay in startMessageReload.
	 */
	private static final int CHAT_REFRESH_RATE = 6;
	/**
	 * The first load asks for 40 messages; later reloads and older pages ask for 20.
	 */
	private static final int INIT_MESSAGE_COUNT = 40;
	private static final int RELOAD_MESSAGE_COUNT = 20;

	private ScheduledExecutorService mExecutorService;
	private ListView mListview;
	private ChatAdapter mAdapter;
	private EditText mEditText;
	private View mChatHeader;
	private HighThereListener mConnectionCallback;
	ProgressBar mProgressBar;
	private StyleableTextView userFirstName;
	private TextView userDistance;

	private Connection mConnection;
	/**
	 * Zero means the id is not known yet; onResume treats any value above zero as known.
	 */
	private long mConversationId = 0;
	/**
	 * Stays null until the first load reaches updateMessageList; getOlderMessages relies on this.
	 */
	private List<Message> mMessages;
	private ImageButton mSendChatButton;

	private ImageButton optionsBtn;
	private ImageButton backArrowBtn;
	private ProgressBar mProgressbar;
	private SwipeRefreshLayout mRefreshLayout;
	/**
	 * Created in onActivityCreated, registered in onResume and unregistered in onPause.
	 */
	BroadcastReceiver mRefreshBroadcast;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host activity must implement HighThereListener, or attaching fails with a
			// ClassCastException.
			mConnectionCallback = (HighThereListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement MeetListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared here so the options click skips the report once the fragment is detached.
		mConnectionCallback = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater
				.inflate(R.layout.chat_layout, container, false);
		userFirstName = (StyleableTextView) rootView
				.findViewById(R.id.tv_user_first_name);
		userFirstName.setOnClickListener(this);

		userDistance = (TextView) rootView.findViewById(R.id.tv_user_distance);

		mSendChatButton = (ImageButton) rootView.findViewById(R.id.send_chat);
		mSendChatButton.setOnClickListener(this);
		// Starts disabled; afterTextChanged turns it on once the field holds text.
		mSendChatButton.setEnabled(false);
		mProgressbar = (ProgressBar) rootView.findViewById(R.id.progress_1);
		optionsBtn = (ImageButton) rootView.findViewById(R.id.bt_options);
		optionsBtn.setOnClickListener(this);

		backArrowBtn = (ImageButton) rootView.findViewById(R.id.bt_back_arrow);
		backArrowBtn.setOnClickListener(this);

		mListview = (ListView) rootView.findViewById(R.id.chat_listview);
		mChatHeader = inflater.inflate(R.layout.chat_header, null);
		// Passing false for isSelectable keeps the header from being clicked or selected.
		mListview.addHeaderView(mChatHeader, null, false);
		mListview.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.chat_back));
		mEditText = (EditText) rootView.findViewById(R.id.et_chat);
		mEditText.addTextChangedListener(this);
		mEditText.setOnKeyListener(this);

		mRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_refresh_layout);
		mRefreshLayout.setOnRefreshListener(this);

		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_2);
		// Spins while messages load; updateMessageList hides it after each update.
		mProgressBar.setIndeterminate(true);
		mProgressBar.setProgress(0);
		mProgressBar.setMax(100);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built here, before the first onResume registers it. Each NEW_MESSAGE broadcast reloads
		// page 1 of 20 messages.
		mRefreshBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(GCMPrefs.NEW_MESSAGE)) {
					loadMessages(mConversationId, 1, RELOAD_MESSAGE_COUNT);
				}
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a connection nothing is loaded, shown or registered.
		if (mConnection == null)
			return;
		if (getActivity() instanceof ProfileActivity) {
			((ProfileActivity) this.getActivity()).closeDrawer();
		}
		userFirstName.setText(mConnection.getName());
		mConversationId = mConnection.getConversation_id();
		// A known id loads at once. Otherwise the id is fetched, and its callback starts the first
		// load.
		if (mConversationId > 0) {
			firstLoad();
		} else {
			getConversationId();
		}
		User me = UserHelper.getCurrentUser();
		String miles;
		try {
			double distance = me.distanceTo(mConnection.getRecipient());
			// Distances under one are raised to one, so 0.3 shows "1" and 2.6 rounds to "3", each
			// followed by the miles_away string.
			if (distance < 1.0)
				distance = 1.0;
			miles = Math.round(distance) + " "
					+ getString(R.string.miles_away);
		} catch (NumberFormatException nfe) {
			miles = "? " + getString(R.string.miles_away);
		} catch (NullPointerException npe) {
			miles = " ? " + getString(R.string.miles_away);
		}
		userDistance.setText(miles);
		loadHeaderInfo();
		// Tells GCMPrefs whose chat is open. onPause resets this to NONE.
		GCMPrefs.inChatWith(mConnection.getName());
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mRefreshBroadcast,
				new IntentFilter(GCMPrefs.NEW_MESSAGE));
	}

	private void loadHeaderInfo() {
		if (isDetached())
			return;
		User me = UserHelper.getCurrentUser();
		String interests = Util.getSimilarText(ApplicationData.getAppContext(),
				me, mConnection.getRecipient());
		// When there is no similar-interests text, the header shows the recipient's status and
		// interests from getInterestInText.
		if (TextUtils.isEmpty(interests)) {
			interests = getInterestInText();
			((TextView) mChatHeader.findViewById(R.id.tv_chat_similar))
					.setText(interests);
		} else {
			// show similar interests
			((TextView) mChatHeader.findViewById(R.id.tv_chat_similar))
					.setText(interests);
		}
	}

	public void getConversationId() {
		ApiClient.getClient().getConversationId(mConnection.getRecipient().getId(), new BaseCallback() {
			@Override
			public void success(JsonElement jsonObject, Response response) {
				// The reply must be a JSON object with a numeric "conversation_id".
				mConversationId = jsonObject.getAsJsonObject().get("conversation_id").getAsLong();
				firstLoad();
			}
		});
	}

	private void startMessageReload() {
		// Each call makes a new single-thread executor that reloads page 1 every 6 seconds,
		// starting after 6 seconds; onStop shuts it down.
		mExecutorService = Executors.newSingleThreadScheduledExecutor();
		mExecutorService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "REFRESH");
				loadMessages(mConversationId, 1, RELOAD_MESSAGE_COUNT);
			}
		}, CHAT_REFRESH_RATE, CHAT_REFRESH_RATE, TimeUnit.SECONDS);
	}

	public void setConnection(Connection connection) {
		mConnection = connection;

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.send_chat:
			sendMessage();
			break;
		case R.id.bt_options:
			if (mConnectionCallback != null)
				mConnectionCallback.onReport(mConnection.getRecipient(), true);
			break;
		case R.id.bt_back_arrow:
			getActivity().finish();
			break;
		case R.id.tv_user_first_name:
			loadUserProfile(mConnection.getRecipient(), true);
			break;
		default:
			break;
		}
	}

	public void loadUserProfile(User user, boolean conected) {
		// The chat is hosted by ChatActivity or, as onResume allows for, by ProfileActivity.
		if (getActivity() instanceof ChatActivity) {
			((ChatActivity) getActivity()).loadUserProfile(user);
		} else if (getActivity() instanceof ProfileActivity) {
			((ProfileActivity) getActivity()).loadUserProfile(user, conected);
		}
	}

	/**
	 * Sends a message and reloads the thread with the new update
	 */
	private void sendMessage() {
		// The field is cleared before the check, so whitespace-only input is dropped without a
		// request.
		String messageContent = mEditText.getText().toString();
		mEditText.getEditableText().clear();
		if (!TextUtils.isEmpty(messageContent.trim()) ) {
			// The spinner replaces the send button until the send callback restores it.
			mSendChatButton.setVisibility(View.INVISIBLE);
			mProgressbar.setVisibility(View.VISIBLE);
			Log.i(TAG, "sendMessage");
			HighThereAES highThereAES = new HighThereAES();
			final AESCallBack sendCallback = new AESCallBack() {
				@Override
				public void success(JsonElement jsonElement, Response response) {
					super.success(jsonElement, response);
					// On success the views are touched only while the fragment is added.
					if (isAdded()) {
						mSendChatButton.setVisibility(View.VISIBLE);
						mProgressbar.setVisibility(View.INVISIBLE);

						// Reloads the newest 20 messages so the one just sent appears.
						loadMessages(mConversationId, 1, RELOAD_MESSAGE_COUNT);

						HighTherePrefs.setMessageRead(true);
					}
				}

				@Override
				public void failure(RetrofitError error) {
					super.failure(error);
					mSendChatButton.setVisibility(View.VISIBLE);
					mProgressbar.setVisibility(View.INVISIBLE);
				}
			};
			// The callback gets the same HighThereAES instance that encrypts the message.
			sendCallback.setHighThereAES(highThereAES);
			highThereAES.setmAESListener(new HighThereAES.AESListener() {
				@Override
				public void onKeyReady(boolean isReady) {
					if (isReady) {
						String msg = "";
						try {
							msg = highThereAES.encryptMessage(messageContent);
						}catch (GeneralSecurityException e){e.printStackTrace();}
						Log.i(TAG, "onKeyReady: " + msg);
						ApiClient.getClient().sendMessage(msg,
								mConversationId, highThereAES.getAppResult(), sendCallback);

					}
				}
			});
			// Starts the key request. The message is encrypted and sent only if onKeyReady reports
			// true.
			highThereAES.getKey();

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getView() != null) {
			Util.hideSoftKeyboard(getActivity(), mEditText);
		}
		GCMPrefs.inChatWith(GCMPrefs.NONE);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mRefreshBroadcast);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Shuts down the executor only if one was created and is still running.
		if (mExecutorService != null && !mExecutorService.isShutdown())
			mExecutorService.shutdown();

	}

	/**
	 * Marks messages in a conversation a read
	 * 
	 * @param unreadMessages
	 *            - the messages to be marked as read
	 */
	private void markMessageAsRead(List<Message> unreadMessages) {
		if (isAdded() && unreadMessages != null && !unreadMessages.isEmpty()) {
			// Ids are joined with commas, so ids 5, 9 and 12 are sent as "5,9,12".
			List<Long> ids = new ArrayList<>();
			for (Message msg : unreadMessages) {
				ids.add(msg.getId());
			}

			ApiClient.getClient().messageMarkAsRead(mConversationId,
					TextUtils.join(",", ids), new Callback<JsonElement>() {
						@Override
						public void success(JsonElement jsonElement,
								Response response) {
							// Failures are ignored, and the same messages are found unread again
							// on the next update.
							HighTherePrefs.setMessageRead(true);

						}

						@Override
						public void failure(RetrofitError error) {
						}
					});

		}
	}

	/**
	 * A callback of its own for each load, so overlapping loads each read their answer with
	 * their own key.
	 * 
	 * @return the callback for loading messages
	 */
	public AESCallBack getCallback() {
		return new LoadMessagesCallback();
	}

	/**
	 * Update the Listview with the Messages received from the ApiCalll
	 * 
	 * @param messages
	 *            - the messages retrieved from the Api Call
	 */
	private void updateMessageList(List<Message> messages) {

		// The list is rebuilt when nothing has loaded yet, or when the ListView has no adapter, as
		// happens after onCreateView builds a new view while mAdapter is still set.
		if (mMessages == null || mAdapter == null
				|| mListview.getAdapter() == null) {
			mMessages = new UniqueArrayList<>();
			mMessages.addAll(messages);
			mAdapter = new ChatAdapter(getActivity(), R.layout.chat_item_layout,
					mMessages, mConnection, this);
			mAdapter.setmChatInterface(this);
			Collections.sort(mMessages);
			mListview.setAdapter(mAdapter);
			// Scrolls to the end of the list on the first display.
			if (!mAdapter.isEmpty())
				mListview.setSelection(mAdapter.getCount() - 1);

		} else {
			// When either list is empty, the incoming page is added only if nothing is held yet;
			// an empty page changes nothing.
			if (mMessages.isEmpty() || messages.isEmpty()) {
				if (mMessages.isEmpty()) {
					mMessages.addAll(messages);
					mAdapter.notifyDataSetChanged();
				}
			} else {
				// Remembers the first incoming message. If sorting puts older messages above it,
				// the list scrolls so it sits at the top, keeping the reader's place.
				Message firstVisible = messages.get(0);
				boolean updatedMessages = mMessages.addAll(messages);

				// The addAll result tells whether anything new was merged; when nothing changed,
				// no sort, refresh or scroll happens.
				if (updatedMessages) {
					Collections.sort(mMessages);
					boolean didMessageUpdate = !mMessages.get(0).equals(
							firstVisible);
					mAdapter.notifyDataSetChanged();
					if (didMessageUpdate) {
						mListview.setSelectionFromTop(
								mMessages.indexOf(firstVisible), 0);
					}
				}
			}
		}
		if (mMessages != null) {
			List<Message> unreadMessages = getUnreadMessages();
			markMessageAsRead(unreadMessages);
		}
		// Posted through the ListView so the spinner is hidden on the UI thread.
		mListview.post(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		});

	}

	/**
	 * Returns a string describing interest in this user's status and similar
	 * interests
	 * 
	 * @return the interest in text
	 */
	public String getInterestInText() {
		// Builds "<name> <is_interested> <status>", a newline, and then the similar-interest text.
		String text = mConnection.getName() + " " + getString(R.string.is_interested) + " ";

		text += mConnection.getRecipient().getStatus();
		text += "\n";
		text += Util.getSimilarInterestText(getActivity(), UserHelper.getCurrentUser(),
				mConnection.getRecipient());

		return text;
	}

	/**
	 * Gets unread messages from the current conversation
	 * 
	 * @return the unread messages
	 */
	private List<Message> getUnreadMessages() {
		List<Message> unreadMessages = new ArrayList<Message>();
		// An empty result makes markMessageAsRead do nothing.
		if (isDetached() || mMessages == null || mMessages.isEmpty())
			return unreadMessages;

		User me = UserHelper.getCurrentUser();
		for (Message message : mMessages) {
			// Null entries are skipped; Message.unread decides for the current user.
			if (message != null && message.unread(me)) {
				unreadMessages.add(message);
			}
		}
		return unreadMessages;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key-down of Enter sends. Returning true consumes it, so no newline is typed.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
			sendMessage();
			return true;
		}
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any text enables the button, even spaces; sendMessage trims before sending.
		mSendChatButton.setEnabled(s.length() > 0);
	}
	
	@Override
	public void onRefresh() {
		getOlderMessages();
	}

	private void getOlderMessages() {
		if (isAdded()) {
			Log.d(TAG, "OLDER MESSAGES");
			// Before the first load has come there is nothing older to ask for.
			if (mMessages == null) {
				mRefreshLayout.setRefreshing(false);
				return;
			}
			int currentMessageCount  = mMessages.size();
			// Uses integer division. With 40 messages held, 40/20 = 2 and page 3 is requested;
			// with 45 held it is still page 3.
			int nPages  = currentMessageCount/RELOAD_MESSAGE_COUNT;
			loadMessages(mConversationId, nPages+1,
					RELOAD_MESSAGE_COUNT);

		}

	}

	private void firstLoad() {
		// The guard matters because getConversationId's callback may arrive after the fragment is
		// removed.
		if (isAdded()) {
			Log.d(TAG, "FIRST LOAD");
			loadMessages(mConversationId, 1, INIT_MESSAGE_COUNT);
		}
	}

	/**
	 * Callback class for loading messages
	 * 
	 */
	private class LoadMessagesCallback extends AESCallBack {
		@Override
		public void success(JsonElement json, Response response) {
		// Drops the reply when the fragment is detached or its view was never created.
		if (isDetached() || mListview == null)
			return;
			Gson gson = new Gson();
		// The reply must hold a "messages" array. A TypeToken gives Gson the generic List<Message>
		// type.
		JsonArray jArray = json.getAsJsonObject().get("messages")
				.getAsJsonArray();
			List<Message> mList = gson.fromJson(jArray,
				new TypeToken<List<Message>>(){}.getType());
			try {
			// Decrypts with the HighThereAES attached to this load, which fetched this request's
			// key.
			mList = getHighThereAES().decryptMessages(mList);
			}catch (GeneralSecurityException e){e.printStackTrace();}
		    if (isAdded()) {
			// Stops the pull-to-refresh spinner for whichever load finished.
			mRefreshLayout.setRefreshing(false);
			updateMessageList(mList);
			}
		}
		
		@Override
		public void failure(RetrofitError error) {
			super.failure(error);
			// Checks for the view first, since the refresh layout belongs to it.
			if (getView() != null) {
				mRefreshLayout.setRefreshing(false);
			}
		}
	}

	@Override
	public void viewJointDetail(long jointId) {
		// JointDetailActivity receives "fromChat" set to true and the joint's id as "jointId".
		Intent viewJointDetail = new Intent(getActivity(),
				JointDetailActivity.class);
		viewJointDetail.putExtra("fromChat", true);
		viewJointDetail.putExtra("jointId", jointId);
		startActivity(viewJointDetail);
	}

	private void loadMessages(final long convId, final int page, final int count) {
		HighThereAES highThereAES = new HighThereAES();
		// Every load gets its own callback, holding its own HighThereAES, and the request is only
		// made once the key is ready.
		final AESCallBack callBack = getCallback();
		callBack.setHighThereAES(highThereAES);
		highThereAES.setmAESListener(new HighThereAES.AESListener() {
			@Override
			public void onKeyReady(boolean isReady) {
				if (isReady) {
					// Conversation, page and count are captured when the load starts, and the
					// request sends them with the key's getAppResult value.
					ApiClient.getClient().getMessages(convId, page, count,highThereAES.getAppResult(), callBack);
				}
			}
		});
		// Starts the key request; getMessages is called only from onKeyReady when it reports true.
		highThereAES.getKey();

	}

}
