/*
 * Lets the user pick a station and browse its trains hour by hour. With the location flag set, a
 * background task measures the distance from the last known location to every station, keeps up to
 * three within 10 km in order of distance, and lists them as selectable rows. Otherwise the
 * station from the arguments is shown alone. The chosen station feeds a
 * TrainSelectorFragmentAdapter of 21 hourly pages with the current hour at page 10, shown in a
 * pager tied to the navigation tabs, and each selected page loads its trains. Cancel actions
 * replace this screen with a station search and link that search to a menu entry.
 */
package de.caldetix.lokin.fragments;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.adapters.BaseFragmentStatePagerAdapter;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.LocationHelper;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.ConfigManager;
import de.caldetix.lokin.managers.HaconManager;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.model.json.hacon.StationFinder;
import de.caldetix.lokin.model.json.hacon.StopLocation;
import de.caldetix.lokin.models.FragmentUI;
import de.caldetix.lokin.views.NoInterceptScrollView;
import de.caldetix.lokin.views.WrapContentHeightViewPager;

import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

public class PagerTrainSelectFragment extends BaseFragment {
    /**
     * Argument keys, written by newInstance and read in onViewCreated.
     */
    private static final String USE_LOCATION = "USE_LOCATION";
    private static final String STATION_ID = "STATION_ID";
    private static final String STATION_NAME = "STATION_NAME";
    private TrainSelectorFragmentAdapter adapter;
    private WrapContentHeightViewPager trainSelector;
    /**
     * Static and public, so it holds the scroll view from the most recent onViewCreated. The touch
     * listeners toggle its intercept flag, and onDestroyView clears it only when it still belongs
     * to this instance's view.
     */
    public static NoInterceptScrollView mScroller;

    /**
     * The station id and name are used only when location is false; with location true, the
     * station comes from the distance search instead.
     */
    public static PagerTrainSelectFragment newInstance(int stationId, String stationName, boolean location) {
        PagerTrainSelectFragment fragment = new PagerTrainSelectFragment();
        Bundle args = new Bundle();
        args.putBoolean(USE_LOCATION, location);
        args.putInt(STATION_ID, stationId);
        args.putString(STATION_NAME, stationName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_train_select, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View selected = view.findViewById(R.id.boarding_start_selected);
        trainSelector = (WrapContentHeightViewPager) view.findViewById(R.id.boarding_viewPager);
        final LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);

        // The lounge entry is hidden entirely when the configuration disables lounges.
        if(!ConfigManager.getInstance().getConfig().isLoungesEnabled()) {
            view.findViewById(R.id.boarding_lounge_wrapper).setVisibility(View.GONE);
        }

        mScroller = (NoInterceptScrollView) view.findViewById(R.id.train_select_scroll);

        view.findViewById(R.id.boarding_lounge_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHelper.getInstance().loadFragment(mActivity, FragmentHelper.mFragments.LOUNGE);
            }
        });
        TrackingManager.trackScreen(mActivity, "BAHNHOFSUCHEN");
        if (getArguments().getBoolean(USE_LOCATION, false)) {
            new AsyncTask<Void, Void, Void>() {
                // Filled in doInBackground and read in onPostExecute. AsyncTask runs onPostExecute
                // on the main thread after doInBackground finishes, so no extra synchronization is
                // used.
                Vector<StopLocation> nearStations = new Vector<StopLocation>();

                @Override
                protected Void doInBackground(Void... params) {
                    StationFinder stations = HaconManager.getInstance().getStations(mActivity);
                    Location loc = LocationHelper.getInstance().getLastKnown();
                    // Two Location objects are reused for every distance check instead of
                    // allocating one per station; the provider name is only a label.
                    final Location currentStation = new Location("check_distance");
                    final Location compareStation = new Location("check_distance");
                    float currentDistance;

                    // collect stations within 10 km, sorted by distance
                    int i;
                    for (StopLocation stop : stations.getLocationList()) {
                        currentStation.setLatitude(stop.getLatitude());
                        currentStation.setLongitude(stop.getLongitude());
                        currentDistance = loc.distanceTo(currentStation);
                        // distanceTo returns meters, so 10000 is the 10 km limit.
                        if (currentDistance < 10000) {
                            LogHelper.d("onLocationUpdated", "in der Nähe: " + stop.getStationName());
                            // Inserts into the sorted list: i stops at the first station farther
                            // away than the current one, or at the list size if there is none. For
                            // example, with stations at 2, 5 and 8 km, a 4 km station stops at i =
                            // 1 and the list becomes 2, 4, 5, 8. A station at an equal distance
                            // goes after the existing one, because the test is strict.
                            for (i = 0; i < nearStations.size(); i++) {
                                compareStation.setLatitude(nearStations.get(i).getLatitude());
                                compareStation.setLongitude(nearStations.get(i).getLongitude());
                                if (currentDistance < loc.distanceTo(compareStation)) {
                                    break;
                                }
                            }
                            nearStations.insertElementAt(stop, i);
                        }
                    }
                    // keep only the three nearest stations
                    if (nearStations.size() > 3) {
                        // Removes index 3 once for each element past the third. With 5 stations
                        // the loop runs for i = 3 and 4, which leaves the three nearest.
                        int to = nearStations.size();
                        for (i = 3; i < to; i++) {
                            nearStations.remove(3);
                        }

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // When no station is in range, the screen is replaced by a station search.
                    // This happens only if the fragment is still showing, since the task may
                    // finish after the user left it.
                    if (nearStations.size() == 0) {
                        if (!isFragmentUIActive()) {
                            return;
                        }
                        FragmentUI nonGeoBoarding = new FragmentUI(BoardingFragment.newInstance(true, true), "Bahnhof suchen");
                        FragmentHelper.getInstance().baseFragment(mActivity, nonGeoBoarding);
                        FragmentHelper.getInstance().getMenuItemByIdentifier(FragmentHelper.mFragments.MEIN_ZUGCHAT).setLinkedFragment(nonGeoBoarding);
                    } else {
                        final LinearLayout geoContainer = (LinearLayout) view.findViewById(R.id.boarding_geostation_container);
                        for (final StopLocation stop : nearStations) {
                            View element = inflater.inflate(R.layout.item_geostation_element, geoContainer, false);
                            ((TextView) element.findViewById(R.id.boarding_geo_selected_text)).setText(stop.getStationName());
                            // The scroller's intercept flag is set while a finger is down or
                            // moving on the row and cleared on release. Returning false leaves the
                            // event to normal handling, so the click listener still fires.
                            element.findViewById(R.id.boarding_geo_selected_text).setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        mScroller.setIntercept(false);
                                    } else {
                                        mScroller.setIntercept(true);
                                    }
                                    return false;
                                }
                            });
                            element.findViewById(R.id.boarding_geo_selected_text).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    // Tapping a row rebuilds the adapter for that station and
                                    // jumps to page 10, the current hour.
                                    adapter = new TrainSelectorFragmentAdapter(getChildFragmentManager(), stop.getStationId(), stop.getStationName());
                                    trainSelector.setAdapter(adapter);
                                    trainSelector.setCurrentItem(10);
                                    adapter.notifyDataSetChanged();
                                    NavigationHelper.getInstance().updateTabs(mActivity);

                                    // Every row is first reset to the unselected look. Then the
                                    // tapped row is highlighted and its cancel control shown, so
                                    // only the tapped row looks selected.
                                    for (int i = 0; i < geoContainer.getChildCount(); i++) {
                                        View currentView = geoContainer.getChildAt(i);
                                        currentView.findViewById(R.id.boarding_geo_cancel).setVisibility(View.GONE);
                                        currentView.findViewById(R.id.boarding_geo_selected_text).setBackgroundResource(R.drawable.boarding_selector);
                                        ((TextView) currentView.findViewById(R.id.boarding_geo_selected_text)).setTextColor(getResources().getColor(R.color.dark_blue));
                                    }
                                    view.setBackgroundResource(R.drawable.boarding_station_selected);
                                    ((TextView) view).setTextColor(Color.parseColor("#ffffff"));
                                    ((View) view.getParent()).findViewById(R.id.boarding_geo_cancel).setVisibility(View.VISIBLE);
                                    // Posted to the view's message queue, so loading trains for
                                    // page 10 runs after this click handler returns.
                                    trainSelector.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((TrainSelectorFragment) adapter.getItem(10)).loadTrains();
                                        }
                                    });
                                }
                            });

                            // The nearest station starts highlighted, matching the adapter that is
                            // preselected below. The other rows hide their cancel and arrow
                            // controls.
                            if (stop.equals(nearStations.firstElement())) {
                                element.findViewById(R.id.boarding_geo_selected_text).setBackgroundResource(R.drawable.boarding_station_selected);
                                ((TextView) element.findViewById(R.id.boarding_geo_selected_text)).setTextColor(Color.parseColor("#ffffff"));
                            } else {
                                element.findViewById(R.id.boarding_geo_cancel).setVisibility(View.GONE);
                                element.findViewById(R.id.boarding_geo_arrow).setVisibility(View.GONE);
                            }

                            element.findViewById(R.id.boarding_geo_cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Cancel replaces this screen with a station search and makes
                                    // the menu entry open that search.
                                    FragmentUI nonGeoBoarding = new FragmentUI(BoardingFragment.newInstance(true, false), "Bahnhof suchen");
                                    FragmentHelper.getInstance().baseFragment(mActivity, nonGeoBoarding);
                                    FragmentHelper.getInstance().getMenuItemByIdentifier(FragmentHelper.mFragments.MEIN_ZUGCHAT).setLinkedFragment(nonGeoBoarding);
                                }
                            });
                            geoContainer.addView(element);
                        }
                        // The task may finish after the user left, so the adapter is attached only
                        // while this screen is still the current fragment.
                        if (isFragmentUIActive()) {
                            adapter = new TrainSelectorFragmentAdapter(getChildFragmentManager(), nearStations.firstElement().getStationId(), nearStations.firstElement().getStationName());
                            if(FragmentHelper.getInstance().getCurrentFragment().getFragment() instanceof PagerTrainSelectFragment) {
                                initSelectorView();
                            }
                        }
                    }
                }
            }.execute();
        } else {
            ((TextView) selected.findViewById(R.id.boarding_start_selectet_text)).setText(getArguments().getString(STATION_NAME));
            selected.setVisibility(View.VISIBLE);
            selected.findViewById(R.id.boarding_start_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentUI nonGeoBoarding = new FragmentUI(BoardingFragment.newInstance(true, false), "Bahnhof suchen");
                    FragmentHelper.getInstance().baseFragment(mActivity, nonGeoBoarding);
                    FragmentHelper.getInstance().getMenuItemByIdentifier(FragmentHelper.mFragments.MEIN_ZUGCHAT).setLinkedFragment(nonGeoBoarding);
                }
            });
            adapter = new TrainSelectorFragmentAdapter(getChildFragmentManager(), getArguments().getInt(STATION_ID), getArguments().getString(STATION_NAME));
            initSelectorView();
        }
    }

    /**
     * Attaches the current adapter, so adapter must be assigned before each call. It registers a
     * listener that loads trains on every page selection, moves to page 10 and refreshes the tabs.
     */
    private void initSelectorView() {
        trainSelector.setVisibility(View.VISIBLE);
        trainSelector.setAdapter(adapter);
        NavigationHelper.getInstance().setNavigationTabs(mActivity, trainSelector, new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ((TrainSelectorFragment) adapter.getItem(position)).loadTrains();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        trainSelector.setCurrentItem(10);
        // Loads trains 250 ms after setup for whatever page is current at that moment.
        trainSelector.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((TrainSelectorFragment) adapter.getItem(trainSelector.getCurrentItem())).loadTrains();
            }
        }, 250);
        NavigationHelper.getInstance().updateTabs(mActivity);
    }

    /**
     * Holds twenty-one hourly pages for one station. Fragments are cached per position, so each
     * page is built once per adapter. restoreState is overridden as empty, so saved pager state is
     * not restored into it.
     */
    private class TrainSelectorFragmentAdapter extends BaseFragmentStatePagerAdapter {
        private final SparseArray<Fragment> mFragments = new SparseArray<>();
        private final int mStation;
        private final String mStationName;
        private final int currentHour;
        private int mCount;
        public final String[] CONTENT;

        public TrainSelectorFragmentAdapter(FragmentManager fm, int stationId, String stationName) {
            super(fm);
            mStation = stationId;
            mStationName = stationName;
            // The hour is sampled once, so titles and page hours stay fixed for the adapter's
            // lifetime even if the clock passes the hour.
            currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

            // page titles: 21 hourly slots, the current hour at position 10
            CONTENT = new String[21];
            // Index i shows hour (currentHour + 14 + i) mod 24, which is 10 hours before the
            // current hour at i = 0. For example, at 9 o'clock index 0 gives 23:00, index 10 gives
            // 09:00 and index 20 gives 19:00.
            for (int i = 0; i < 21; i++) {

                CONTENT[i] = String.format(Locale.getDefault(), "%02d:00", (currentHour + 14 + i) % 24);
            }

            mCount = 21;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Fragment getItem(int position) {
            if (mFragments.get(position) == null) {
                if (mFragments.get(position) == null) {
                    // Uses the same hour formula as the titles. The last argument is true only for
                    // pages after the current hour, positions 11 to 20.
                    mFragments.append(position, TrainSelectorFragment.newInstance((currentHour + 14 + position) % 24, mStation, mStationName, position > 10));
                }
                return mFragments.get(position);
            } else {
                return mFragments.get(position);
            }
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // getCount is 21, so the modulo leaves valid positions unchanged.
            return CONTENT[position % CONTENT.length];
        }
    }


    @Override
    public void onDestroyView() {
        // Only a static reference that points into this view is cleared, so a scroller set by
        // another instance survives.
        if (getView() != null && mScroller == getView().findViewById(R.id.train_select_scroll)) {
            mScroller = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tabs are refreshed each time the screen returns to the foreground.
        NavigationHelper.getInstance().updateTabs(mActivity);
    }

}
