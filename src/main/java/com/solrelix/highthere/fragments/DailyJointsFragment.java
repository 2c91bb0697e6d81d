/*
 * Hosts a three-tab pager (Latest, Trending, Following), loads joint lists and trending hashtags
 * from ApiClient, and pushes the results to whichever page objects have registered through the
 * listener setters. onCreateView builds the toolbar, search box and pager adapter, and
 * onViewCreated then adds the three pages, wires the tabs and hooks the trending page's tap
 * listener, so anything that touches mFragment must run after onViewCreated. For daily and
 * preferred lists a fresh HighThereAES first fetches a key with getKey(); its listener fires the
 * API call, and the AESCallBack parses the JSON into JointModel objects, decrypts them and hands
 * them on through onSendingDailyJoints or onSendingPreferredJoints. Daily results are also stored
 * in JointHelper, which getJointsForType reads back as a cache. The host must implement
 * DrawerToggleListener and DailyJointFragmentListener, and the search box casts it to
 * ProfileActivity.
 */
package com.solrelix.highthere.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.ProfileActivity;
import com.solrelix.highthere.adapters.JointPagerAdapter;
import com.solrelix.highthere.api.ApiClient;
import com.solrelix.highthere.listeners.DrawerToggleListener;
import com.solrelix.highthere.model.JointModel;
import com.solrelix.highthere.model.TrendingModel;
import com.solrelix.highthere.utils.AESCallBack;
import com.solrelix.highthere.utils.HighThereAES;
import com.solrelix.highthere.utils.JointHelper;
import com.solrelix.highthere.views.StyleableEditText;

import java.security.GeneralSecurityException;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DailyJointFragmentListener} interface
 * to handle interaction events.
 * Use the {@link DailyJointsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DailyJointsFragment extends BaseHighThereFragment {

    /**
     * Log tag used by the preferred-joints paging callback.
     */
    public static final String TAG = "DailyJointsFragment";

    /**
     * The type constants double as tab positions: setupViewPager adds pages in this order, so 0 is
     * Latest, 1 is Trending and 2 is Following, and getTabAt, getFragment and onTabReselected all
     * rely on it.
     */
    public static final int DAILY_JOINT_TYPE = 0;
    public static final int TRENDING_JOINT_TYPE = 1;
    public static final int PREFERRED_JOINT_TYPE = 2;

    /**
     * Bundle keys under which newInstance stores its two strings for onCreate to read back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    private String mParam1;
    private String mParam2;


    /**
     * Result sinks registered by the pages; each onSending and onScrollToTop method silently drops
     * its call while the matching field is null.
     */
    private DailyJointFragChildListener mChildListener;
    private DailyJointTrendingListener mTrendingListener;
    private DailyJointPreferredListener mPreferredListener;
    private DailyJointFragmentListener mListener;

    //for nav drawer
    private DrawerToggleListener mCallback;


    Toolbar toolbar;
    // Search EditText
    StyleableEditText searchView;
    JointPagerAdapter viewPagerAdapter;
    ViewPager viewPager;
    TabLayout tabLayout;
    ImageView menuButton;
    /**
     * Trending page taken from the adapter in onViewCreated; mTrendListener and setupToolbar
     * dereference it without a null check.
     */
    JointsTrendingFragment mFragment;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DailyJointsFragment.
     */
    public static DailyJointsFragment newInstance(String param1, String param2) {
        // Arguments go through a Bundle so the framework can restore them when it recreates the
        // fragment with the empty constructor.
        DailyJointsFragment fragment = new DailyJointsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public DailyJointsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was built with the plain constructor instead of
        // newInstance, leaving both params null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_daily_joints, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.tabanim_toolbar);
        toolbar.setTitle(getString(R.string.daily_joints));
        // Inflate a menu to be displayed in the toolbar

        toolbar.inflateMenu(R.menu.menu_joints);

        // Only the add-joint item is consumed; returning false for any other item lets the Toolbar
        // pass it on.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean consumed = true;
                if (item.getItemId() == R.id.action_add_joint) {
                    onNewJoint();
                } else {
                    consumed = false;
                }
                return consumed;
            }
        });
        menuButton = (ImageView) view.findViewById(R.id.bt_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCallback is assigned in onAttach, so this click assumes the fragment is
                // attached.
                mCallback.openDrawer();
            }
        });


        searchView = (StyleableEditText) view.findViewById(R.id.search_view);

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard search action is handled, and it is reported as handled even
                // when the text is blank, so the key is consumed but no search runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The text is lowercased but only trimmed for the emptiness test, so "  Kush "
                    // is passed on as "  kush " while "   " is ignored and left in the box.
                    String keyword = searchView.getText().toString().toLowerCase();

                    if (!TextUtils.isEmpty(keyword.trim())) {
                        // Cast assumes the host is ProfileActivity; any other host throws
                        // ClassCastException when a search is submitted.
                        ProfileActivity activity = ((ProfileActivity) getActivity());
                        activity.performJointSearch(keyword);
                        searchView.setText("");
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // The child fragment manager makes the pages owned by this fragment rather than by the
        // activity.
        viewPagerAdapter = new JointPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) view.findViewById(R.id.tabanim_viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabanim_tabs);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results of activities started by the pages arrive at this parent, so they are forwarded
        // to each live child, skipping null entries and children that are detached or being
        // removed.
        FragmentManager fm = getChildFragmentManager();
        if (fm == null) return;
        List<Fragment> fList = fm.getFragments();
        if (fList == null || fList.size() == 0) return;

        for (Fragment childFragment : fList) {

            if (childFragment == null || childFragment.isDetached()
                    || childFragment.isRemoving()) continue;

            childFragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * When a hashtag on the trending page is tapped and isTrending() is false, the toolbar gets a
     * back arrow and the Trending tab is relabelled with the hashtag.
     */
    JointsTrendingFragment.OnTrendListener mTrendListener = new JointsTrendingFragment.OnTrendListener() {
        @Override
        public void onItemClick(TrendingModel trend) {
            Log.d("l", "set Toolbar");
            if (!mFragment.isTrending()) {
                setupToolbar(TRENDING_JOINT_TYPE);
                tabLayout.getTabAt(TRENDING_JOINT_TYPE).setText(trend.getHashtag());
            }
        }
    };


    /**
     * Latest and Following show a menu icon that opens the drawer; Trending shows a back arrow
     * only when isTrending() is false, and pressing it restores the menu icon, calls setTrending()
     * on the page and puts the tab label back.
     */
    private void setupToolbar(int type) {
        switch (type) {
            case DAILY_JOINT_TYPE:
            case PREFERRED_JOINT_TYPE:
                toolbar.setNavigationIcon(R.drawable.ic_menu_white);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallback.openDrawer();
                    }
                });
                break;

            case TRENDING_JOINT_TYPE:
                if (!mFragment.isTrending()) {
                    toolbar.setNavigationIcon(R.drawable.icon_arrow_back_white);

                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("l", "Going back to trending");
                            if (!mFragment.isTrending()) {
                                setupToolbar(DAILY_JOINT_TYPE);
                                mFragment.setTrending();
                                // Literal must match the title given to the trending page in
                                // setupViewPager, or the tab label changes after going back.
                                tabLayout.getTabAt(TRENDING_JOINT_TYPE).setText("Trending");

                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("Joint", "on ViewCreated ?");
        // Pages must be added before setupWithViewPager, which builds the tabs from the adapter's
        // titles.
        setupViewPager(viewPager);

        tabLayout.setupWithViewPager(viewPager);

        // Extends the stock pager listener so tab taps still page; reselecting Latest or Following
        // scrolls its list to the top, while reselecting Trending does nothing.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);

                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                switch (tab.getPosition()) {
                    case DAILY_JOINT_TYPE:
                        onScrollToTopDaily();
                        break;
                    case PREFERRED_JOINT_TYPE:
                        onScrollToTopPreferred();
                        break;
                }
            }
        });

        // Index 1 is the JointsTrendingFragment added by setupViewPager, so the cast holds only
        // while the page order is kept.
        mFragment = (JointsTrendingFragment) viewPagerAdapter.getFragment(TRENDING_JOINT_TYPE);
        mFragment.setOnTrendListener(mTrendListener);
    }

    /**
     * shows a toast
     *
     * @param msg
     */
    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Titles and order must stay aligned with DAILY, TRENDING and PREFERRED_JOINT_TYPE, because
     * positions are used as types elsewhere.
     */
    private void setupViewPager(ViewPager viewPager) {

        viewPagerAdapter.addFrag(getDailyFrag(), "Latest");
        viewPagerAdapter.addFrag(new JointsTrendingFragment(), "Trending");
        viewPagerAdapter.addFrag(getPreferredFrag(), "Following");
        viewPager.setAdapter(viewPagerAdapter);
        viewPagerAdapter.notifyDataSetChanged();
    }

    private JointsListFragment getDailyFrag() {
        return JointsListFragment.newInstance(DAILY_JOINT_TYPE);
    }

    private JointsListFragment getPreferredFrag() {
        return JointsListFragment.newInstance(PREFERRED_JOINT_TYPE);
    }

    /**
     * For Latest, the first load or a pull-to-refresh always goes to the network; otherwise the
     * cached list is delivered at once and, if shouldLoad is true, a network request follows, so
     * the page receives two deliveries. Example: not first load, onPulltoRefresh false, shouldLoad
     * true gives the cache first, then fresh data through jointRequest. Trending and Following
     * always request, and unknown types are ignored.
     */
    public void getJointsForType(int type, boolean onPulltoRefresh, boolean shouldLoad) {
        switch (type) {
            case DAILY_JOINT_TYPE: {

                if (JointHelper.isFirstLoad()) {
                    jointRequest(type);
                } else {
                    if (onPulltoRefresh) {
                        jointRequest(type);
                    } else {
                        onSendingDailyJoints(JointHelper.getCurrentJointList(), false);
                        if (shouldLoad)
                            jointRequest(type);

                    }
                }
            }

            break;
            case TRENDING_JOINT_TYPE: {
                jointRequest(type);
                break;
            }
            case PREFERRED_JOINT_TYPE: {
                jointRequest(type);
                break;
            }
            default:

                break;
        }
    }

    /**
     * Loads the page identified by viewId for Latest or Following and delivers it with shouldLoad
     * true; Trending has no case here, so it is never paged.
     */
    public void getJointsForTypeandPage(int type, final long viewId) {
        switch (type) {
            case DAILY_JOINT_TYPE: {
                // A new HighThereAES per request; the API call is made only if the key fetch
                // succeeds, otherwise nothing is delivered.
                final HighThereAES highThereAES = new HighThereAES();
                final AESCallBack aesCallBack = new AESCallBack() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        super.success(jsonElement, response);
                        JsonArray jArray = jsonElement.getAsJsonArray();
                        Gson gson = new Gson();
                        List<JointModel> joints = gson.fromJson(jArray, new TypeToken<List<JointModel>>() {
                        }.getType());
                        // If decryption throws, the assignment is skipped, so the list as parsed
                        // is still saved and delivered.
                        try {
                            joints = getHighThereAES().decryptJoint(joints);
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();

                        }

                        // The page receives the list read back from JointHelper, which also
                        // becomes the cache used by getJointsForType.
                        JointHelper.saveCurrentJointList(joints);
                        onSendingDailyJoints(JointHelper.getCurrentJointList(), true);
                    }
                };

                // Ties the callback to the instance that fetched the key, so getHighThereAES() in
                // success returns that same instance.
                aesCallBack.setHighThereAES(highThereAES);

                highThereAES.setmAESListener(new HighThereAES.AESListener() {
                    @Override
                    public void onKeyReady(boolean isSuccess) {
                        if (isSuccess)
                            ApiClient.getClient().getDailyJoint(viewId, highThereAES.getAppResult(), aesCallBack);

                    }
                });

                // Starts the key fetch; the listener must be set before this call because it is
                // the only path that sends the request.
                highThereAES.getKey();

            }
            break;
            case PREFERRED_JOINT_TYPE: {
                final HighThereAES highThereAES_P = new HighThereAES();

                final AESCallBack prefferAESCallBack = new AESCallBack() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        super.success(jsonElement, response);
                        Log.i(TAG, "success: " + jsonElement.toString());
                        JsonArray jArray = jsonElement.getAsJsonArray();
                        Gson gson = new Gson();
                        List<JointModel> joints = gson.fromJson(jArray, new TypeToken<List<JointModel>>() {
                        }.getType());
                        try {
                            joints = getHighThereAES().decryptJoint(joints);
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                        }

                        // Preferred results are not cached, unlike the daily path.
                        onSendingPreferredJoints(joints, true);
                    }
                };

                prefferAESCallBack.setHighThereAES(highThereAES_P);

                highThereAES_P.setmAESListener(new HighThereAES.AESListener() {
                    @Override
                    public void onKeyReady(boolean isSuccess) {
                        if (isSuccess) {
                            // Same endpoint as the first-page preferred request, with viewId added
                            // to select the page.
                            ApiClient.getClient().getDailyJointPreferred("true", viewId, highThereAES_P.getAppResult(), prefferAESCallBack);
                        }
                    }
                });

                highThereAES_P.getKey();
            }
            break;
        }
    }

    /**
     * Fetches the first page for the given type; joint results are delivered with shouldLoad
     * false, as opposed to true in getJointsForTypeandPage.
     */
    public void jointRequest(int type) {
        switch (type) {
            case DAILY_JOINT_TYPE: {
                final HighThereAES highThereAES = new HighThereAES();
                final AESCallBack aesCallBack = new AESCallBack() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        super.success(jsonElement, response);
                        JsonArray jArray = jsonElement.getAsJsonArray();
                        Gson gson = new Gson();
                        List<JointModel> joints = gson.fromJson(jArray, new TypeToken<List<JointModel>>() {
                        }.getType());
                        try {
                            joints = getHighThereAES().decryptJoint(joints);
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();

                        }

                        JointHelper.saveCurrentJointList(joints);
                        onSendingDailyJoints(JointHelper.getCurrentJointList(), false);
                    }
                };

                aesCallBack.setHighThereAES(highThereAES);

                highThereAES.setmAESListener(new HighThereAES.AESListener() {
                    @Override
                    public void onKeyReady(boolean isSuccess) {
                        if (isSuccess)
                            ApiClient.getClient().getCurrentDailyJoint(highThereAES.getAppResult(), aesCallBack);

                    }
                });

                highThereAES.getKey();

            }
            break;
            case TRENDING_JOINT_TYPE: {
                // Hashtags use a plain Callback with no key exchange or decryption; failures are
                // ignored, so the trending page gets nothing on error.
                ApiClient.getClient().getTrendingHashTags(new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        JsonArray jArray = jsonElement.getAsJsonArray();
                        Gson gson = new Gson();
                        List<TrendingModel> trend = gson.fromJson(jArray, new TypeToken<List<TrendingModel>>() {
                        }.getType());

                        onSendingHashtags(trend);
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }
            break;
            case PREFERRED_JOINT_TYPE: {
                final HighThereAES highThereAES_P = new HighThereAES();

                final AESCallBack prefferAESCallBack = new AESCallBack() {
                    @Override
                    public void success(JsonElement jsonElement, Response response) {
                        super.success(jsonElement, response);
                        JsonArray jArray = jsonElement.getAsJsonArray();
                        Gson gson = new Gson();
                        List<JointModel> joints = gson.fromJson(jArray, new TypeToken<List<JointModel>>() {
                        }.getType());
                        try {
                            joints = getHighThereAES().decryptJoint(joints);
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                        }

                        onSendingPreferredJoints(joints, false);
                    }
                };

                prefferAESCallBack.setHighThereAES(highThereAES_P);

                highThereAES_P.setmAESListener(new HighThereAES.AESListener() {
                    @Override
                    public void onKeyReady(boolean isSuccess) {
                        if (isSuccess) {
                            // First-page preferred request, without a viewId.
                            ApiClient.getClient().getDailyJointPreferred("true", highThereAES_P.getAppResult(), prefferAESCallBack);
                        }
                    }
                });

                highThereAES_P.getKey();
            }
            break;
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Forwards the toolbar's add-joint action to the host; becomes a no-op after onDetach clears
     * mListener.
     */
    public void onNewJoint() {
        if (mListener != null) {
            mListener.onNewJoint();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both casts share one try, so the message names OnFragmentInteractionListener even
            // when the DrawerToggleListener cast is the one that fails.
            mCallback = (DrawerToggleListener) context;
            mListener = (DailyJointFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only mListener is cleared; mCallback keeps its reference to the activity.
        mListener = null;
    }

    public void onSendingDailyJoints(List<JointModel> joints, boolean shouldLoad) {
        if (mChildListener != null) {
            mChildListener.passDailyJoints(joints, shouldLoad);
        }
    }

    public void onSendingPreferredJoints(List<JointModel> list, boolean shouldLoad) {
        if (mPreferredListener != null) {
            mPreferredListener.passPreferredJoints(list, shouldLoad);
        }
    }

    public void onSendingHashtags(List<TrendingModel> hashTags) {
        if (mTrendingListener != null) {
            mTrendingListener.passHashTags(hashTags);
        }
    }

    public void onScrollToTopDaily() {
        if (mChildListener != null) {
            mChildListener.scrollToTop();
        }
    }

    public void onScrollToTopPreferred() {
        if (mPreferredListener != null) {
            mPreferredListener.scrollToTop();
        }
    }

    /**
     * Replaces any earlier child listener, whereas the trending and preferred setters keep the
     * first one registered.
     */
    public void setmChildListener(DailyJointFragChildListener fragment) {
        mChildListener = fragment;
    }

    public DailyJointFragChildListener getmChildListener() {
        return mChildListener;
    }


    /**
     * Ignores later registrations once a trending listener is set, so a recreated trending page
     * would not replace the old one.
     */
    public void setTredingListener(DailyJointTrendingListener dailyJointTrendingListener) {
        if (mTrendingListener == null) {
            mTrendingListener = dailyJointTrendingListener;
        }
    }

    public DailyJointTrendingListener getmTrendListener() {
        return mTrendingListener;
    }

    /**
     * Same first-registration-wins rule as setTredingListener.
     */
    public void setPreferredListener(DailyJointPreferredListener dailyJointPreferredListener) {
        if (mPreferredListener == null) {
            mPreferredListener = dailyJointPreferredListener;
        }
    }

    public DailyJointPreferredListener getmPreferredListener() {
        return mPreferredListener;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface DailyJointFragmentListener {
        void onFragmentInteraction(Uri uri);

        void onNewJoint();
    }


    /**
     * Implemented by the Latest page: receives lists together with the shouldLoad flag passed by
     * the fetch methods, and scrolls to top when its tab is reselected.
     */
    public interface DailyJointFragChildListener {
        void passDailyJoints(List<JointModel> joint, boolean shouldLoad);

        void scrollToTop();
    }

    /**
     * Receives the parsed trending hashtags from jointRequest.
     */
    public interface DailyJointTrendingListener {
        void passHashTags(List<TrendingModel> hashtags);
    }

    /**
     * Implemented by the Following page, mirroring DailyJointFragChildListener for preferred
     * joints.
     */
    public interface DailyJointPreferredListener {
        void passPreferredJoints(List<JointModel> preferredJoints, boolean shouldLoad);
        void scrollToTop();
    }
}
