/*
 * Hosts a three-tab pager of requests, buddies and a global list, with a toolbar button that opens
 * the host's drawer and a search field that launches SearchActivity. setupViewPager adds the pages
 * in position order and gives each tab a custom view with a title and an unread badge.
 * tabChangeSelected restyles those views whenever a tab is picked. Selecting a tab also sets the
 * search hint and the static mTYPE, which performSearch sends along, so a search targets the last
 * selected tab. Activity results are forwarded to the nested pages, which live in the child
 * fragment manager.
 */
package com.solrelix.highthere.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.SearchActivity;
import com.solrelix.highthere.adapters.BuddiesPagerAdapter;
import com.solrelix.highthere.listeners.DrawerToggleListener;
import com.solrelix.highthere.utils.UserHelper;
import com.solrelix.highthere.views.StyleableEditText;
import com.solrelix.highthere.views.StyleableTextView;

import java.util.List;

/**
 * {@link Fragment} subclass.
 * Use the {@link BuddiesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class BuddiesFragment extends BaseHighThereFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = BuddiesFragment.class.getName();
    /**
     * REQUESTS, BUDDIES and GLOBAL are tab positions. They match the order in which setupViewPager
     * adds pages, and they index the title and counter arrays.
     */
    public static final int REQUESTS = 0; //request and HIGHTHERES
    public static final int BUDDIES = 1;
    /**
     * List types passed to BuddiesListFragment.newInstance, separate from the tab positions above.
     */
    public static final int REQUEST_TYPE = 100;
    public static final int BUDDIES_TYPE = 200;
    public static final int GLOBAL = 2;
    /**
     * Static, so every instance shares it and it outlives any single fragment. performSearch sends
     * this tab position, not REQUEST_TYPE or BUDDIES_TYPE.
     */
    public static int mTYPE = 0;

    private BuddiesFragmentListener mListener;
    /**
     * Set in onAttach and used by the toolbar navigation button to open the drawer.
     */
    private DrawerToggleListener mCallback;


    StyleableEditText searchView;

    TabLayout tabLayout;
    ViewPager viewPager;

    BuddiesPagerAdapter viewPagerAdapter;

    Toolbar toolbar;

    JointsTrendingFragment mFragment;

    private String mParam1;
    private String mParam2;

    public BuddiesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BuddiesFragment.
     */

    public static BuddiesFragment newInstance(String param1, String param2) {
        BuddiesFragment fragment = new BuddiesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are optional. Without them, mParam1 and mParam2 stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forward the result to the child fragments
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager != null) {
            // The pages are children of this fragment, so activity results reach them only through
            // this loop. Null, detached and removing entries are skipped.
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null && fragments.size() != 0) {
                for (Fragment fragment : fragments) {
                    if (fragment != null && !fragment.isDetached() && !fragment.isRemoving()) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buddies, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.tabanim_toolbar);
        searchView = (StyleableEditText) view.findViewById(R.id.search_view);
        searchView.setFocusable(false);
        searchView.setFocusableInTouchMode(true);
        searchView.setText("");
        // Built on the child fragment manager, so the pages are nested in this fragment. This is
        // why onActivityResult forwards results to them.
        viewPagerAdapter = new BuddiesPagerAdapter(getChildFragmentManager());

        viewPager = (ViewPager) view.findViewById(R.id.tabanim_viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabanim_tabs);

        return view;
    }


    /**
     * Opens the search screen with the query and the type of the selected tab
     *
     * @param s - search string
     */
    private void performSearch(String s) {

        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, s);
        // Carries the tab position 0, 1 or 2 last stored in mTYPE.
        intent.putExtra("TYPE", mTYPE);
        startActivity(intent);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run first, because the tabs exist only after setupWithViewPager, and the listener
        // and selection below need them.
        setupViewPager(viewPager);
        toolbar.setNavigationIcon(R.drawable.ic_menu_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.openDrawer();
            }
        });
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                viewPager.setCurrentItem(tab.getPosition());
                // Restyles all tabs and refreshes their badges before the hint and mTYPE are
                // updated for the new position.
                BuddiesFragment.this.tabChangeSelected(tab);
                switch (tab.getPosition()) {
                    case REQUESTS:
                        searchView.setHint(getString(R.string.search_requests));
                        mTYPE = REQUESTS;
                        break;
                    case BUDDIES:
                        searchView.setHint(getString(R.string.search_buddies));
                        mTYPE = BUDDIES;
                        break;
                    case GLOBAL:
                        searchView.setHint(getString(R.string.search_global));
                        mTYPE = GLOBAL;
                        break;
                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                switch (tab.getPosition()) {
                    case REQUESTS:
                        break;


                }
            }


        });
        // If the buddies tab is not already selected, this fires onTabSelected. That styles the
        // tab and sets the hint and mTYPE to BUDDIES, the default search target.
        if (tabLayout.getTabAt(BUDDIES) != null)
            tabLayout.getTabAt(BUDDIES).select(); //select buddies
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchString;
                    // For example, "  Bob " becomes "bob" before it is sent.
                    searchString = searchView.getText().toString().toLowerCase().trim();
                    if (!TextUtils.isEmpty(searchString)) {
                        performSearch(searchString);
                        searchView.setText("");
                    }
                    // The search action is consumed even when the query is empty. In that case
                    // nothing opens and the typed text is left in place.
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void tabChangeSelected(TabLayout.Tab tab) {

        int tabCount = tabLayout.getTabCount();

        // Indexed by tab position, so it holds exactly three entries to match the three pages
        // added in setupViewPager.
        String tabTitles[] = new String[]{"Requests", "Buddies", "Global"};
        // Requests show the unread HT count and buddies the unread conversation count. Global is
        // fixed at 0, so its badge is always hidden.
        int requestCount = UserHelper.getUnreadHTCountUser();
        int buddiesCount = UserHelper.getUnreadConvCountUser();
        int globalCount = 0;
        int[] counters = {requestCount, buddiesCount, globalCount};
        //Set others to unselect

        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab aTab = tabLayout.getTabAt(i);
            // Tabs without a custom view are skipped, and the selected tab below is restyled only
            // if it has one.
            if ((aTab == null) || (aTab.getCustomView() == null)) continue;


            StyleableTextView titleTV = (StyleableTextView) aTab.getCustomView().findViewById(R.id.tab_item);

            titleTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.ulight_blue));
            titleTV.setAllCaps(false);


            titleTV.setText(tabTitles[i]);
            StyleableTextView counterTv = (StyleableTextView) aTab.getCustomView().findViewById(R.id.tv_connection_counter);
            counterTv.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.shape_red_circular_bt));
            counterTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.darker_white));


            // For example, with 4 unread conversations the buddies badge reads "4" and is shown.
            // With 0 it is GONE and takes no space.
            int counter = counters[i];
            if (counter > 0) {
                counterTv.setText(String.valueOf(counter));
                counterTv.setVisibility(View.VISIBLE);
            } else {
                counterTv.setVisibility(View.GONE);
            }
        }

        //Set self to clicked state
        if (tab.getCustomView() == null) return;
        StyleableTextView titleTV = (StyleableTextView) tab.getCustomView().findViewById(R.id.tab_item);
        // The selected tab gets a white title and a white badge with dark blue text, replacing the
        // unselected style applied in the loop.
        titleTV.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));

        StyleableTextView counter = (StyleableTextView) tab.getCustomView().findViewById(R.id.tv_connection_counter);
        counter.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.shape_white_circular_bt));
        counter.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_blue));

    }

    private void setupViewPager(ViewPager viewPager) {


        // This order fixes the positions: requests 0, buddies 1, global 2.
        viewPagerAdapter.addFrag(getRequestFrag(), "Requests");
        viewPagerAdapter.addFrag(getBuddiesFrag(), "Buddies");
        viewPagerAdapter.addFrag(new GlobalConnectionFragment(), "Global");


        viewPager.setAdapter(viewPagerAdapter);
        viewPagerAdapter.notifyDataSetChanged();
        tabLayout.setupWithViewPager(viewPager);
        String tabTitles[] = new String[]{"Requests", "Buddies", "Global"};

        int requestCount = UserHelper.getUnreadHTCountUser();
        int buddiesCount = UserHelper.getUnreadConvCountUser();
        int globalCount = 0;
        int[] counters = {requestCount, buddiesCount, globalCount};

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            //Set the default unselected tab
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null) continue;

            // Replaces the default tab view, so tabChangeSelected later finds tab_item and
            // tv_connection_counter inside it.
            tab.setCustomView(R.layout.custom_tab_item);

            ((StyleableTextView) tab.getCustomView().findViewById(R.id.tab_item)).setText(tabTitles[i]);

            int counter = counters[i];
            Log.i(TAG, "setupViewPager: " + counter);
            if (counter > 0) {
                StyleableTextView counterTV = (StyleableTextView)
                        tab.getCustomView().findViewById(R.id.tv_connection_counter);

                // Visibility is left as the layout inflates it. Only zero counts are hidden here.
                counterTV.setText("" + counter);
            } else {
                StyleableTextView counterTV = (StyleableTextView)
                        tab.getCustomView().findViewById(R.id.tv_connection_counter);
                counterTV.setVisibility(View.GONE);
            }
        }
    }


    private BuddiesListFragment getRequestFrag() {
        return BuddiesListFragment.newInstance(REQUEST_TYPE);
    }

    private BuddiesListFragment getBuddiesFrag() {
        return BuddiesListFragment.newInstance(BUDDIES_TYPE);
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.buddiesFragmentInteraction(uri);
        }
    }

    /**
     * Refreshes the tab titles and counters for the selected tab.
     */

    public void testUpdate() {
        // tabLayout is null until onCreateView runs, so nothing happens before then. Afterwards
        // the counts are re-read from UserHelper and the current tab keeps its selected style.
        if (tabLayout != null) {
            Log.i(TAG, "testUpdate: on testUpdate");
            TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
            tabChangeSelected(tab);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only BuddiesFragmentListener is checked here. The context must also implement
        // DrawerToggleListener, or the cast below throws ClassCastException.
        if (!(context instanceof BuddiesFragmentListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        this.mCallback = (DrawerToggleListener) context;
        this.mListener = (BuddiesFragmentListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only mListener is cleared, so onButtonPressed does nothing after detach.
        mListener = null;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface BuddiesFragmentListener {
        /**
         * Implemented by the host and receives the uri passed to onButtonPressed.
         */
        void buddiesFragmentInteraction(Uri uri);
    }
}
