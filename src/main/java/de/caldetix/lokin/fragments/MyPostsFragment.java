/*
 * Shows the current user's own timeline posts in a list, or an info panel when there are none. On
 * creation it reads the user's messages from the timeline manager. If that list is empty it offers
 * one of two actions, depending on whether the timeline is on base: a reload that fetches the
 * whole chat history, or a button that loads another fragment. An observer on the shared timeline
 * adapter rebuilds the list whenever that adapter's data changes. The observer is registered in
 * onResume and removed in onPause, so it only acts while the fragment is resumed.
 */
package de.caldetix.lokin.fragments;

import android.app.ProgressDialog;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.adapters.TimelineAdapter;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.models.timeline.TimelineItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * My posts container fragment inside the user activity
 */
public class MyPostsFragment extends BaseFragment {

    /**
     * The list view containing the timeline
     */
    private ListView mListView;

    /**
     * The layout holding the info message
     */
    private View mInfoLayout;

    /**
     * The root layout of the information bubble
     */
    private View mInfoBubble;

    /**
     * Adapter observer lets us keep an eye on the adapter data
     */
    private DataSetObserver mObserver = new DataSetObserver() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onChanged() {
            super.onChanged();
            // Any change in the shared adapter swaps the info panel for the list and rebuilds the
            // list from the manager's current messages.
            initTimeline();
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_posts, container, false);

        // -- get globals --
        mListView = (ListView) view.findViewById(R.id.timeline_list);
        mInfoLayout = view.findViewById(R.id.my_posts_info_layout);
        // These views are final because the anonymous click and history listeners below use them.
        final TextView infoTitle = (TextView) view.findViewById(R.id.my_posts_info_title);
        final TextView infoReload = (TextView) view.findViewById(R.id.my_posts_info_reload);
        final View infoBoardingButton = view.findViewById(R.id.my_posts_info_boarding);
        mInfoBubble = view.findViewById(R.id.my_posts_bubble_layout);
        final View addButton = view.findViewById(R.id.timeline_add);

        // -- events --
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // open the input for a public message
                TimelineManager.getInstance().openInput(QuickbloxManager.MessageType.PUBLIC, null);
            }
        });

        // -- validate own messages --
        ArrayList<TimelineItem> myMessages = TimelineManager.getInstance().getMessagesFromCurrentUser();
        // With zero own messages the list is hidden and the info panel is shown in its place.
        if (myMessages.size() == 0) {
            mListView.setVisibility(View.GONE);
            mInfoLayout.setVisibility(View.VISIBLE);

            // -- check if we are on base --
            if (FragmentHelper.getInstance().isTimeLineOnBase()) {
                infoReload.setText(Html.fromHtml(getString(R.string.my_posts_info_reload)));
                infoReload.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // -- show a loading indicator --
                        Date dateFrom = new Date();
                        // Setting the start to time 0 makes the history range run from the epoch
                        // to now, so all stored history is requested.
                        dateFrom.setTime(0);
                        // The dialog stays up until the history callback dismisses it.
                        final ProgressDialog progressDialog = ProgressDialog.show(MainActivity.getInstance(), null, "Lade ältere Beiträge...");

                        // -- load history --
                        QuickbloxManager.getInstance().loadHistory(dateFrom, Calendar.getInstance().getTime(), new QuickbloxManager.IHistoryListLoaded() {

                            @Override
                            public void onHistoryListLoaded(int count) {

                                // -- dismiss the loading indicator --
                                progressDialog.dismiss();
                                // The messages are read again after the load so that posts the
                                // history adds are included; the count passed to the callback is
                                // not used.
                                ArrayList<TimelineItem> moreMessages = TimelineManager.getInstance().getMessagesFromCurrentUser();
                                // If the full history still holds no own posts, the title changes
                                // and the reload link is hidden, so it cannot be retried.
                                if (moreMessages.size() == 0) {
                                    infoTitle.setText(R.string.my_posts_info_no_message);
                                    infoReload.setVisibility(View.GONE);
                                } else {
                                    initTimeline(moreMessages);
                                }
                            }
                        });
                    }
                });
                // The reload link and the bubble are only made visible in the on-base branch.
                infoReload.setVisibility(View.VISIBLE);

                // -- show the bubble --
                mInfoBubble.setVisibility(View.VISIBLE);
            } else {
                // Off base, the panel offers only the boarding button, which loads the
                // MEIN_ZUGCHAT fragment, and the add button is hidden.
                infoBoardingButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        FragmentHelper.getInstance().loadFragment(mActivity, FragmentHelper.mFragments.MEIN_ZUGCHAT);
                    }
                });
                infoBoardingButton.setVisibility(View.VISIBLE);

                // -- hide the add button --
                addButton.setVisibility(View.GONE);
            }
        } else {
            // Non-empty data goes straight to the list; the info panel stays in its layout default
            // state.
            initTimeline(myMessages);
        }

        return view;
    }

    /**
     * Initialize the timeline
     */
    private void initTimeline(ArrayList<TimelineItem> myMessages) {

        // -- create the adapter --
        TimelineAdapter adapter = new TimelineAdapter(mActivity, new CopyOnWriteArrayList<>(myMessages));
        // Each call builds a new adapter that replaces the previous one, backed by its own
        // CopyOnWriteArrayList copy of the given messages.
        mListView.setAdapter(adapter);
    }

    /**
     * Initialize the timeline
     */
    private void initTimeline() {

        // The views only switch when the list is still hidden, that is, when the fragment moves
        // from the empty state to having posts.
        if (mListView.getVisibility() != View.VISIBLE) {
            mListView.setVisibility(View.VISIBLE);
            mInfoLayout.setVisibility(View.GONE);
            mInfoBubble.setVisibility(View.GONE);
        }

        initTimeline(TimelineManager.getInstance().getMessagesFromCurrentUser());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);

        TrackingManager.trackScreen(mActivity, "MEINEBEITRAEGE");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // DataSetObservable throws IllegalStateException when an observer is registered twice,
            // so a repeated registration is ignored here.
            TimelineManager.getInstance().getAdapter().registerDataSetObserver(mObserver);
        } catch (Exception e) {
            // if it was already added it will throw an exception
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            // Unregistering an observer that is not registered throws IllegalStateException, and
            // that case is ignored here too.
            TimelineManager.getInstance().getAdapter().unregisterDataSetObserver(mObserver);
        } catch (Exception e) {
            // if it was not registered it will throw an exception
        }
    }
}
