/*
 * Shows one joint with its comments (hits) in a RecyclerView and lets the user post a new hit that
 * may carry @-mentions. The joint arrives either serialized in the starting Intent or, when opened
 * from a chat, from a key-gated daily-joint request whose result array is searched for the wanted
 * id. Each hit fetch builds a fresh HighThereAES whose key listener fires the Retrofit request,
 * and the AESCallBack decrypts the returned list before the adapter replaces it (first page) or
 * appends to it (later pages). Scrolling to the end asks for another page, using the last loaded
 * hit id as the cursor; the shared loading flag guards this, and it stops once an empty page sets
 * isLastHit. Row actions from HitsAdapter go through mDailyJointListener, and leaving the screen
 * hands mJoint back to the caller as a result.
 */
package com.solrelix.highthere.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.R;
import com.solrelix.highthere.adapters.HitsAdapter;
import com.solrelix.highthere.adapters.MentionAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.fragments.JointsListFragment;
import com.solrelix.highthere.listeners.DailyJointListener;
import com.solrelix.highthere.model.AWS;
import com.solrelix.highthere.model.Connection;
import com.solrelix.highthere.model.HitsModel;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.MentionSpan;
import com.solrelix.highthere.model.MentionTokenizer;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.AESCallBack;
import com.solrelix.highthere.utils.BaseCallback;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.utils.JointHelper;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.utils.Util;
import com.solrelix.highthere.views.ReportDialog;
import com.solrelix.highthere.views.StyleableTextView;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registered in onCreate as the text watcher of the hit input and as the click listener of the
 * post button, so those callbacks below all act on the same editor and button.
 */
public class JointDetailActivity extends AppCompatActivity implements View.OnKeyListener,
        TextWatcher, View.OnClickListener {
    /**
     * Becomes true when a page request returns an empty list; from then on loadNextPage sends no
     * page request and only clears loading.
     */
    private boolean isLastHit = false;
    RecyclerView mHitsList;
    HitsAdapter mAdapter;
    Button postButton;
    /**
     * Shared by the scroll listener, loadNextPage and getHitForPage; while true, scroll events do
     * not start another page request.
     */
    private boolean loading;
    ProgressBar progressBar;
    public JointModel mJoint;
    public AWS mAWS;
    SwipeRefreshLayout mRefreshLayout;
    /**
     * Written by the scroll listener on each qualifying scroll event and read only there to decide
     * whether the list end is in view.
     */
    int pastVisiblesItems, visibleItemCount, totalItemCount;
    LinearLayoutManager linearLayoutManager;
    MultiAutoCompleteTextView hitEditText;
    View commentBox;
    /**
     * Intent extra keys; the direct-open path in onCreate needs both present, and a true JOINT_HIT
     * also opens the comment box at once.
     */
    public static final String JOINT = "JOINT";
    public static final String JOINT_HIT = "JOINT_HIT";
    StyleableTextView messageCounterET, emptyMessage;
    MentionAdapter adapter;
    View emptyListView;
    View commentBoxBottom;
    User mUser;
    public static final String TAG = JointDetailActivity.class.getName();
    /**
     * While false, every log() call in this class does nothing, so all debug output here depends
     * on this flag.
     */
    public static boolean IS_LOG = false;

    public static void log(String message) {
        if (IS_LOG) {
            Log.d(TAG, message);
        }
    }

    /**
     * Text length seen at the previous onTextChanged call; a smaller current length is taken as a
     * deletion and triggers deleteSpannable.
     */
    public int oldLength = 0;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joint_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Enter animation; onBackPressed and the home button use the matching reverse pair when
        // finishing.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_scale_to_min);
        mUser = UserHelper.getCurrentUser();
        messageCounterET = (StyleableTextView) findViewById(R.id.tv_char_counter);

        adapter = new MentionAdapter(this, R.layout.mentions_item);
        hitEditText = (MultiAutoCompleteTextView) findViewById(R.id.hit_et);
        hitEditText.setAdapter(adapter);
        // The tokenizer splits mentions out of the text and threshold 1 makes suggestions appear
        // after one typed character of a token.
        hitEditText.setTokenizer(new MentionTokenizer());
        hitEditText.setThreshold(1);
        hitEditText.setDropDownHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        hitEditText.addTextChangedListener(this);
        hitEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // When a suggestion is picked, setSpans links its connection id to the matching
                // unlinked MentionSpan; the list from getIds is not kept here, so the call only
                // logs the ids.
                final Connection con = (Connection) parent.getAdapter().getItem(index);
                setSpans(con);
                getIds();
            }
        });

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pull_refresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                log("Refreshing");
                refreshContent();
            }
        });

        postButton = (Button) findViewById(R.id.send_comment);
        postButton.setOnClickListener(this);
        // Stays disabled until afterTextChanged sees at least one character.
        postButton.setEnabled(false);
        progressBar = (ProgressBar) findViewById(R.id.progress_1);
        commentBox = findViewById(R.id.comment_holder);
        // The top comment box is hidden until showCommentBox runs, while the bottom holder is
        // shown from the start.
        commentBox.setVisibility(View.GONE);
        commentBoxBottom = findViewById(R.id.comment_holder_bottom);
        commentBoxBottom.setVisibility(View.VISIBLE);
        emptyListView = findViewById(R.id.empty_list_layout);
        emptyListView.setVisibility(View.GONE);
        emptyMessage = (StyleableTextView) emptyListView.findViewById(R.id.tv_empty_state_text);

        mHitsList = (RecyclerView) findViewById(R.id.hits_recycler_view);
        mAdapter = new HitsAdapter(this);
        mAdapter.setDailyJointListener(mDailyJointListener);
        linearLayoutManager = new LinearLayoutManager(this);
        mHitsList.setLayoutManager(linearLayoutManager);
        mHitsList.setHasFixedSize(true);
        mHitsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The end-of-list check runs when a drag starts or scrolling comes to rest, not on
                // each pixel of movement.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                    if (!loading) {
                        // Example: first visible position 25, 10 children on screen and 35 items
                        // in all gives 25 + 10 >= 35, so the next page is asked for.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Set before the request so further scroll events cannot start a
                            // second page. It is cleared when the page comes or fails, or when no
                            // page is asked for.
                            loading = true;
                            loadNextPage();
                        }
                    }
                }


            }
        });

        Intent intent = getIntent();

        // Direct open: the joint is in the Intent, so the adapter is attached and the first page
        // of hits is fetched without waiting for any joint request.
        if (intent.hasExtra(JOINT) && intent.hasExtra(JOINT_HIT)) {
            boolean fromHit = intent.getBooleanExtra(JOINT_HIT, false);
            mJoint = (JointModel) intent.getSerializableExtra(JOINT);
            mAdapter.setJoint(mJoint);
            mHitsList.setAdapter(mAdapter);
            getHits(mJoint.getId());
            if(fromHit){
                showCommentBox();
            }
        } else if (intent.hasExtra("fromChat") && intent.getBooleanExtra("fromChat", false)) {
            // Chat open: only a joint id is known (0 if the extra is absent), so the joint itself
            // must be fetched first; the adapter is attached only once it is found.
            getJointByIdArray(intent.getLongExtra("jointId", 0));
        }

        // Fetched whatever way the joint was obtained; mAWS stays null until this succeeds, and
        // the delete dialog receives whatever mAWS holds at that moment.
        getAWSCredentials();
    }


    /**
     * Runs the connectivity check on every resume; without a connection it opens NoNetworkActivity
     * on top of this one without finishing it.
     */
    @Override
    protected void onResume() {
        checkForNetworkConnection();
        super.onResume();
    }
    private void checkForNetworkConnection() {
        if (!Util.isNetworkConnected()) {
            Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, NoNetworkActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Requests a joint by id and only logs the JSON or the error; no state of the activity is
     * changed.
     */
    private void getJointById(long _id){
        ApiClient.getClient().getJointById(_id, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                log("Joint: => " + jsonElement.toString());
            }

            @Override
            public void failure(RetrofitError error) {
                log("Joint Error: => " + error.toString());
            }
        });
    }

    /**
     * Fetches the daily joint list through the key-gated API and picks out the joint whose id
     * equals _id.
     */
    private void getJointByIdArray(final long _id) {
        log("Id Passed: " + _id);
        // The request uses _id plus 14 while the match below compares against the unchanged _id;
        // for _id 100 the request goes out with 114 and the loop looks for 100.
        final long new_id = _id + 14;
        log("Id edited: " + new_id);
        final HighThereAES highThereAES = new HighThereAES();
        final AESCallBack callBack = new AESCallBack() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                super.success(jsonElement, response);

                JsonArray jArray = jsonElement.getAsJsonArray();
                Gson gson = new Gson();
                List<JointModel> joints = gson.fromJson(jArray, new TypeToken<List<JointModel>>() {
                }.getType());

                boolean found = false;
                // The loop scans the whole list; each entry with the wanted id sets mJoint,
                // reattaches the adapter and starts a hit fetch, so with repeated ids the last one
                // stays in mJoint.
                for (JointModel jointModel : joints) {
                    if (jointModel.getId() == _id) {
                        found = true;
                        log("found the joint:");
                        log(jointModel.getBody());
                        log(jointModel.getUser().getFirst_name());
                        mJoint = jointModel;
                        mAdapter.setJoint(mJoint);
                        mHitsList.setAdapter(mAdapter);
                        getHits(mJoint.getId());
                    }
                }
                // When nothing matched, the empty-state view shows the not-found text and mJoint
                // stays null, which refreshContent and the back handlers then see.
                if (!found) {
                    emptyListView.setVisibility(View.VISIBLE);
                    emptyMessage.setText(getString(R.string.joint_not_found));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                log("Joint Error: => " + error.toString());
            }
        };
        // The callback gets the AES helper before the listener is wired, and getKey is called
        // last, so the listener and callback are both set up before the key is requested.
        callBack.setHighThereAES(highThereAES);
        highThereAES.setmAESListener(new HighThereAES.AESListener() {
            @Override
            public void onKeyReady(boolean isReady) {
                // A key that is not ready sends no request and this path reports nothing further.
                if (isReady) {
                    ApiClient.getClient().getDailyJoint(new_id, highThereAES.getAppResult(), callBack);
                }
            }
        });
        highThereAES.getKey();

    }

    /**
     * Pull-to-refresh reloads only the first page of hits, which replaces the current list through
     * getHits.
     */
    private void refreshContent() {
        // Opened from a chat, the joint may not be found or not be loaded yet.
        if (mJoint != null) {
            getHits(mJoint.getId());
        } else {
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Uses the id of the last loaded hit as the paging cursor; for example, loaded hits ending
     * with id 57 ask for the page after 57.
     */
    private void loadNextPage() {

        if (!isLastHit) {
            List<HitsModel> hits = mAdapter.getComments();
            if (!hits.isEmpty()) {
                long hitId = hits.get(hits.size() - 1).getId();
                log("hitID: " + hitId);
                getHitForPage(mJoint.getId(), hitId);
                return;
            }
        }
        // Reached when the end was already seen or nothing is loaded yet; clearing the flag lets a
        // later scroll try again.
        loading = false;
    }

    /**
     * Loads the first page of hits for the joint: the spinner starts, a key is obtained, then the
     * encrypted list is fetched, decrypted and swapped into the adapter.
     */
    public void getHits(final long id) {
        mRefreshLayout.setRefreshing(true);
        final HighThereAES highThereAES = new HighThereAES();
        final AESCallBack aesCallBack = new AESCallBack() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                super.success(jsonElement, response);
                log("getting comments: " + jsonElement.toString());
                JsonArray jArray = jsonElement.getAsJsonArray();
                Gson gson = new Gson();
                List<HitsModel> hits = gson.fromJson(jArray, new TypeToken<List<HitsModel>>() {
                }.getType());
                // If decryption throws, the assignment does not happen and the list parsed from
                // JSON is shown as it came.
                try {
                    hits = getHighThereAES().decryptComment(hits);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }
                // swapHits replaces the rows, unlike addHits in getHitForPage, which appends them.
                mAdapter.swapHits(hits);
                if (mRefreshLayout.isRefreshing()) {
                    mRefreshLayout.setRefreshing(false);
                }
            }
        };
        aesCallBack.setHighThereAES(highThereAES);
        highThereAES.setmAESListener(new HighThereAES.AESListener() {
            @Override
            public void onKeyReady(boolean isReady) {
                if (isReady) {
                    ApiClient.getClient().getCommentsFromJoint(id, highThereAES.getAppResult(), aesCallBack);
                }
            }
        });
        highThereAES.getKey();

    }

    /**
     * Loads the page of hits after viewId for the joint, with the same key-then-request flow as
     * getHits; loading is cleared on every outcome so paging can continue.
     */
    public void getHitForPage(final long jointId, final long viewId) {
        log("the new ViewId: " + viewId);
        // Only cursors above 1 issue a request. A last hit id of 0 or 1 leaves the spinner
        // untouched.
        if (viewId > 1) {
            mRefreshLayout.setRefreshing(true);
            final HighThereAES highThereAES = new HighThereAES();
            final AESCallBack aesCallBack = new AESCallBack() {
                @Override
                public void success(JsonElement jsonElement, Response response) {
                    super.success(jsonElement, response);
                    log("getting comments: " + jsonElement.toString());
                    JsonArray jArray = jsonElement.getAsJsonArray();

                    Gson gson = new Gson();

                    List<HitsModel> hits = gson.fromJson(jArray, new TypeToken<List<HitsModel>>() {
                    }.getType());
                    // An empty page marks the end of the list; the empty list is still passed to
                    // addHits below, which adds no rows.
                    if (hits.isEmpty()) {
                        isLastHit = true;
                        if (mRefreshLayout.isRefreshing()) {
                            mRefreshLayout.setRefreshing(false);
                        }
                    }
                    try {
                        hits = getHighThereAES().decryptComment(hits);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    }
                    // Cleared before the rows are added so the next scroll check can ask for
                    // another page.
                    loading = false;
                    mAdapter.addHits(hits);
                    mRefreshLayout.setRefreshing(false);
                }

                @Override
                public void failure(RetrofitError error) {
                    super.failure(error);
                    loading = false;
                    mRefreshLayout.setRefreshing(false);
                }
            };
            aesCallBack.setHighThereAES(highThereAES);
            highThereAES.setmAESListener(new HighThereAES.AESListener() {
                @Override
                public void onKeyReady(boolean isReady) {
                    if (isReady) {
                        // This overload also passes the cursor viewId, so the server returns hits
                        // after it rather than the first page.
                        ApiClient.getClient().getCommentsFromJoint(jointId, viewId, highThereAES.getAppResult(), aesCallBack);
                    } else {
                        // A missing key is turned into a failure so that the failure branch clears
                        // loading and stops the spinner; without it paging would stay blocked.
                        aesCallBack.failure(RetrofitError.networkError(null, new IOException("No key")));
                    }
                }
            });
            highThereAES.getKey();
        } else {
            // No request is made for such a cursor, so the flag must be cleared here to let later
            // scrolls retry.
            loading = false;
        }
    }

    /**
     * Posts the text from the editor as a hit; this is the handler the post button calls through
     * onClick.
     */
    public void postCommentTest() {
        final Editable comment = hitEditText.getEditableText();
        if (!TextUtils.isEmpty(comment)) {
            final String rawComment = comment.toString();
            log("RawComment: ==> " + rawComment);
            // The formatted text is what is sent; rawComment only feeds the log lines.
            final Editable formattedComment = JointHelper.getFormatedText(comment);
            final List<String> mentions = JointHelper.getMentions(comment);
            // Pairs the mentions in the text with the connection ids stored on the MentionSpans to
            // find the conversations to notify.
            final List<Long> convIDs = adapter.getCoversationIds(mentions, getIds());

            log("FormattedComment: ==> " + formattedComment);
            log("Mentions: ==> " + mentions.toString());
            log("ConversationIds: => " + convIDs);

            log("RawComment after Format: ==> " + rawComment);


            // The post button stays hidden, and the progress bar shows, until the comment request
            // succeeds or fails.
            postButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // Hides the box and keyboard while the request runs; the editor text is kept until
            // success.
            hideCommentBox();
            ApiClient.getClient().addCommentToJoint(mJoint.getId(), formattedComment.toString(), new Callback<JsonElement>() {
                @Override
                public void success(JsonElement jsonElement, Response response) {
                    // The local hit count grows only after the server accepted the hit; mJoint is
                    // returned to the caller on exit, so the list it came from sees the new count.
                    mJoint.addHit();
                    log("adding comment: " + jsonElement.toString());
                    postButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    // Reloads the first page so the new hit appears in the list.
                    getHits(mJoint.getId());
                    final CharSequence removedSpans = JointHelper.setUpSpans(formattedComment.toString(), "#CE263061");
                    // Sends one chat message per conversation id, built from the sender's first
                    // name, the joint id and the comment text after JointHelper.setUpSpans; each
                    // result is only logged.
                    for (int i = 0; i < convIDs.size(); i++) {
                        long id = convIDs.get(i);
                        ApiClient.getClient().sendMessage(getString(R.string.mention_message_comment_id, UserHelper.getCurrentUser().getFirst_name(), mJoint.getId(), removedSpans), id, new BaseCallback() {
                            @Override
                            public void success(JsonElement jsonObject, Response response) {
                                Log.d("joint", "mention sent: " + jsonObject.toString());
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.d("joint", "mention failed: " + error.toString());
                            }
                        });
                    }
                    // Cleared only on success, so after a failure the user still has the text to
                    // send again.
                    hitEditText.getEditableText().clear();
                }

                @Override
                public void failure(RetrofitError error) {
                    // Restores the post button and hides the progress bar; the comment box stays
                    // hidden.
                    log("adding comment error: " + error.toString());
                    postButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Links the chosen connection to MentionSpans in the editor whose raw mention text contains
     * the connection name and that have no connection id yet.
     */
    private void setSpans(Connection connection) {
        Editable s = hitEditText.getEditableText();
        Object[] spans = s.getSpans(0, s.length(), MentionSpan.class);
        if (spans != null && spans.length > 0) {
            for (Object span : spans) {
                MentionSpan m = (MentionSpan) span;
                // The match is a substring test, so picking "Ann" would also fill an unlinked span
                // for "@Anna@"; spans that already hold an id are left alone.
                if (m.getMention().getRawMention().toString().contains(connection.getName()) && m.getConnectionId().isEmpty()) {
                    m.setConnectionId(connection.getId());
                }
            }
        }
    }

    /**
     * Collects the connection id of every MentionSpan in the editor, in the order getSpans returns
     * them, including empty ids for spans not yet linked.
     */
    private List<String> getIds() {
        List<String> connectionIds = new ArrayList<>();
        Editable s = hitEditText.getEditableText();
        Object[] spans = s.getSpans(0, s.length(), MentionSpan.class);
        if (spans != null && spans.length > 0) {
            for (Object span : spans) {
                MentionSpan m = (MentionSpan) span;
                connectionIds.add(m.getConnectionId());
            }
        }
        log("getIds: " + connectionIds.toString());
        return connectionIds;
    }

    /**
     * Posts the trimmed editor text as a plain hit, without mention handling; the editor is
     * cleared before the empty check, and empty input shows a toast instead.
     */
    public void postComment() {
        String comment = hitEditText.getText().toString().trim();
        hitEditText.getEditableText().clear();
        if (!TextUtils.isEmpty(comment)) {
            postButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            hideCommentBox();
            // Here the hit count grows before the request is sent, unlike postCommentTest, which
            // waits for success.
            mJoint.addHit();
            ApiClient.getClient().addCommentToJoint(mJoint.getId(), comment, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement jsonElement, Response response) {
                    log("adding comment: " + jsonElement.toString());
                    postButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    getHits(mJoint.getId());
                }

                @Override
                public void failure(RetrofitError error) {
                    log("adding comment error: " + error.toString());
                    postButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            Toast.makeText(this, R.string.write_something, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Scrolls to the top so the joint itself is visible above the opened comment box, then shows
     * the keyboard on the hit input.
     */
    public void showCommentBox() {
        linearLayoutManager.scrollToPosition(0);
        commentBox.setVisibility(View.VISIBLE);
        Util.showSoftKeyboard(this, hitEditText);
    }

    public void hideCommentBox() {
        Util.hideSoftKeyboard(this, hitEditText);
        commentBox.setVisibility(View.GONE);
    }

    /**
     * A first back press with the comment box open only closes it; otherwise the current mJoint
     * goes back as the result, and it may be null after a chat open that found nothing.
     */
    @Override
    public void onBackPressed() {
        if (commentBox.getVisibility() == View.VISIBLE) {
            hideCommentBox();
        } else {
            setResult(RESULT_OK, getIntent().putExtra(JointsListFragment.UPDATED_JOINT, mJoint));
            finish();
            overridePendingTransition(R.anim.anim_scale_to_max, R.anim.anim_slide_out_right);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK, getIntent().putExtra(JointsListFragment.UPDATED_JOINT, mJoint));
            finish();
            overridePendingTransition(R.anim.anim_scale_to_max, R.anim.anim_slide_out_right);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Consumes the Enter key-down by returning true; every other key event passes through.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Length tracking: with oldLength 12 and a deletion to 11, 12 > 11 calls deleteSpannable and
     * resets oldLength to 0; any growth just records the new length.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (oldLength > s.length()) {
            deleteSpannable();
            oldLength = 0;
        } else {
            oldLength = (s.length());
        }
        // The counter shows the characters left: the configured maximum minus the current length,
        // going negative once the text is longer.
        int max = getResources().getInteger(R.integer.story_max_length);
        messageCounterET.setText(getString(R.string.counter, max - s.length()));
    }

    /**
     * Runs on every edit, so the button state and the hashtag and URL links follow the text as it
     * changes.
     */
    @Override
    public void afterTextChanged(Editable s) {
        postButton.setEnabled(s.length() > 0);
        linkifyIt(s);
    }

    /**
     * When the cursor is a single point touching a MentionSpan, removes that mention's whole text
     * and the span, so one backspace clears the full mention.
     */
    private void deleteSpannable() {
        Editable buffer = hitEditText.getEditableText();
        int start = Selection.getSelectionStart(buffer);
        int end = Selection.getSelectionEnd(buffer);
        // A selection range is left alone; only a plain cursor triggers the removal.
        if (start == end) {
            MentionSpan[] mentionSpans = buffer.getSpans(start, end, MentionSpan.class);
            if (mentionSpans.length > 0) {
                int mentionSpanStart = buffer.getSpanStart(mentionSpans[0]);
                int mentionSpanEnd = buffer.getSpanEnd(mentionSpans[0]);
                buffer.replace(mentionSpanStart, mentionSpanEnd, "");
                buffer.removeSpan(mentionSpans[0]);
            }
        }
    }

    /**
     * Turns hashtags and web URLs in the editor into link spans; the filter keeps the matched text
     * itself as the link target, and no scheme is added.
     */
    public void linkifyIt(Editable s) {
        final Linkify.TransformFilter filter = new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match, String url) {
                return match.group();
            }
        };

        // This mention pattern is compiled but never passed to Linkify below.
        Pattern mentionPattern = Pattern.compile("@[A-Za-z0-9$.'!_-]+(\\s+[A-Za-z0-9$.'_-]+)*@");


        Pattern hashtagPattern = Pattern
                .compile("#([A-Za-z0-9_-]+)");

        Linkify.addLinks(s, hashtagPattern, null, null, filter);

        Linkify.addLinks(s, Patterns.WEB_URL, null, null, filter);
    }

    /**
     * Only the send button is handled; it goes to postCommentTest rather than postComment.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_comment:
                postCommentTest();
                break;

        }
    }

    /**
     * A RESULT_OK whose request code equals ReportDialog.REPORT_CODE closes this screen as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == ReportDialog.REPORT_CODE) {
            finish();
        }
    }

    /**
     * Opens the report screen for a joint with the author's user id and the joint id, waiting for
     * a result with REPORT_JOINT_CODE.
     */
    public void reportJoint(User rUser, JointModel joint) {
        Intent intent = new Intent(this, ReportActivity.class);
        intent.putExtra(ReportActivity.EXTRA_USER_ID, rUser.getId());
        intent.putExtra(ReportActivity.EXTRA_JOINT_ID, joint.getId());
        Log.d("REPORT", "User UID: " + rUser.getId());
        Log.d("REPORT", "Joint UID: " + joint.getId());
        startActivityForResult(intent, ReportActivity.REPORT_JOINT_CODE);
    }

    /**
     * Same report screen for a comment, sending the comment id instead of the joint id, with the
     * same request code.
     */
    public void reportComment(User rUser, HitsModel comment) {
        Intent intent = new Intent(this, ReportActivity.class);
        intent.putExtra(ReportActivity.EXTRA_USER_ID, rUser.getId());
        intent.putExtra(ReportActivity.EXTRA_COMMENT_ID, comment.getId());
        Log.d("REPORT", "User UID: " + rUser.getId());
        Log.d("REPORT", "Joint UID: " + comment.getId());
        startActivityForResult(intent, ReportActivity.REPORT_JOINT_CODE);
    }


    /**
     * Opens the profile screen; isCurrent is stored under the "fromSearch" extra.
     */
    public void loadUserProfile(User user, boolean isCurrent) {
        Intent userIntent = new Intent(this, ConnectionDetailActivity.class);
        userIntent.putExtra("user", user);
        userIntent.putExtra("fromSearch", isCurrent);
        startActivity(userIntent);
    }

    public void goToMedia(JointModel joint) {
        Intent intent = new Intent(this, JointMediaActivity.class);
        intent.putExtra("joint", joint);
        startActivity(intent);
    }

    /**
     * Receives row actions from HitsAdapter, which gets it in onCreate; item and header clicks
     * only log, and onNewJointsPulled does nothing.
     */
    DailyJointListener mDailyJointListener = new DailyJointListener() {
        @Override
        public void onItemClick(JointModel joint, int position) {

        }

        @Override
        public void onHeaderClick(JointModel joint, int position) {
            log("onHeader Position Passed: " + position);
        }

        @Override
        public void onProfileClick(User user, int position) {
            log("Profile Position Passed: " + position);
            log("User fName : " + user.getFirst_name());
            // The flag passed on is whether the tapped user equals the signed-in user.
            loadUserProfile(user, (user.equals(UserHelper.getCurrentUser())));
        }

        @Override
        public void onMediaClick(JointModel joint, View v) {
            log("Joint Type : " + joint.getType());
            goToMedia(joint);
        }

        // Sends a like request for a non-null joint and only logs the reply; the joint object and
        // row are not updated here.
        @Override
        public void onLikePressed(final JointModel joint, final int position, View view) {
            if (joint != null) {
                ApiClient.getClient().addLikesToJoint(joint.getId(), new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        log("json:" + jsonElement.toString());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        log("json:" + error.toString());
                    }
                });
                log("Like Pressed: " + position);
                log("Joint Type : " + joint.getType());
                log("Is Joint Liked: " + joint.getLiked());
            }
        }

        @Override
        public void onCommentPressed(JointModel joint, int position) {
            log("Like Pressed: " + position);
            log("Joint Type : " + joint.getType());
            log("Taking-a-Hit Pressed ");
            showCommentBox();
        }

        // For a joint not marked preferred, asks for confirmation before subscribing to its
        // author; a preferred joint is unsubscribed right away without a dialog.
        @Override
        public void onSubscribePressed(final JointModel joint, final int position) {
            if (!joint.getPreferred()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(JointDetailActivity.this)
                        .setTitle("Preferred Joints")
                        .setMessage("Add " + joint.getUser().getFirst_name() + " as a Preferred Joint Supplier?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ApiClient.getClient().subscribeToSupplier(joint.getUser_id(), new Callback<JsonElement>() {
                                    @Override
                                    public void success(JsonElement jsonElement, Response response) {
                                        Log.d("joint", "sub success:" + jsonElement.toString());
                                        // On either reply the supplier flag is set and only that
                                        // row is redrawn at the position given by the adapter.
                                        joint.setSupplier(true);
                                        mAdapter.notifyItemChanged(position);
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        Log.d("joint", "sub error:" + error.toString());
                                    }
                                });

                            }
                        })
                        .setNegativeButton("No", null);

                alert.show();
            } else {
                ApiClient.getClient().unSubscribeFromSupplier(joint.getUser_id(), new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        Log.d("joint", "unSub Success:" + jsonElement.toString());
                        joint.setSupplier(false);
                        mAdapter.notifyItemChanged(position);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("joint", "unSub error:" + error.toString());
                    }
                });
            }

        }

        @Override
        public void onLikesCounterPressed(final JointModel joint) {
            Intent whoLikedIt = new Intent(JointDetailActivity.this, SuppliersActivity.class);
            whoLikedIt.putExtra("likes", true);
            whoLikedIt.putExtra("JOINT", joint);
            startActivity(whoLikedIt);
        }

        // Opens the delete confirmation with the current mAWS, which is still null if the
        // credentials request has not succeeded.
        @Override
        public void onDeleteJoint(final JointModel joint, int position) {
            if (joint != null) {
                createDeleteJointDialog(JointDetailActivity.this, joint, mAWS).show();
            }
        }

        @Override
        public void onReportJoint(JointModel joint, int position) {
            if (joint != null) {
                reportJoint(joint.getUser(), joint);
            }
        }

        @Override
        public void onReportComment(HitsModel comment, int position) {
            if (comment != null) {
                reportComment(comment.getUser(), comment);
            }
        }

        // The adapter's new-hit action opens the same comment box as the comment button.
        @Override
        public void onNewHit() {
            showCommentBox();
        }

        @Override
        public void onNewJointsPulled() {
            //NO-OP
        }

    };

    /**
     * Fills mAWS for later media deletion; a failure is ignored and mAWS keeps its previous value.
     */
    private void getAWSCredentials() {
        ApiClient.getClient().getAWS(new retrofit.Callback<AWS>() {
            @Override
            public void success(AWS aws, Response response) {
                mAWS = aws;
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Builds a delete confirmation; on server success it removes the joint's media from the bucket
     * with the given credentials, flags the list screen to drop the joint id, and finishes the
     * given activity.
     */
    public android.app.AlertDialog createDeleteJointDialog(final Activity activity, final JointModel joint, final AWS aws) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.delete_joint);
        builder.setMessage(R.string.delete_joint_message);

        builder.setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        ApiClient.getClient().deleteJoint(joint.getId(), new Callback<JsonElement>() {
                            @Override
                            public void success(JsonElement jsonElement, Response response) {
                                Log.d("joint", "Deleting joint success: " + jsonElement.toString());

                                //delete the picture
                                JointHelper.deleteFromBucket(joint, aws);
                                //remove the joint from the fragment
                                JointHelper.setDeleteJointFromDetail(true);
                                JointHelper.setJointIdToDelete(joint.getId());
                                // The activity is finished only after a successful delete; a
                                // failure is only logged and the screen stays open.
                                activity.finish();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.d("joint", "Deleting joint error: " + error.toString());
                            }
                        });
                    }
                }
        );
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
