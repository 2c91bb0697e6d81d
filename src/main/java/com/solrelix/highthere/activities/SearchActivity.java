/*
 * Runs a user search of one of three kinds and shows the results in a paged, swipeable list that
 * loads the next page when the user stops scrolling at its end. A query comes from the launching
 * search intent or from the keyboard's search action and goes to findUsers. findUsers waits for an
 * AES key from HighThereAES, then calls one of three ApiClient searches with page size 20.
 * SearchCallBack parses, decrypts and merges the rows into mConnections, and setListItems hands
 * them to the adapter. mCurrentPage, mLoading, mConnections and mTotalCount are shared by the
 * scroll handling, the requests and the callback, so a change to one path must keep the others
 * consistent.
 */
package com.solrelix.highthere.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.R;
import com.solrelix.highthere.adapters.UsersListAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.AESCallBack;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.utils.HighTherePrefs;
import com.solrelix.highthere.views.StyleableEditText;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {

    public static final String TAG = "SearchActivity";
    public static boolean IS_LOG = true;
    ProgressBar mProgressBar;
    View empty;
    /**
     * Search kind from the intent's TYPE extra: 0 requests, 1 buddies, 2 global. It picks the API
     * call, the hint text, whether a tapped position is remembered, and the fromSearch extra.
     */
    int mType;
    StyleableEditText searchView;
    private SwipeMenuListView mListView;
    private UsersListAdapter mAdapter;
    /**
     * Rows from every page loaded so far. It is null until the first successful response, replaced
     * when a response's page is 1 or less, and appended to otherwise.
     */
    private List<Connection> mConnections;
    private int mCurrentVisibleItemCount;
    private int mCurrentFirstVisibleItem;
    private int mTotalItemCount;
    private int mCurrentScrollState;
    ImageButton backButton;
    /**
     * 1-based page sent with each request. loadMoreData raises it, a new keyboard query resets it
     * to 1, and a failed request steps it back.
     */
    private int mCurrentPage;
    /**
     * total_count from the last response. isScrollCompleted stops asking for more once the last
     * visible position equals it, and handleRows lowers it when a row is dropped.
     */
    public int mTotalCount;
    Toolbar toolbar;
    /**
     * True while a request is in flight, so repeated idle-scroll events don't start a second
     * request for the same page.
     */
    boolean mLoading;
    String mQueryString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);


        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        toolbar.setTitle("");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mCurrentPage = 1;

        empty = findViewById(R.id.empty_list_layout);

        mListView = (SwipeMenuListView) findViewById(R.id.search_result_list);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);

        // mConnections is still null here, so the list starts empty; rows arrive later through
        // swapItems in setListItems.
        mAdapter = new UsersListAdapter(this, R.layout.connection_item, mConnections, this);
        mListView.setAdapter(mAdapter);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_1);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);

        searchView = (StyleableEditText) findViewById(R.id.search_view);
        searchView.setFocusable(false);
        searchView.setFocusableInTouchMode(true);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled. The text is lowercased and
                // trimmed, and a blank query is ignored but the action is still consumed. The page
                // resets to 1 so the request starts a fresh list.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String query = searchView.getText().toString().toLowerCase().trim();
                    if (!TextUtils.isEmpty(query)) {
                        mQueryString = query;
                        mCurrentPage = 1;
                        findUsers(mQueryString, mType);
                    }
                    return true;
                }
                return false;
            }
        });

        Intent intent = getIntent();
        // Only a search intent starts a query on open. TYPE defaults to 1, so a missing extra
        // searches buddies. Without ACTION_SEARCH, mType stays 0 and no hint is set.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            int queryType = intent.getIntExtra("TYPE", 1);
            mType = queryType;
            mQueryString = query.trim();
            findUsers(mQueryString, queryType);

            switch (mType) {
                case 0:
                    searchView.setHint(getString(R.string.search_requests));
                    break;
                case 1:
                    searchView.setHint(getString(R.string.search_buddies));
                    break;
                case 2:
                    searchView.setHint(getString(R.string.search_global));
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleRows();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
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
     * Runs on resume. When a detail screen has set the prefs flag, it drops the row at the
     * position onItemClick saved. The flag is cleared first so the removal happens once per
     * return. The size check skips a stale position, e.g. a saved 5 with only 3 rows.
     */
    private void handleRows() {
        if (HighTherePrefs.getHighThereOnDetail()) {
            HighTherePrefs.setHighThereOnDetail(false);
            int position = HighTherePrefs.getHighThereOnSearchPosition();
            if (mConnections != null && position < mConnections.size()) {
                mConnections.remove(position);
                mAdapter.swapItems(mConnections);
                mTotalCount--;

                log("position: " + position);
            }
        }
    }

    /**
     * The spinner shows and mLoading is set before the key fetch, because the request itself only
     * starts inside onKeyReady.
     */
    private void findUsers(final String query, final int type) {
        mProgressBar.setVisibility(View.VISIBLE);
        mLoading = true;
        final HighThereAES highThereAES = new HighThereAES();
        highThereAES.setmAESListener(new HighThereAES.AESListener() {
            @Override
            public void onKeyReady(boolean ready) {
                if (ready) {
                    // The callback keeps this HighThereAES instance so success can decrypt the
                    // rows with the same key that signed the request.
                    SearchCallBack callBack = new SearchCallBack();
                    callBack.setHighThereAES(highThereAES);
                    try {
                        // A blank query, or a type other than 0, 1 or 2, sends no request.
                        if (query != null && !TextUtils.isEmpty(query)) {
                            log(query + " type: " + mType);
                            switch (type) {
                                case 0:
                                    ApiClient.getClient().searchRequest(query, mCurrentPage, 20,
                                            highThereAES.getAppResult(), callBack);
                                    break;
                                case 1:
                                    ApiClient.getClient().searchBuddies(query, mCurrentPage, 20,
                                            highThereAES.getAppResult(), callBack);
                                    break;
                                case 2:
                                    ApiClient.getClient().searchGlobal(query, mCurrentPage, 20,
                                            highThereAES.getAppResult(), callBack);
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        callBack.failure(RetrofitError.unexpectedError(null, e));
                    }
                } else {
                    // Without a key, the failure path runs as a network error so the page and
                    // loading state are restored the same way.
                    new SearchCallBack().failure(RetrofitError.networkError(null, new IOException("No key")));
                }
            }
        });

        // Starts the key fetch. The listener must already be set, since the result is delivered
        // only to it.
        highThereAES.getKey();
    }

    /**
     * Returns early on null items, e.g. a failure before any page has loaded. The empty view is
     * attached only here, so the empty layout can't appear before the first response.
     */
    public void setListItems(final List<Connection> items) {
        if (mListView == null || items == null) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        mLoading = false;
        mAdapter.swapItems(items);
        log("Show?");
        mListView.setEmptyView(empty);
        // Hiding the spinner is posted so it runs after the list has processed the new adapter
        // data.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                log("post?");
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                    mLoading = false;
                }
                /* scroll back to top on new query */
                if (mCurrentPage == 1 && items.size() > 0) {
                    mListView.setSelectionAfterHeaderView();
                    log("to top?");
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Global searches save the tapped position, so that handleRows can remove that row if the
        // detail screen sets the flag on return.
        Connection connection = mAdapter.getItem(position);
        openChat(connection);
        if (mType == 2) {
            HighTherePrefs.setHighThereOnSearchPosition(position);
        }
    }

    private static void log(String message) {
        if (IS_LOG) {
            Log.d(TAG, message);
        }
    }

    public void openChat(Connection connection) {
        if (connection.isChat()) {
            FlurryAgent.logEvent("View Chat");
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("connection", connection);
            startActivity(intent);
            log("is Chat");
        } else {
            loadUserProfile(connection.getRecipient());
            log("load profile");
        }
    }

    public void loadUserProfile(User user) {
        boolean from;

        // fromSearch is false for global searches and true for requests and buddies.
        if (mType == 2) {
            from = false;
        } else {
            from = true;
        }
        Intent intent = new Intent(this, ConnectionDetailActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("fromSearch", from);
        startActivity(intent);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only caches the counts, because onScrollStateChanged does not receive them and
        // isScrollCompleted needs them.
        mCurrentFirstVisibleItem = firstVisibleItem;
        mCurrentVisibleItemCount = visibleItemCount;
        mTotalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        mCurrentScrollState = scrollState;
        isScrollCompleted();
    }

    /**
     * Example: first visible 10 and 10 visible give lastItem 20. With 20 rows loaded and
     * total_count 45, 20 >= 20 and 20 != 45, so the next page loads once scrolling is idle and
     * nothing is in flight. With total_count 20, it stops.
     */
    private void isScrollCompleted() {
        final int totalCount = mTotalCount;
        final int lastItem = mCurrentFirstVisibleItem + mCurrentVisibleItemCount;
        if (lastItem >= mTotalItemCount && lastItem != totalCount) {
            if (mCurrentScrollState == SCROLL_STATE_IDLE) {
                if (!mLoading) {
                    mLoading = true;
                    /* load more data */
                    loadMoreData(true, mType);
                }
            }
        }
    }

    /**
     * isScrollCompleted always passes true. false would restart at page 1 with the same query.
     */
    public void loadMoreData(boolean hasMore, int type) {
        if (hasMore) {
            mCurrentPage += 1;
        } else {
            mCurrentPage = 1;
        }
        findUsers(mQueryString, type);
    }

    /**
     * AESCallBack carries the HighThereAES set in findUsers, which success uses to decrypt.
     */
    private class SearchCallBack extends AESCallBack {
        @Override
        public void success(JsonElement jsonElement, Response response) {
            log("type: " + mType);
            log("json: " + jsonElement.toString());
            Gson gson = new Gson();
            List<Connection> list;

            try {
                JsonArray jArray = new JsonArray();
                // A missing "connections" key yields an empty list rather than an error.
                if (jsonElement.getAsJsonObject().has("connections")) {
                    jArray = jsonElement.getAsJsonObject().get("connections").getAsJsonArray();
                }
                list = gson.fromJson(jArray, new TypeToken<List<Connection>>() {
                }.getType());

                // A missing "page" counts as 0, which replaces the list just as page 1 does.
                int page = 0;
                if (jsonElement.getAsJsonObject().has("page")) {
                    page = jsonElement.getAsJsonObject().get("page").getAsInt();
                }

                try {
                    list = getHighThereAES().decryptConnections(list);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }

                if (page <= 1) {
                    mConnections = list;
                } else if ((mConnections != null) && (list != null)) {
                    mConnections.addAll(list);
                }

                if (jsonElement.getAsJsonObject().has("total_count")) {
                    mTotalCount = jsonElement.getAsJsonObject().get("total_count").getAsInt();
                }

                log("callback finished");
                log("Size : " + mConnections.size());
                log("Total count : " + mTotalCount);

                setListItems(mConnections);
            } catch (IllegalStateException e) {
                log("Error loading connections list");
            }
        }

        @Override
        public void failure(RetrofitError error) {
            super.failure(error);
            log(error.toString());
            // The failed page is asked for again by the next scroll. The spinner and mLoading are
            // cleared even before any list has loaded, and re-showing the current list keeps it.
            if (mCurrentPage > 1) {
                mCurrentPage -= 1;
            }
            mProgressBar.setVisibility(View.GONE);
            mLoading = false;
            setListItems(mConnections);
        }
    }
}
