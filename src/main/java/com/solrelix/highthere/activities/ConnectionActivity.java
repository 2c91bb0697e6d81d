package com.solrelix.highthere.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.adapters.ConnectionsListAdapter;
import com.solrelix.highthere.adapters.ViewPagerAdapter;
import com.solrelix.highthere.listeners.FilterSearchListener;
import com.solrelix.highthere.listeners.HighThereListener;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.views.ReportDialog;
import com.solrelix.highthere.views.StyleableEditText;

import java.util.HashMap;
import java.util.Map;

/**
 * Legacy connections screen. ViewPagerAdapter builds its pages: ConnectionsListFragment for
 * requests (position 0, type 0) and chats (position 1, type 1), then GlobalConnectionFragment.
 * The list pages register their adapters here under their type and make themselves the search
 * listener, so the name field filters the list of the selected tab. Tapping search opens
 * SearchActivity for the selected tab, whose positions match its TYPE values (0 requests,
 * 1 buddies, 2 global).
 */
public class ConnectionActivity extends BaseHighThereFragmentActivity implements HighThereListener {

    public static final String TAG = "ConnectionActivity";

    /**
     * Position of the chats tab. The list pages take their position as their type, and a page of
     * chats registers its adapter under "1".
     */
    private static final int CHATS = 1;

    /**
     * Adapters of the list pages, keyed by "" + type.
     */
    private Map<String, ConnectionsListAdapter> mAdapters = new HashMap<>();
    private FilterSearchListener mSearchListener;

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private StyleableEditText mSearchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);

        mToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mSearchView = (StyleableEditText) findViewById(R.id.search_view);
        mSearchView.setFocusable(false);
        mSearchView.setFocusableInTouchMode(true);

        // ViewPagerAdapter reads one title per page, so the array has all three.
        CharSequence[] titles = new CharSequence[]{getString(R.string.tab_requests),
                getString(R.string.tab_chats), getString(R.string.global)};
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), titles));
        mViewPager.setCurrentItem(CHATS);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The typed text also applies to the list that comes into view.
                filter(mSearchView.getText().toString());
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // A blank query is consumed without searching, like on the buddies screen.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = mSearchView.getText().toString().toLowerCase().trim();
                    if (!TextUtils.isEmpty(query)) {
                        performSearch(query);
                        mSearchView.setText("");
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Filters the list of the selected tab by name. Nothing happens before a list page has
     * attached.
     */
    private void filter(String text) {
        if (mSearchListener != null) {
            mSearchListener.searchOnText(text, mViewPager.getCurrentItem());
        }
    }

    private void performSearch(String query) {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        intent.putExtra("TYPE", mViewPager.getCurrentItem());
        startActivity(intent);
    }

    public Map<String, ConnectionsListAdapter> getAdapters() {
        return mAdapters;
    }

    /**
     * Stores the adapter under "" + type, replacing the one stored before for that type.
     */
    public void addAdapters(ConnectionsListAdapter adapter, int type) {
        mAdapters.put("" + type, adapter);
    }

    public void setmSearchListener(FilterSearchListener searchListener) {
        mSearchListener = searchListener;
    }

    public void openChat(Connection connection) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("connection", connection);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * This screen sits on top of the main one, so Back (and the empty list's "meet people") only
     * closes it, without the base class's close-the-app question.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Called when the list's selection mode starts and again when it ends: the mode's bar takes
     * the toolbar's place meanwhile.
     */
    @Override
    public void manageToolBar() {
        if (mToolbar.getVisibility() == View.VISIBLE) {
            mToolbar.setVisibility(View.GONE);
        } else {
            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A user with a chat in progress is reported only after a confirmation; anyone else goes
     * straight to the report screen (request code 700).
     */
    @Override
    public void onReport(User user, boolean userProfile) {
        ReportDialog reportDialog = new ReportDialog(this, user);
        boolean chatInProgress = isChatInProgress(user);
        if (userProfile) {
            reportDialog.show(chatInProgress);
        } else if (chatInProgress) {
            reportDialog.showReportConfirmationDialog();
        } else {
            report(user);
        }
    }

    private boolean isChatInProgress(User user) {
        ConnectionsListAdapter chats = mAdapters.get("" + CHATS);
        if (chats != null) {
            for (int i = 0; i < chats.getCount(); i++) {
                Connection connection = chats.getItem(i);
                if (connection.isChat() && connection.getRecipient().getId() == user.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * Nothing on this screen connects, skips, rewinds or edits the profile.
     */

    @Override
    public void onFirstConnect(User user) {

    }

    @Override
    public void onConnect(User user) {

    }

    @Override
    public void onSkip(User user) {

    }

    @Override
    public void onRewind() {

    }

    @Override
    public void saveProfile() {

    }
}
