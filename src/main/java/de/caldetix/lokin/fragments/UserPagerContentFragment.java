/*
 * Builds one scrollable page of user rows inside a LinearLayout, choosing by page type between
 * boarded users, favorites and recent activity events. newInstance stores the type, and
 * onViewCreated finds the views and calls buildScreen. buildScreen waits for the boarded-user load
 * (roomies, favorites) or registers an activity listener, then hands off to buildList or
 * buildActivity. Those builders clear the container, fetch each user through UserManager callbacks
 * and place rows through insertUserSorted, which keeps rows ordered by lower-cased name with
 * dividers between them. Pull-to-refresh reruns buildScreen, and every builder first asks
 * FragmentHelper whether this fragment's UI is active before touching views.
 */
package de.caldetix.lokin.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.DateHelper;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.ImageLoadHelper;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.managers.UserActivityManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.FragmentUI;
import de.caldetix.lokin.models.User;
import de.caldetix.lokin.models.activity.Event;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Fragment to show a user list page: roomies, favorites or recent activity.
 */
public class UserPagerContentFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Host activity, cast in onAttach; used for the inflater service, for the section
     * LinearLayouts built in code and as host when opening other fragments.
     */
    private MainActivity mActivity;
    /**
     * User ids for the roomies or favorites page, assigned inside the boarding callback; buildList
     * reads it, so it stays null until that callback has run.
     */
    private ArrayList<Integer> mUserList;
    /**
     * Root list container; buildList and buildActivity remove all its children before adding new
     * rows.
     */
    private LinearLayout mContainer;
    /**
     * Selects the branch taken in buildScreen, buildList and doTrack.
     */
    private UserFragment.PageTypes mPageType;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Progress indicator, made visible when the view is created and hidden once the page's data
     * has arrived.
     */
    private View mView;
    /**
     * Empty-state text, hidden at the start of every build and shown only when the page ends up
     * with nothing to list.
     */
    private TextView mHintText;

    /**
     * @param type    page type to distinguish between roomies, favorites and activity
     * @return instance of itself to ensure that every page will get its own unique fragment.
     */
    public static UserPagerContentFragment newInstance(UserFragment.PageTypes type) {
        UserPagerContentFragment f = new UserPagerContentFragment();

        // All Java enums are Serializable, so the type can be stored in the arguments Bundle under
        // the key "page_type".
        Bundle args = new Bundle();
        args.putSerializable("page_type", type);
        f.setArguments(args);

        // The page type is held in this field and in args, from which onAttach restores it after
        // recreation. buildScreen switches on it, so it must be set before onViewCreated; a null
        // enum in a switch throws NullPointerException.
        f.mPageType = type;

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // MainActivity.
        this.mActivity = (MainActivity) activity;
        // The field is null only when the system recreated the fragment through its no-argument
        // constructor, so the type is then read back from the arguments.
        if (mPageType == null && getArguments() != null)
            mPageType = (UserFragment.PageTypes) getArguments().getSerializable("page_type");
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
                R.layout.fragment_user_pager_content, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContainer = (LinearLayout) view.findViewById(R.id.user_listView);

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Registering this fragment makes a pull-down gesture call onRefresh.
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.actionbar);

        mView = view.findViewById(R.id.user_list_progressBar);
        mHintText = (TextView) view.findViewById(R.id.user_list_hint_text);

        // Shown here and hidden later by the data callbacks in buildScreen.
        mView.setVisibility(View.VISIBLE);

        buildScreen();
    }


    /**
     * Starts a page build for the current type; for roomies and favorites the list is built only
     * after the boarded-user load reports back.
     */
    private void buildScreen() {
        // Clears any empty-state text left over from a previous build, so after a refresh it
        // reappears only if the new data is still empty.
        mHintText.setVisibility(View.GONE);

        switch (mPageType) {
            case ROOMIES:
                // Load the boarded users, then build the list.
                QuickbloxManager.getInstance().getBoardedUsers(new QuickbloxManager.IBoardingListReady() {
                    @Override
                    public void onBoardingListReady() {
                        mUserList = UserManager.getInstance().getBoardiesIds();
                        mView.setVisibility(View.GONE);
                        buildList();
                    }
                });
                break;
            case FAVORITES:
                // Favorites also wait for the boarded users, because buildList splits favorites by
                // isUserBoarded.
                QuickbloxManager.getInstance().getBoardedUsers(new QuickbloxManager.IBoardingListReady() {
                    @Override
                    public void onBoardingListReady() {
                        mUserList = UserManager.getInstance().getFavoritesIds();
                        mView.setVisibility(View.GONE);
                        buildList();
                    }
                });
                break;
            case ACTIVITY:
                // Registered on every buildScreen call, including refreshes; each data change
                // rebuilds the whole activity list.
                UserActivityManager.getInstance().setOnActivityRecognizedListener(new UserActivityManager.OnActivityRecognizedListener() {
                    @Override
                    public void onDataChanged() {
                        // Hidden before the rebuild so buildActivity shows it again only if the
                        // new list is empty.
                        mHintText.setVisibility(View.GONE);
                        buildActivity();
                    }
                });
                // The first build runs at once instead of waiting for a data change, so the
                // progress indicator can be hidden right after it.
                buildActivity();
                mView.setVisibility(View.GONE);
                break;
            default:
                // nothing to do
                break;
        }
    }

    /**
     * Rebuilds the activity page from the events held by UserActivityManager, one row per event,
     * with a message and click target chosen by event type. Nothing is done, not even stopping the
     * refresh spinner, when the fragment's UI is inactive.
     */
    private void buildActivity() {
        if (FragmentHelper.getInstance().isFragmentUiActive(this)) {
            final LayoutInflater inflater = (LayoutInflater) mActivity.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mContainer.removeAllViews();

            // Copies the map's values into a new list so they can be sorted without changing the
            // manager's map; reverseOrder sorts them descending by Event's own compareTo.
            ArrayList<Event> list = new ArrayList<>(UserActivityManager.getInstance().getMapList().values());
            Collections.sort(list, Collections.reverseOrder());

            for (final Event event : list) {

                // makeUserElement returns null when the UI is inactive; such an event gets no row
                // and no divider.
                View v = makeUserElement(event.getFromUser(), inflater);
                if (v != null) {
                    TextView userStateMsg = (TextView) v.findViewById(R.id.user_list_state_msg);

                    TextView time = (TextView) v.findViewById(R.id.user_list_time);
                    time.setText(String.format(" - %s", DateHelper.formatTime(event.getTime())));
                    time.setVisibility(View.VISIBLE);

                    // makeUserElement hides this arrow; activity rows show it again.
                    ImageView arrow = (ImageView) v.findViewById(R.id.user_list_info);
                    arrow.setVisibility(View.VISIBLE);

                    // Each handled type sets the message text and replaces the row's click
                    // handler; every handler opens its target first, then removes the event and
                    // refreshes the counter. A type not listed keeps the user's status text and
                    // the profile click set by makeUserElement.
                    switch (event.getType()) {
                        case LIKE:
                            String msg = String.format("mag Deinen Beitrag \"%s\".", event.getPostTeaser());
                            userStateMsg.setText(msg);
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The profile pager is created and flagged with setToProfile
                                    // before it is added, so the flag is in place when the
                                    // fragment is shown.
                                    FragmentUI fragmentUI =
                                            new FragmentUI(ProfilePagerFragment.newInstance(
                                                    event.getFromUser().getId()), "");
                                    ((ProfilePagerFragment) fragmentUI.getFragment()).
                                            setToProfile(true);
                                    FragmentHelper.getInstance().
                                            addFragment(mActivity, fragmentUI);

                                    UserActivityManager.getInstance().removeEvent(event);
                                    UserActivityManager.getInstance().refreshCounter();
                                }
                            });
                            break;
                        case COMMENT:
                            msg = String.format("hat Deinen Beitrag \"%s\" kommentiert.", event.getPostTeaser());
                            userStateMsg.setText(msg);
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens the posting detail for the event's parent and dialog
                                    // id, titled with the posting headline string.
                                    FragmentHelper.getInstance().addFragment(mActivity,
                                            PostingDetailFragment.newInstance(
                                                    event.getParent(), event.getDialogId()),
                                            mActivity.getString(R.string.headline_fragment_posting));

                                    UserActivityManager.getInstance().removeEvent(event);
                                    UserActivityManager.getInstance().refreshCounter();
                                }
                            });
                            break;
                        case FOREIGN_COMMENT:
                            // Opens the same target as COMMENT; only the message text differs.
                            msg = String.format("hat \"%s\" kommentiert.", event.getPostTeaser());
                            userStateMsg.setText(msg);
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    FragmentHelper.getInstance().addFragment(mActivity,
                                            PostingDetailFragment.newInstance(
                                                    event.getParent(), event.getDialogId()),
                                            mActivity.getString(R.string.headline_fragment_posting));

                                    UserActivityManager.getInstance().removeEvent(event);
                                    UserActivityManager.getInstance().refreshCounter();
                                }
                            });
                            break;
                        case PRIVATE_MSG:
                            msg = "hat Dir eine Nachricht gesendet.";
                            userStateMsg.setText(msg);
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    FragmentUI fragmentUI =
                                            new FragmentUI(ProfilePagerFragment.newInstance(
                                                    event.getFromUser().getId()), "");
                                    ((ProfilePagerFragment) fragmentUI.getFragment()).setToChat(true);
                                    FragmentHelper.getInstance().addFragment(mActivity, fragmentUI);

                                    UserActivityManager.getInstance().removeEvent(event);
                                    UserActivityManager.getInstance().refreshCounter();
                                }
                            });
                            break;
                        case ENTER_TRAIN:
                            msg = "betritt Deinen Zug-Chat.";
                            userStateMsg.setText(msg);
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Loads a fixed screen chosen by the FragmentHelper enum
                                    // rather than adding a new fragment instance.
                                    FragmentHelper.getInstance().loadFragment(mActivity, FragmentHelper.mFragments.MEIN_ZUGCHAT);

                                    UserActivityManager.getInstance().removeEvent(event);
                                    UserActivityManager.getInstance().refreshCounter();
                                }
                            });
                            break;
                    }

                    mContainer.addView(v);
                    // Adds a divider after every event except the last in the sorted list. With
                    // three events the container becomes row, divider, row, divider, row.
                    if (list.size() - 1 != list.indexOf(event)) {
                        View divider = inflater.inflate(R.layout.userlist_divider, mContainer, false);
                        mContainer.addView(divider);
                    }
                }
            }

            // No children means either no events or no row could be built.
            if (mContainer.getChildCount() == 0) {
                mHintText.setText("Zur Zeit gibt es keine neuen Aktivitäten.");
                mHintText.setVisibility(View.VISIBLE);
            }

            // Stops the spinner a pull-to-refresh started.
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Builds the roomies or favorites page from mUserList, so it must run after the boarding
     * callback has set that list. It only sends one getUserFresh request per id; rows appear
     * later, as each callback arrives.
     */
    private void buildList() {
        if (FragmentHelper.getInstance().isFragmentUiActive(this)) {
            final LayoutInflater inflater = (LayoutInflater) mActivity.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Make sure that the container is empty
            mContainer.removeAllViews();

            // Get LinearLayout elements for every section
            switch (mPageType) {
                // Two sections: users whose last boarded train equals the current train name, and
                // users on any other train.
                case ROOMIES:
                    final LinearLayout myTrainList = new LinearLayout(mActivity);
                    myTrainList.setOrientation(LinearLayout.VERTICAL);
                    myTrainList.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    final String boardedTrain = TimelineManager.getInstance().getTrainName();

                    final LinearLayout myRegionList = new LinearLayout(mActivity);
                    myRegionList.setOrientation(LinearLayout.VERTICAL);
                    myRegionList.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Set sections to container
                    final View headTrain = inflater.inflate(R.layout.user_list_head_element, mContainer, false);
                    ((TextView) headTrain.findViewById(R.id.user_list_headline)).setText(boardedTrain);
                    final TextView trainCountTxt = ((TextView) headTrain.findViewById(R.id.user_list_count));
                    // Each section header stays hidden until its first user row is placed.
                    headTrain.setVisibility(View.GONE);

                    final View headRegion = inflater.inflate(R.layout.user_list_head_element, mContainer, false);

                    ((TextView) headRegion.findViewById(R.id.user_list_headline)).setText("Andere Züge");
                    final TextView regionCountTxt = ((TextView) headRegion.findViewById(R.id.user_list_count));
                    headRegion.setVisibility(View.GONE);

                    // Section order is fixed here: train header, train rows, region header, region
                    // rows; rows are filled later by the callbacks.
                    mContainer.addView(headTrain);
                    mContainer.addView(myTrainList);
                    mContainer.addView(headRegion);
                    mContainer.addView(myRegionList);

                    // The hint depends only on the id list; users later left out by the time check
                    // do not bring it back.
                    if (mUserList.size() == 0) {
                        mHintText.setText("Keine angemeldeten Nutzer in diesem Zug-Chat");
                        mHintText.setVisibility(View.VISIBLE);
                    }

                    // Current time in seconds; a user is listed only when getTimeInTrain is later
                    // than this moment.
                    final long validTime = System.currentTimeMillis() / 1000;

                    // build list of all roomies
                    final int[] trainCount = {0};
                    final int[] othersCount = {0};

                    for (final int id : mUserList) {
                        // Callbacks may arrive in any order; insertUserSorted places each row by
                        // name rather than by arrival. Ids for which onNoUserFound fires are left
                        // out.
                        UserManager.getInstance().getUserFresh(id, new QuickbloxManager.IUserReady() {
                            @Override
                            public void onUserReady(User user) {
                                if (user.getTimeInTrain() > validTime) {
                                    if (user.getLastBoardedTrain().equals(boardedTrain)) {
                                        View v = makeUserElement(user, inflater);

                                        // firstElement is 0 because the header lives in
                                        // mContainer, not inside myTrainList.
                                        insertUserSorted(v, myTrainList, 0, inflater, user.getName());

                                        if (headTrain.getVisibility() != View.VISIBLE)
                                            headTrain.setVisibility(View.VISIBLE);

                                        trainCountTxt.setText(String.format("%d Nutzer", ++trainCount[0]));
                                    } else {
                                        View v = makeUserElement(user, inflater);

                                        insertUserSorted(v, myRegionList, 0, inflater, user.getName());

                                        if (headRegion.getVisibility() != View.VISIBLE)
                                            headRegion.setVisibility(View.VISIBLE);

                                        regionCountTxt.setText(String.format("%d Nutzer", ++othersCount[0]));
                                    }
                                }
                            }

                            @Override
                            public void onNoUserFound() {

                            }
                        });
                    }
                    break;
                // Favorites go to the first section when the user is boarded and the timeline is
                // on base, otherwise to the second.
                case FAVORITES:
                    // Get LinearLayout elements for every section
                    final LinearLayout roomiesList = new LinearLayout(mActivity);
                    roomiesList.setOrientation(LinearLayout.VERTICAL);
                    roomiesList.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    mContainer.addView(roomiesList);

                    final LinearLayout othersList = new LinearLayout(mActivity);
                    othersList.setOrientation(LinearLayout.VERTICAL);
                    othersList.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    mContainer.addView(othersList);

                    // build list of all favorites
                    ArrayList<Integer> roomiesIdList = new ArrayList<>();
                    ArrayList<Integer> othersIdList = new ArrayList<>();

                    if (mUserList.size() == 0) {
                        mHintText.setText("Du hast bisher keine Nutzer in deiner Favoritenliste.");
                        mHintText.setVisibility(View.VISIBLE);
                    }

                    for (int id : mUserList) {
                        // If the timeline is not on base, every favorite goes to the second
                        // section.
                        if (UserManager.getInstance().isUserBoarded(id) &&
                                FragmentHelper.getInstance().isTimeLineOnBase())
                            roomiesIdList.add(id);
                        else
                            othersIdList.add(id);
                    }

                    // The header count comes from the id list and is known before any user loads,
                    // unlike the roomies page, which counts rows as they arrive.
                    if (roomiesIdList.size() > 0) {
                        final View head = inflater.inflate(R.layout.user_list_head_element, mContainer, false);
                        ((TextView) head.findViewById(R.id.user_list_headline)).
                                setText(TimelineManager.getInstance().getRegionName());
                        ((TextView) head.findViewById(R.id.user_list_count)).
                                setText(String.format("%d Nutzer", roomiesIdList.size()));

                        // The header becomes child 0 of the section, which is why rows are
                        // inserted with firstElement 1.
                        roomiesList.addView(head);
                    }

                    for (int id : roomiesIdList) {
                        UserManager.getInstance().getUserFresh(id, new QuickbloxManager.IUserReady() {
                            @Override
                            public void onUserReady(User user) {
                                View v = makeUserElement(user, inflater);

                                insertUserSorted(v, roomiesList, 1,
                                        inflater, user.getName());

                            }

                            @Override
                            public void onNoUserFound() {

                            }
                        });
                    }

                    if (othersIdList.size() > 0) {
                        final View head = inflater.inflate(R.layout.user_list_head_element, mContainer, false);
                        ((TextView) head.findViewById(R.id.user_list_headline)).setText("Andere");
                        ((TextView) head.findViewById(R.id.user_list_count)).
                                setText(String.format("%d Nutzer", othersIdList.size()));

                        othersList.addView(head);
                    }

                    for (int id : othersIdList) {
                        UserManager.getInstance().getUserFresh(id, new QuickbloxManager.IUserReady() {
                            @Override
                            public void onUserReady(User user) {
                                // Build on the fly
                                View v = makeUserElement(user, inflater);

                                insertUserSorted(v, othersList, 1,
                                        inflater, user.getName());
                            }

                            @Override
                            public void onNoUserFound() {

                            }
                        });
                    }
                    break;
            }

            // Runs right after the requests are sent, not after the user callbacks have filled the
            // rows.
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Inserts a row into a section at its alphabetical place, comparing lower-cased names, with
     * rows before index firstElement skipped as header. An empty section gets the row with no
     * divider; otherwise it goes before the first row whose name sorts later, followed by a
     * divider, or a divider and the row are appended at the end. Example: rows Anna, divider, Carl
     * with name "bea": Anna compares lower, the divider has no name view, Carl compares higher, so
     * the result is Anna, divider, Bea, divider, Carl.
     */
    private synchronized void insertUserSorted(View v, LinearLayout container, int firstElement,
                                               LayoutInflater inflater, String name) {

        if (FragmentHelper.getInstance().isFragmentUiActive(this)) {
            if (container.getChildCount() != firstElement) {
                boolean wasSet = false;
                for (int i = firstElement; i < container.getChildCount(); i++) {
                    TextView tmpName = ((TextView) container.getChildAt(i).
                            findViewById(R.id.user_list_name));

                    // Dividers and headers have no user_list_name view, so they are skipped.
                    if (tmpName != null) {
                        if (tmpName.getText().toString().toLowerCase().
                                compareTo(name.toLowerCase()) > 0) {
                            container.addView(v, i);
                            View divider = inflater.inflate(R.layout.userlist_divider, container, false);
                            container.addView(divider, i + 1);
                            wasSet = true;
                            break;
                        }
                    }
                }

                if (!wasSet) {
                    View divider = inflater.inflate(R.layout.userlist_divider, container, false);
                    container.addView(divider);
                    container.addView(v);
                }
            } else {
                container.addView(v);
            }
        }
    }

    /**
     * Builds a normal row, so offline users get the grey avatar border.
     */
    private View makeUserElement(final User user, LayoutInflater inflater) {
        return makeUserElement(user, inflater, false);
    }

    /**
     * Inflates one user row with favorite star, avatar, name and status, and wires avatar and row
     * clicks to the user's profile. Returns null when the fragment's UI is inactive; the row is
     * not attached, so callers add it.
     */
    private View makeUserElement(final User user, LayoutInflater inflater, boolean isLounge) {
        View v = null;

        if (FragmentHelper.getInstance().isFragmentUiActive(this)) {
            // mContainer is passed only so the inflated layout gets matching layout params;
            // attachToRoot is false.
            v = inflater.inflate(R.layout.user_list_element, mContainer, false);

            ImageView arrow = (ImageView) v.findViewById(R.id.user_list_info);
            arrow.setVisibility(View.GONE);

            ImageView mStar = (ImageView) v.findViewById(R.id.user_list_stern);

            if (UserManager.getInstance().isUserFavorite(user.getId())) {
                mStar.setVisibility(View.VISIBLE);
            } else {
                mStar.setVisibility(View.GONE);
            }

            RoundedImageView mUserPic = (RoundedImageView)
                    v.findViewById(R.id.user_list_user_pic);
            // R.drawable.avatar is the placeholder used by ImageLoadHelper for this view.
            ImageLoadHelper.loadImage(user.getAvatarUrl(),
                    mUserPic, R.drawable.avatar);

            // Offline users get a grey border, except when isLounge is true.
            if (!UserManager.getInstance().isUserOnline(user.getId()) && !isLounge)
                mUserPic.setBorderColor(getResources().getColor(R.color.grey));

            TextView mUserName = (TextView) v.findViewById(R.id.user_list_name);
            mUserName.setText(user.getName());

            TextView mUserStateMsg = (TextView) v.findViewById(R.id.user_list_state_msg);
            mUserStateMsg.setText(user.getStatus());

            // Both the avatar and the whole row open the same profile, titled with the user's
            // name; buildActivity replaces the row handler for its known event types.
            mUserPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentHelper.getInstance().addFragment(mActivity, ProfilePagerFragment.
                            newInstance(user.getId()), user.getName());
                }
            });

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentHelper.getInstance().addFragment(mActivity,
                            ProfilePagerFragment.newInstance(user.getId()),
                            user.getName());
                }
            });
        }

        return v;
    }

    @Override
    public void onRefresh() {
        // Reruns the full build: requests the boarded users again or re-registers the activity
        // listener.
        buildScreen();
    }

    /**
     * Call tracker for the current page.
     */
    public void doTrack() {
        // Logs and sends the screen name for the current type; with no default case, a null page
        // type throws NullPointerException in this switch.
        switch (mPageType) {
            case ROOMIES:
                LogHelper.d("Tracking", "NUTZER_ZUG");
                TrackingManager.trackScreen(MainActivity.getInstance(), "NUTZER_ZUG");
                break;
            case FAVORITES:
                LogHelper.d("Tracking", "NUTZER_FAVORITEN");
                TrackingManager.trackScreen(MainActivity.getInstance(), "NUTZER_FAVORITEN");
                break;
            case ACTIVITY:
                LogHelper.d("Tracking", "NUTZER_AKTIVITAET");
                TrackingManager.trackScreen(MainActivity.getInstance(), "NUTZER_AKTIVITAET");
                break;
        }
    }
}
