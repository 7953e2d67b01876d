/*
 * Shows the timeline list, whose adapter and data belong to the TimelineManager singleton, with a
 * footer and a button that opens input for public messages. Two Handler loops run between onResume
 * and onPause. One calls updatePosition and refreshes the list every minute. The other calls
 * updateDelays at a configured multiple of a minute, and only when real-time data is enabled.
 * While resumed, the fragment is the manager's scroll target and listens to connection state to
 * toggle the adapter's reload flag; onPause unregisters both. A hint overlay appears the first
 * time a view is created, and a pending scroll-to-bottom request is carried out then.
 */
package de.caldetix.lokin.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.adapters.TimelineAdapter;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.ConfigManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TimelineBaseManager;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.TrackingManager;

/**
 * Fragment to show the timeline
 */
public class TimelineFragment extends BaseFragment implements TimelineBaseManager.IScrollTo {

    /**
     * Preference key recording that the first-run hint has been shown. It lives in the preferences
     * file named after the package.
     */
    public final static String KEY_TIMELINESIGNSHOWN = "KEY_TIMELINESIGNSHOWN";

    /**
     * Milliseconds in one minute. It is also the unit of the configured real-time interval, so an
     * interval of 3 gives 180000 ms between delay updates.
     */
    public final static int UPDATE_INTERVAL = 60000;
    private Handler mPositionHandler;
    private Handler mDelaysHandler;
    private Runnable mPositionRunnable;
    private Runnable mDelaysRunnable;
    private ListView mListView;
    /**
     * Set through setScrollToBottom, possibly before the view exists, and used once in
     * onViewCreated.
     */
    private boolean mScrollToBottom;

    public static TimelineFragment newInstance() {
        TimelineFragment fragment = new TimelineFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The runnables are created once per fragment instance, so stopTimers removes exactly the
        // objects startTimers posted.
        initTimers();
    }

    @Override
    public void onResume() {
        super.onResume();

        NavigationHelper.getInstance().setSubTitle(mActivity, "Chat " + TimelineManager.getInstance().getRegionName());
        TimelineManager.getInstance().setScrollListener(this);
        NavigationHelper.getInstance().closeKeyboard(mActivity, null);

        // Each resume posts fresh delayed runs and onPause removes them. Across paired resume and
        // pause calls, at most one run per loop is pending.
        startTimers();

        if (TimelineManager.getInstance().isTrainCanceled()) {
            NavigationHelper.getInstance().showTrainInfo(mActivity, mActivity.getString(R.string.train_canceled));
        } else if (TimelineManager.getInstance().isTrainSpecial()) {
            NavigationHelper.getInstance().showTrainInfo(mActivity, mActivity.getString(R.string.train_special));
        }
        // Connection changes toggle the adapter's reload-inactive flag. The cast expects the
        // manager's adapter to be a TimelineAdapter, and any exception is only logged.
        QuickbloxManager.getInstance().setConnectionListener(new QuickbloxManager.IConnectionListener() {
            @Override
            public void isOnline() {
                try {
                    ((TimelineAdapter) TimelineManager.getInstance().getAdapter()).setReloadInactive(false);
                } catch (Exception e) {
                    LogHelper.e("isOnline", "Error: ", e);
                }
            }

            @Override
            public void isOffline() {
                try {
                    ((TimelineAdapter) TimelineManager.getInstance().getAdapter()).setReloadInactive(true);
                } catch (Exception e) {
                    LogHelper.e("isOffline", "Error: ", e);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes what onResume registered, so neither singleton keeps calling into this paused
        // fragment.
        NavigationHelper.getInstance().setSubTitle(mActivity, "");
        TimelineManager.getInstance().setScrollListener(null);
        QuickbloxManager.getInstance().setConnectionListener(null);

        stopTimers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timeline, container, false);
        mListView = (ListView) view.findViewById(R.id.timeline_list);
        // The adapter belongs to TimelineManager, so the same instance serves every view this
        // fragment creates.
        mListView.setAdapter(TimelineManager.getInstance().getAdapter());

        // set up the lounge button of the action bar once it is available
        view.post(iconSetter);

        // add footerview with divider and lounge start info
        LinearLayout layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(inflater.inflate(R.layout.timeline_divider, layout, false));
        layout.addView(inflater.inflate(R.layout.timeline_item_lounge_start, layout, false));
        // The footer counts in getFooterViewsCount, which scrollToBottom subtracts to land on the
        // last real item.
        mListView.addFooterView(layout);

        return view;
    }

    /**
     * Reposts itself on the button's queue until the lounge button is visible. The
     * NavigationHelper setup runs on each attempt while it is not. With lounges disabled the
     * button never shows, so it runs once.
     */
    Runnable iconSetter = new Runnable() {
        @Override
        public void run() {
            // try to get lounge icon from main action bar
            ActionBar actionBar = MainActivity.getInstance().getSupportActionBar();
            View loungeButton = actionBar.getCustomView().findViewById(R.id.custom_action_bar_lounge);

            if (loungeButton.getVisibility() != View.VISIBLE) {
                NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);
                NavigationHelper.getInstance().setLoungeLink(mActivity);
                // the lounge icon is not visible yet, try again later
                if (ConfigManager.getInstance().getConfig().isLoungesEnabled()) {
                    // Posting to the button's own queue retries on a later pass of the UI loop
                    // rather than after a fixed delay.
                    loungeButton.post(this);
                }
            }
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TrackingManager.trackScreen(mActivity, "TIMELINE");

        // Default action opens public-message input; on the first run it is replaced below.
        View add = view.findViewById(R.id.timeline_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimelineManager.getInstance().openInput(QuickbloxManager.MessageType.PUBLIC, null);
            }
        });
        // show sign the first time we display the timeline
        SharedPreferences pref = mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE);
        // First run only. The overlay is shown and the flag is written at once, so the hint does
        // not come back even if it is never tapped.
        if (!pref.getBoolean(KEY_TIMELINESIGNSHOWN, false)) {
            final View signLayout = view.findViewById(R.id.timeline_sign_layout);
            signLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    signLayout.setVisibility(View.GONE);
                }
            });
            // Tapping the hint or the add button hides the overlay and opens input. Tapping
            // elsewhere on the overlay only hides it.
            View.OnClickListener ocl = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    signLayout.setVisibility(View.GONE);
                    TimelineManager.getInstance().openInput(QuickbloxManager.MessageType.PUBLIC, null);
                }
            };
            view.findViewById(R.id.timeline_sign).setOnClickListener(ocl);
            add.setOnClickListener(ocl);

            signLayout.setVisibility(View.VISIBLE);
            pref.edit().putBoolean(KEY_TIMELINESIGNSHOWN, true).apply();
        }


        // The flag is cleared after use, so later view recreations do not scroll again.
        if (mScrollToBottom) {
            scrollToBottom();
            mScrollToBottom = false;
        }
    }

    /**
     * initialize the timers for updating position and delays
     */
    private void initTimers() {
        final TimelineManager manager = TimelineManager.getInstance();
        mPositionHandler = new Handler();
        mDelaysHandler = new Handler();
        mPositionRunnable = new Runnable() {
            public void run() {
                // Once the fragment UI is inactive, the runnable stops posting itself, so the loop
                // ends even without stopTimers.
                if (isFragmentUIActive()) {
                    manager.updatePosition();
                    manager.getAdapter().notifyDataSetChanged();
                    mPositionHandler.postDelayed(this, UPDATE_INTERVAL);
                }
            }
        };
        // The interval is captured once in onCreate. startTimers re-reads the config for the first
        // delay, but every later run uses this captured value.
        final int interval = ConfigManager.getInstance().getConfig().getRealTimeDataInterval();
        mDelaysRunnable = new Runnable() {
            public void run() {
                if (isFragmentUIActive()) {
                    manager.updateDelays();
                    mDelaysHandler.postDelayed(this, interval * UPDATE_INTERVAL);
                }
            }
        };
    }

    /**
     * Stop the timer
     */
    private void stopTimers() {
        mPositionHandler.removeCallbacks(mPositionRunnable);
        mDelaysHandler.removeCallbacks(mDelaysRunnable);
    }

    /**
     * Start the timer
     */
    private void startTimers() {
        TimelineManager manager = TimelineManager.getInstance();
        // An immediate update runs before the first delayed one, so positions are refreshed on
        // every resume.
        manager.updatePosition();
        mPositionHandler.postDelayed(mPositionRunnable, UPDATE_INTERVAL);
        // The position loop always runs; the delays loop starts only when real-time data is
        // enabled.
        if (ConfigManager.getInstance().getConfig().isRealTimeDataEnabled()) {
            manager.updateDelays();
            int interval = ConfigManager.getInstance().getConfig().getRealTimeDataInterval();
            mDelaysHandler.postDelayed(mDelaysRunnable, interval * UPDATE_INTERVAL);
        }
    }

    @Override
    public void onScrollTo(final int position) {
        // Selection runs 200 ms later on the list's queue. It puts the row's top at the list's top
        // edge.
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setSelectionFromTop(position, 0);
            }
        }, 200);
    }

    private void scrollToBottom() {
        // With 10 items and 1 footer, getCount is 11 and the target is 11 - 1 - 1 = 9, the last
        // item. An empty adapter gives -1.
        onScrollTo(mListView.getCount() - mListView.getFooterViewsCount() - 1);
    }

    public void setScrollToBottom(boolean scrollToBottom) {
        mScrollToBottom = scrollToBottom;
    }
}
