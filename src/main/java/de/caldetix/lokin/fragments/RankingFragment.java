/*
 * Shows a three-page ranking screen in a ViewPager, each page a RankingContentFragment2 that the
 * inner adapter creates once per position and caches in mFragments, a map shared by the outer
 * fragment and the adapter. Two buttons switch every cached page between the top ranking and the
 * user's own ranking, record the mode in mRankFormate and dim the inactive button. The mode switch
 * is hidden for unregistered users. The "RANKINGS" screen is tracked when the view is created and
 * again on every page selection. onCreateView must run before the adapter builds pages, because it
 * sets the instance handed to each page.
 */
package de.caldetix.lokin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.managers.UserManager;

/**
 * class for create and cache the {@link RankingContentFragment2}
 *
 */
public class RankingFragment extends BaseFragment {
    /**
     * Argument key for the index of the page shown first; onViewCreated reads it with a default of
     * 0.
     */
    private static final String PAGE_TO_SHOW = "PAGE_TO_SHOW";
    /**
     * Set in onCreateView and passed to every page built in getItem, so it is null until
     * onCreateView has run.
     */
    private RankingFragment mInstance;
    private RankingFragmentAdapter pagerAdapter;
    public static boolean chatRanking = false;

    /**
     * Page fragments by position, filled by the adapter's getItem and instantiateItem; a page not
     * yet requested has no entry.
     */
    private SparseArray<RankingContentFragment2> mFragments = new SparseArray<>();
    /**
     * False means the top ranking is active and true means the user's own ranking; only the two
     * button listeners change it.
     */
    private boolean mRankFormate = false;
    /**
     * The start page goes into the arguments bundle, so it is still there when the system
     * recreates the fragment.
     */
    public static RankingFragment newInstance(int show) {
        RankingFragment fragment = new RankingFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_TO_SHOW, show);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Returns false until the own-ranking button is pressed and true after that, until the top
     * button is pressed again.
     */
    public boolean isRankFormate() {
        return mRankFormate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInstance = this;
        return inflater.inflate(R.layout.fragment_ranking, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View switsh = view.findViewById(R.id.fragment_ranking_switsh);
        final View topButton= view.findViewById(R.id.fragment_ranking_top20);
        final View myButton= view.findViewById(R.id.fragment_ranking_my_rank);



        ViewPager pager = (ViewPager) view.findViewById(R.id.fragment_Ranking_viewPager);
        pagerAdapter = new RankingFragmentAdapter(getChildFragmentManager());
// ---- set onclick tab listener ---
        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);

        // With only three pages, a limit of 3 keeps every page alive around any current page, so
        // all three are instantiated and stay in mFragments for the button loops.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(pagerAdapter);
        if (getArguments() != null) {
            int pageToShow = getArguments().getInt(PAGE_TO_SHOW, 0);
            // Runs after setAdapter because the pager needs an adapter before it can move to a
            // page.
            pager.setCurrentItem(pageToShow);
        }


        // Unregistered users cannot switch modes, so they stay on the default top ranking.
        if(UserManager.getInstance().getUserState()==UserManager.UserState.UNREGISTERED){
           switsh.setVisibility(View.GONE);
        }
        LogHelper.d("Tracking","RANKINGS");
        TrackingManager.trackScreen(mActivity, "RANKINGS");

        NavigationHelper.getInstance().setNavigationTabs(mActivity, pager, new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                LogHelper.d("Tracking","RANKINGS");
                TrackingManager.trackScreen(mActivity, "RANKINGS");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The field outlives a recreated view while this instance is kept, so the highlighted
        // button still matches the last chosen mode.
        if(mRankFormate){
            topButton.setAlpha(0.5f);
            myButton.setAlpha(1f);
        }else{
            topButton.setAlpha(1f);
            myButton.setAlpha(0.5f);
        }

        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A position with no cached page yet makes getFragment return null; the
                // NullPointerException is swallowed so the loop still reaches the remaining
                // positions.
                for(int i = 0;i<3;i++) {
                    try {
                        pagerAdapter.getFragment(i).loadTopRanking();
                        pagerAdapter.getFragment(i).resetInit();
                    }catch (NullPointerException e){}
                }
                topButton.setAlpha(1f);
                myButton.setAlpha(0.5f);
                mRankFormate=false;
                pagerAdapter.notifyDataSetChanged();

            }
        });

        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same walk as the top button, but each page loads the user's own ranking before
                // its init state is reset.
                for(int i = 0;i<3;i++) {
                    try {
                        pagerAdapter.getFragment(i).loadMyRanking();
                        pagerAdapter.getFragment(i).resetInit();
                    }catch (NullPointerException e){}
                }
                topButton.setAlpha(0.5f);
                myButton.setAlpha(1f);
                mRankFormate=true;
                pagerAdapter.notifyDataSetChanged();


            }
        });

    }

    @Override
    public void animationEnds() {
        super.animationEnds();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        NavigationHelper.getInstance().updateTabs(mActivity);
    }

    @Override
    public void cleanFragment() {
        super.cleanFragment();
        // Iterates by index with valueAt because the keys are page positions and may have gaps.
        for (int i = 0; i < mFragments.size(); i++)
        {
            mFragments.valueAt(i).resetInit();
        }
    }

    /**
     * Supplies three pages, one per CONTENT title, and records each page in the outer mFragments
     * map.
     */
    private class RankingFragmentAdapter extends FragmentPagerAdapter {
        protected final String[] CONTENT = new String[]{"Likes", "Beiträge", "Kommentare"};
        private int mCount = CONTENT.length;

        public RankingFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a page only on the first request for its position; after that the cached
            // instance is returned.
            if (mFragments.get(position) == null) {
                mFragments.append(position, RankingContentFragment2.newInstance(position,mInstance));
            }
            return mFragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // When the fragment manager reattaches a page it already holds, getItem is not called,
            // so the put here keeps mFragments pointing at the live instance.
            RankingContentFragment2 fragment = (RankingContentFragment2) super.instantiateItem(container, position);
            mFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside CONTENT for any position.
            return CONTENT[position % CONTENT.length];
        }
        public RankingContentFragment2 getFragment(int pos){
            // Returns null for a position that has not been instantiated yet.
            return mFragments.get(pos);

        }
    }
}
