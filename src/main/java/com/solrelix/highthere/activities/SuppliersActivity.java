/*
 * Shows a list of people loaded from the server page by page, either suppliers or, when the
 * starting intent carries a "likes" extra, the users who liked one joint. Each load first asks a
 * new HighThereAES for a key; once the key is ready the API call runs, and its callback decrypts
 * the reply and passes it to setListItems or setListLikers. Paging is driven by the shared flags
 * mLoading, nextPage, noMore and pageNumber. isScrollCompleted sets the flags when the list stops
 * at its bottom, loadMoreData turns them into a request, and the setList methods append or replace
 * rows before clearing the flags on the next UI pass. Pull to refresh resets paging and reloads
 * the first page.
 */
package com.solrelix.highthere.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.R;
import com.solrelix.highthere.adapters.LikersAdapter;
import com.solrelix.highthere.adapters.SuppliersAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.SuppliersModel;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.AESCallBack;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.views.StyleableTextView;

import java.security.GeneralSecurityException;
import java.util.List;

import retrofit.client.Response;

public class SuppliersActivity extends AppCompatActivity implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, LikersAdapter.LikersInterface, SuppliersAdapter.SupplierInterface {

    StyleableTextView emptyTextView;
    View emptyView;
    ListView mListView;
    /**
     * Gates the private log helper; the Log.i call in isScrollCompleted bypasses it.
     */
    public static boolean IS_LOG = false;

    public static final String TAG = SuppliersActivity.class.getName();

    /**
     * Used by isScrollCompleted, which skips a bottom-of-list load when the last visible position
     * equals this count; this class never assigns it, so it stays 0 unless set from outside.
     */
    public int mTotalCount;

    /**
     * These three hold the latest values from onScroll, so onScrollStateChanged can test the
     * position when scrolling stops.
     */
    private int mCurrentFirstVisibleItem;
    private int mCurrentVisibleItemCount;
    private int mCurrentScrollState;
    private int mTotalItemCount;
    /**
     * True from the moment a scroll asks for more until the posted runnable in setListItems or
     * setListLikers clears it; while set, further bottom-of-list events are ignored.
     */
    private boolean mLoading;

    SwipeRefreshLayout mRefreshLayout;
    SuppliersAdapter mAdapter;
    LikersAdapter mLikersAdapter;
    /**
     * Joint whose likers are listed; read only when like is true.
     */
    long mJointId = 0;
    /**
     * Chosen once in onCreate; it picks the adapter, the request method and the result handler for
     * every later load and refresh.
     */
    boolean like = false;
    /**
     * True only for a scroll-triggered load. It makes loadMoreData advance pageNumber and makes
     * the result handlers append instead of replace.
     */
    boolean nextPage;
    /**
     * The first load and each refresh request page 0, while this counter restarts at 1. So the
     * first scroll-triggered load asks for page 2, the next for page 3, and so on.
     */
    private int pageNumber = 1;
    /**
     * Set when a reply contains no items; loadMoreData then stops requesting until refreshContent
     * clears it.
     */
    private boolean noMore = false;

    private static void log(String log) {
        if (IS_LOG)
            Log.d(TAG, log);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suppliers);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Entry animation; onBackPressed and the home button play the matching reverse pair.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_scale_to_min);

        mAdapter = new SuppliersAdapter(this);
        mAdapter.setmSupplierInterface(this);

        mLikersAdapter = new LikersAdapter(this);
        mLikersAdapter.setmLikeInterface(this);

        emptyView = findViewById(R.id.empty_view);
        emptyTextView = (StyleableTextView) emptyView.findViewById(R.id.tv_empty_state_text);

        mListView = (ListView) findViewById(R.id.supplier_list);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setEmptyView(emptyView);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pull_refresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                log("Refreshing");
                refreshContent();
            }
        });

        Intent intent = getIntent();

        // Likes mode needs the serialized JointModel under "JOINT"; its id is the key for every
        // likes request.
        if (intent.hasExtra("likes")) {
            getSupportActionBar().setTitle(getString(R.string.liked_this_joint));
            JointModel joint = (JointModel) intent.getSerializableExtra("JOINT");
            like = true;

            log("jointId: " + joint.getId());

            mJointId = joint.getId();
            // The request completes asynchronously after the key arrives, so the adapter set on
            // the next line is in place before results are delivered.
            getLikes(mJointId, 0);
            mListView.setAdapter(mLikersAdapter);

            emptyTextView.setText(getString(R.string.getting_likes));
        } else {
            getSuppliers(0);
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The same transition is applied after finishing, so back and home leave with the same
        // animation.
        finish();
        overridePendingTransition(R.anim.anim_scale_to_max, R.anim.anim_slide_out_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_connection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled here; every other item goes to the default handling.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id != android.R.id.home)
            return super.onOptionsItemSelected(item);

        finish();
        overridePendingTransition(R.anim.anim_scale_to_max, R.anim.anim_slide_out_right);

        return true;
    }

    /**
     * The connected flag travels to ConnectionDetailActivity as the "fromSearch" extra.
     */
    public void loadUserProfile(User user, boolean connected) {
        //Go to user profile
        Intent userIntent = new Intent(SuppliersActivity.this, ConnectionDetailActivity.class);
        userIntent.putExtra("user", user);
        userIntent.putExtra("fromSearch", connected);
        startActivity(userIntent);
    }


    private void refreshContent() {
        log("pull to refresh");
        // Clearing noMore lets scrolling request pages again after an empty page had stopped it.
        // The first page comes again, so the next scroll asks for page 2.
        noMore = false;
        pageNumber = 1;
        if (like) {
            getLikes(mJointId, 0);
        } else
            getSuppliers(0);
    }

    public void loadMoreData() {
        if (!noMore) {
            log("pagination");
            if (like) {
                //Get Like list
                long id = mLikersAdapter.getItem(mLikersAdapter.getCount() - 1).getId();
                log("like ID: " + id);
                getLikes(mJointId, id);
            } else {
                //Suppliers
                if (nextPage) {
                    pageNumber++;
                } else {
                    pageNumber = 1;
                }
                getSuppliers(pageNumber);
            }
        } else {
            // No page is asked for: the scroll that set these leaves nothing to wait for.
            mLoading = false;
            nextPage = false;
        }
    }

    /**
     * The page size is fixed at 10. A fresh HighThereAES is handed to the callback so the reply is
     * decrypted with the key fetched for this request; if the key is reported not ready, no
     * request is sent.
     */
    public void getSuppliers(final int pageNumber) {
        final HighThereAES highThereAES = new HighThereAES();
        AESCallBack aesCallBack = new AESCallBack() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                super.success(jsonElement, response);
                JsonArray jArray = jsonElement.getAsJsonArray();
                Gson gson = new Gson();
                List<SuppliersModel> suppliers = gson.fromJson(jArray, new TypeToken<List<SuppliersModel>>() {
                }.getType());
                try {
                    // If decryption throws, the stack trace is printed and the list as parsed by
                    // Gson is shown unchanged.
                    suppliers = getHighThereAES().decryptSuppliers(suppliers);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }
                setListItems(suppliers);
            }
        };

        aesCallBack.setHighThereAES(highThereAES);

        highThereAES.setmAESListener(new HighThereAES.AESListener() {
            @Override
            public void onKeyReady(boolean isReady) {
                if (isReady) {
                    ApiClient.getClient().getFollowers(pageNumber, 10, highThereAES.getAppResult(), aesCallBack);
                }
            }
        });
        highThereAES.getKey();
    }

    /**
     * lastLikerId is the id of the last liker already shown, or 0 for the first page; it is not a
     * page index.
     */
    public void getLikes(final long jointId, final long lastLikerId) {
        final HighThereAES highThereAES = new HighThereAES();
        AESCallBack aesCallBack = new AESCallBack() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                super.success(jsonElement, response);
                JsonArray jArray = jsonElement.getAsJsonArray();
                Gson gson = new Gson();
                List<SuppliersModel> suppliers = gson.fromJson(jArray, new TypeToken<List<SuppliersModel>>() {
                }.getType());
                try {
                    suppliers = getHighThereAES().decryptSuppliers(suppliers);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }
                setListLikers(suppliers);
            }
        };

        aesCallBack.setHighThereAES(highThereAES);

        highThereAES.setmAESListener(new HighThereAES.AESListener() {
            @Override
            public void onKeyReady(boolean isReady) {
                if (isReady) {
                    ApiClient.getClient().getLikesFromJoint(jointId, lastLikerId, highThereAES.getAppResult(), aesCallBack);
                }
            }
        });
        highThereAES.getKey();

    }

    /**
     * A null list changes nothing, so the flags and the refresh spinner stay as they were. An
     * empty list sets noMore. Rows are replaced unless this load came from a scroll: for example,
     * with 10 rows shown and nextPage true, a 10-item reply is appended to give 20 rows.
     */
    public void setListItems(List<SuppliersModel> items) {
        if (mListView == null)
            return;

        if (items != null) {
            // mLoading stays true until the posted runnable runs, so scroll callbacks caused by
            // refilling the list cannot start another load in between.
            mLoading = true;

            if (items.isEmpty()) noMore = true;

            if (mAdapter.getCount() == 0) {
                mAdapter.swapItems(items);
            } else if (mAdapter.getCount() > 0 && (!nextPage)) {
                mAdapter.swapItems(items);
            } else if (mAdapter.getCount() > 0 && (nextPage)) {
                mAdapter.addItems(items);
            } else if (mAdapter.getCount() > 0 && mRefreshLayout.isRefreshing() && noMore && nextPage) {
                mAdapter.swapItems(items);
            }

            // Posting defers the reset until after the list has handled the adapter change. Only
            // then are loading and paging cleared and the refresh spinner stopped.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mLoading = false;
                    nextPage = false;

                    if (mRefreshLayout.isRefreshing()) {
                        mRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    /**
     * Mirrors setListItems for the likers adapter, with the same replace-or-append choice and the
     * same deferred flag reset.
     */
    public void setListLikers(List<SuppliersModel> items) {
        if (mListView == null)
            return;

        if (items != null) {
            mLoading = true;

            if (items.isEmpty()) noMore = true;

            if (mLikersAdapter.getCount() == 0) {
                mLikersAdapter.swapItems(items);
            } else if (mLikersAdapter.getCount() > 0 && (!nextPage)) {
                mLikersAdapter.swapItems(items);
            } else if (mLikersAdapter.getCount() > 0 && (nextPage)) {
                mLikersAdapter.addItems(items);
            } else if (mLikersAdapter.getCount() > 0 && mRefreshLayout.isRefreshing() && noMore) {
                mLikersAdapter.swapItems(items);
            }

            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mLoading = false;
                    nextPage = false;

                    if (mRefreshLayout.isRefreshing()) {
                        mRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a change of scroll state triggers the bottom check; onScroll just records
        // positions.
        this.mCurrentScrollState = scrollState;
        this.isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.mCurrentFirstVisibleItem = firstVisibleItem;
        this.mCurrentVisibleItemCount = visibleItemCount;
        this.mTotalItemCount = totalItemCount;
    }

    /**
     * lastItem is one past the last visible row. With first 5, visible 5 and total 10, lastItem is
     * 10, so the list is at its bottom. If the list stops there while idle and nothing is loading,
     * one scroll-triggered page is requested. For an empty list with mTotalCount 0, lastItem 0
     * equals mTotalCount, so no load starts.
     */
    private void isScrollCompleted() {

        int totalCount = mTotalCount;
        int lastItem = mCurrentFirstVisibleItem + mCurrentVisibleItemCount;

        if (lastItem >= mTotalItemCount && lastItem != totalCount) {
            if (mCurrentScrollState == SCROLL_STATE_IDLE) {
                Log.i(TAG, "isScrollCompleted: ");
                if (!mLoading) {
                    mLoading = true;
                    nextPage = true;
                    loadMoreData();
                }
            }
        }
    }

    @Override
    public void gotoProfile(User user) {
        // The flag passed on is whether the tapped user equals the signed-in user.
        loadUserProfile(user, user.equals(UserHelper.getCurrentUser()));
    }
}
