/*
 * Shows the signed-in user's area as a ViewPager of pages whose set depends on the user's state at
 * the time the adapter is built. The inner adapter fixes its page list in its constructor, creates
 * each page fragment on first request, and finds pages by title. NavigationHelper turns the pager
 * into tabs, and selecting a page calls doTrack on that page. After setup, a posted runnable picks
 * the first page to show: a page requested through showPage, the activity page when the activity
 * indicator count is nonzero, or otherwise the first page.
 */
package de.caldetix.lokin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.caldetix.lokin.R;
import de.caldetix.lokin.adapters.BaseFragmentStatePagerAdapter;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.UserActivityManager;
import de.caldetix.lokin.managers.UserManager;

public class UserFragment extends BaseFragment {

    private static final String TAG = "UserFragment";

    /**
     * Title of the page to open on the next onViewCreated; null lets the activity indicator
     * decide. The posted runnables reset it to null after use.
     */
    private String showPage = null;

    public UserFragment() {

    }

    /**
     * Only has an effect if called before the view is created. The title must equal an adapter
     * page title, and unregistered users have no "Favoriten" page, so getPositionOf then yields
     * -1.
     */
    public void setShowFavorites(){
        showPage = "Favoriten";
    }

    @ Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.fragment_user, container, false);
    }

    @Override
    public void onViewCreated(final View view,@Nullable final Bundle savedInstanceState) {
        LogHelper.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        final ViewPager pager = (ViewPager)view.findViewById(R.id.fragment_user_viewPager);

        // The child fragment manager makes this fragment own the page fragments.
        final TestFragmentAdapter pagerAdapter = new TestFragmentAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Each page change casts the selected adapter item to UserPagerContentFragment and calls
        // doTrack on it. A NullPointerException from this is caught and ignored.
        NavigationHelper.getInstance().setNavigationTabs(mActivity, pager, new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                try {
                    ((UserPagerContentFragment) pagerAdapter.getItem(position)).doTrack();
                } catch (NullPointerException e){

                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        NavigationHelper.getInstance().setTimelineLink(mActivity);
        // The click switches to the activity page only while UserActivityManager reports
        // notifications.
        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UserActivityManager.getInstance().hasNotifications()) {
                    pager.setCurrentItem(pagerAdapter.getPositionOf("Aktivit\u00e4t"));
                }
            }
        });

        // The page switch is posted to the pager's queue, so it runs after the rest of this view
        // setup has finished.
        if (showPage != null) {
            pager.post(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(pagerAdapter.getPositionOf(showPage));
                    showPage = null;
                }
            });
        } else {
            // A nonzero indicator count opens the activity page and calls doTrack on it directly,
            // through the same adapter lookup used by the tab listener.
            if(UserActivityManager.getInstance().getIndicatorCount() != 0) {
                pager.post(new Runnable() {
                    @Override
                    public void run() {
                        pager.setCurrentItem(pagerAdapter.getPositionOf("Aktivit\u00e4t"));
                        try {
                            ((UserPagerContentFragment) pagerAdapter.getItem(pagerAdapter.getPositionOf("Aktivit\u00e4t"))).doTrack();
                        } catch (NullPointerException e) {

                        }
                        showPage = null;
                    }
                });
            } else {
                // With no request and no indicator, the first page is shown and tracked. Position
                // 0 exists for every user state.
                pager.post(new Runnable() {
                    @Override
                    public void run() {
                        pager.setCurrentItem(0);
                        ((UserPagerContentFragment)pagerAdapter.getItem(0)).doTrack();
                        showPage = null;
                    }
                });

            }
            // Runs only when no page was requested. onResume also refreshes the tabs each time.
            NavigationHelper.getInstance().updateTabs(mActivity);
        }
    }

    @Override
    public void onStart() {
        LogHelper.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        LogHelper.d(TAG, "onResume");
        NavigationHelper.getInstance().updateTabs(mActivity);
        super.onResume();
    }

    @Override
    public void onPause() {
        LogHelper.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        LogHelper.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * mFragments caches page fragments by position. mPageTypesSparseArray maps each position to
     * its title and type.
     */
    private class TestFragmentAdapter extends BaseFragmentStatePagerAdapter {

        protected SparseArray<Fragment> mFragments = new SparseArray<>();
        protected SparseArray<PageItem> mPageTypesSparseArray = new SparseArray<>();

        private int mCount = 0;
        public TestFragmentAdapter(FragmentManager fm) {
            super(fm);

            // Unregistered users get one region page. Boarded users get region, favorites and
            // activity, so mCount is 3. Other users get favorites and activity, so mCount is 2.
            if(UserManager.getInstance().getUserState() == UserManager.UserState.UNREGISTERED) {
                mPageTypesSparseArray.put(0, new PageItem(TimelineManager.getInstance().getRegionName(), PageTypes.ROOMIES));
                mCount = 1;
            } else {
                if(QuickbloxManager.getInstance().isCurrentUserBoarded()) {
                    mPageTypesSparseArray.put(0, new PageItem(TimelineManager.getInstance().getRegionName(), PageTypes.ROOMIES));
                    mPageTypesSparseArray.put(1, new PageItem("Favoriten", PageTypes.FAVORITES));
                    mPageTypesSparseArray.put(2, new PageItem("Aktivit\u00e4t", PageTypes.ACTIVITY));
                    mCount = 3;
                } else {
                    mPageTypesSparseArray.put(0, new PageItem("Favoriten", PageTypes.FAVORITES));
                    mPageTypesSparseArray.put(1, new PageItem("Aktivit\u00e4t", PageTypes.ACTIVITY));
                    mCount = 2;
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            // A page is created on the first request for its position. Later calls, including the
            // ones from the tab listener, return the cached instance.
            if (mFragments.get(position) == null) {
                mFragments.append(position, UserPagerContentFragment.newInstance(mPageTypesSparseArray.get(position).type));
                LogHelper.d("getItem", "was null");
            }
            return mFragments.get(position);
        }

        /**
         * @return number of pages
         */
        @Override
        public int getCount() {
            return mCount;
        }

        /**
         * @return The title of the page
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the page list. For example, with mCount 3,
            // position 4 maps to 1. The constructor always sets mCount to at least 1.
            return mPageTypesSparseArray.get(position % mCount).title;
        }

        /**
         * Linear search that returns the first position whose title equals the argument, or -1 if
         * none does. The null check covers a region name that is null.
         */
        public int getPositionOf(String title) {
            for(int i = 0; i < mPageTypesSparseArray.size(); i++) {
                if(mPageTypesSparseArray.get(i).title != null && mPageTypesSparseArray.get(i).title.equals(title)) {
                    return i;
                }
            }
            return -1;
        }

    }

    /**
     * Pairs a tab title with the page type that is passed to UserPagerContentFragment.newInstance.
     */
    class PageItem {
        String title;
        PageTypes type;

        PageItem(String t, PageTypes type){
            title = t;
            this.type = type;
        }
    }

    public enum PageTypes {
        ROOMIES,
        LOUNGIES,
        FAVORITES , ACTIVITY
    }
}
