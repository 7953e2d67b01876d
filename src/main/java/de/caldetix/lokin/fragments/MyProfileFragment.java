/*
 * Shows one user's profile, looked up by the id stored in the fragment arguments. It fills in the
 * avatar, status and train text, then shows either own-profile controls (edit, logout) or
 * other-user controls (favorite toggle, report). The like, post and comment rankings load
 * asynchronously and are kept in a static per-user map. Each load has a 10-second timeout that
 * cancels the task and falls back to the last known ranking or to an error text. onViewCreated
 * loads the ranking when the fragment stack holds fewer than two entries, and onSelected reloads
 * it when it holds two or more.
 */
package de.caldetix.lokin.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.DialogHelper;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.ImageLoadHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.DbSsoManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.Ranking;
import de.caldetix.lokin.models.User;
import de.caldetix.lokin.views.CircularProgressBar;

public class MyProfileFragment extends Fragment {

    /**
     * Arguments key for the user id; newInstance writes it, and both onViewCreated and onSelected
     * read it back to fetch the user.
     */
    private static final String USER_ID = "USER_ID";
    private User mUserToShow;
    /**
     * Shared by every instance and keyed by user id, so a ranking fetched once is still there
     * after this fragment is recreated. It is shown directly only when offline, and otherwise it
     * serves as the timeout fallback through mRanking.
     */
    private static SparseArray<Ranking> sRankingMap = new SparseArray<Ranking>();
    /**
     * Ranking last taken from the cache or passed to viewRanking; the timeout runnables show it
     * when the fresh request has not answered.
     */
    private Ranking mRanking;

    private View rootView;

    /**
     * Set true only by a ranking callback and read by the timeout runnables. Nothing in this class
     * resets it, so after one successful load, later timeouts skip both the cancel and the
     * fallback.
     */
    private boolean mRankLoaded = false;

    /**
     * When non-null at view creation, this bitmap is shown in place of loading the avatar URL and
     * then cleared, so it is used only once; the edit-profile click also clears it.
     */
    public static Bitmap 	 newAvatar = null;
    /**
     * Assigned only in the other-user branch of onViewCreated, so on one's own profile it stays
     * null.
     */
    private LinearLayout     mFavTab;
    /**
     * Like mFavTab, set only for other users; onSelected's favorite refresh relies on both and
     * swallows the NullPointerException when they are null.
     */
    private TextView         mFavText;

    /**
     * Set in onAttach; the cast requires the host to be a MainActivity, or attaching throws
     * ClassCastException.
     */
    private MainActivity     mActivity;


    /**
     * Puts the id into the arguments Bundle, which the framework restores together with the
     * fragment when it recreates it through the empty constructor.
     */
    public static MyProfileFragment newInstance(int userID) {
        MyProfileFragment fragment = new MyProfileFragment();
        Bundle args = new Bundle();
        args.putInt(USER_ID, userID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // Cast before super.onAttach, so a wrong host type fails right away instead of later in a
        // callback.
        mActivity = (MainActivity) activity;
        super.onAttach(activity);
    }


    public MyProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only inflates the layout; every view is filled in onViewCreated once the user lookup
        // answers.
        return inflater.inflate(R.layout.fragment_my_profile, container, false);
    }

    /**
     * Refreshes the profile when it is selected again, but only while the fragment stack holds at
     * least two entries, the same case in which onViewCreated skips its ranking load.
     */
    public void onSelected() {
        if (FragmentHelper.getInstance().getFragmentStackCount() >= 2) {
            try {
                if (UserManager.getInstance().isUserFavorite(mUserToShow.getId())) {
                    mFavText.setText(getResources().getText(R.string.del_favorites));
                    ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).clearColorFilter();
                    ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).setColorFilter(getResources().getColor(R.color.cyan));
                    ((TextView) mFavTab.findViewById(R.id.profile_fav_text)).setTextColor(getResources().getColor(R.color.dark_blue));
                } else {
                    mFavText.setText(getResources().getText(R.string.add_favorites));
                    ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).clearColorFilter();
                    ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).setColorFilter(getResources().getColor(R.color.grey));
                    ((TextView) mFavTab.findViewById(R.id.profile_fav_text)).setTextColor(getResources().getColor(R.color.grey));
                }
            } catch (NullPointerException e) {
            }
            // The ranking is reloaded only while the progress bar has not been hidden. viewRanking
            // hides it after a display, and a timeout without any ranking also hides it, so a
            // profile that has already settled is not fetched again.
            if (rootView.findViewById(R.id.my_profile_progressBar).getVisibility() != View.GONE) {
                // Created on the calling thread with its looper, so the timeout runnable below
                // runs on that thread.
                Handler handler = new Handler();

                UserManager.getInstance().getUser(getArguments().getInt(USER_ID), new QuickbloxManager.IUserReady() {
                    @Override
                    public void onUserReady(User user) {
                        // As in onViewCreated, the profile may have been left meanwhile.
                        if (!isFragmentUIActive()) {
                            return;
                        }
                        mUserToShow = user;
                        NavigationHelper.getInstance().setTitle(mActivity, mUserToShow.getName());
                        // Ranking rows stay hidden until a ranking is displayed.
                        setVisibilityRanking(View.INVISIBLE, rootView);
                        mRanking = sRankingMap.get(mUserToShow.getId());

                        // A cached ranking skips the network only when offline; online, a fresh
                        // request is always made even if a cached value exists.
                        if (mRanking != null && QuickbloxManager.getInstance().isOffline()) {
                            viewRanking(mRanking, getView());
                        } else {
                            // The returned task is kept so the timeout can cancel it.
                            final AsyncTask<Integer, Void, Void> asyncTask = QuickbloxManager.getInstance().getRanking(mUserToShow.getId(), new QuickbloxManager.IRankingReady() {
                                @Override
                                public void onRankingReady(Ranking ranking) {
                                    viewRanking(ranking, getView());
                                    // The map is updated after display, so the next fragment for
                                    // this user has a fallback.
                                    sRankingMap.put(mUserToShow.getId(), ranking);
                                    rootView.findViewById(R.id.my_profile_rank_error).setVisibility(View.GONE);
                                    mRankLoaded = true;
                                }
                            });
                            final TextView error = (TextView) rootView.findViewById(R.id.my_profile_rank_error);
                            error.setVisibility(View.GONE);
                            // After 10 seconds without an answer, the task is cancelled with
                            // interruption. If a cached ranking was found above, it is shown;
                            // otherwise the error text appears and the spinner is hidden.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mRankLoaded) {
                                        asyncTask.cancel(true);
                                        if (mRanking != null) {
                                            viewRanking(mRanking, rootView);
                                        } else {
                                            error.setVisibility(View.VISIBLE);
                                            rootView.findViewById(R.id.my_profile_progressBar).setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }, 10000);
                        }

                    }//onUserReady

                    // When no user is found, nothing is shown and the spinner keeps running.
                    @Override
                    public void onNoUserFound() {

                    }
                });

                }
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for onSelected and for the callbacks, which run after this method returns.
        rootView = view;

        final Handler handler = new Handler();

        final TextView error = (TextView) view.findViewById(R.id.my_profile_rank_error);
        // The error text starts hidden and appears only when a timeout finds nothing to show.
        error.setVisibility(View.GONE);
        UserManager.getInstance().getUser(getArguments().getInt(USER_ID), new QuickbloxManager.IUserReady() {
            @Override
            public void onUserReady(User user) {
                // The lookup may answer after the profile was left.
                if (!isFragmentUIActive()) {
                    return;
                }

                mUserToShow = user;

                // The title is set half a second later, posted on the root view; this runnable
                // does not check whether the fragment is still active.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NavigationHelper.getInstance().setTitle(mActivity, mUserToShow.getName());
                    }
                }, 500);

                setVisibilityRanking(View.INVISIBLE, view);

                mRanking = sRankingMap.get(mUserToShow.getId());

                // With a stack count of 1 the ranking loads here; with 2 or more it is left to
                // onSelected.
                if (FragmentHelper.getInstance().getFragmentStackCount() < 2) {

                    if (mRanking != null && QuickbloxManager.getInstance().isOffline()) {
                        viewRanking(mRanking, view);
                    } else {
                        // Same load, cache and timeout sequence as in onSelected, but it works on
                        // the view passed to this method.
                        final AsyncTask<Integer, Void, Void> asyncTask = QuickbloxManager.getInstance().getRanking(mUserToShow.getId(), new QuickbloxManager.IRankingReady() {
                            @Override
                            public void onRankingReady(Ranking ranking) {
                                viewRanking(ranking, view);
                                error.setVisibility(View.GONE);
                                sRankingMap.put(mUserToShow.getId(), ranking);
                                mRankLoaded = true;
                            }
                        });
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mRankLoaded) {
                                    asyncTask.cancel(true);
                                    if (mRanking != null) {
                                        viewRanking(mRanking, view);
                                    } else {
                                        error.setVisibility(View.VISIBLE);
                                        rootView.findViewById(R.id.my_profile_progressBar).setVisibility(View.GONE);
                                    }
                                }
                            }
                        }, 10000);
                    }
                }

                RoundedImageView avatar = (RoundedImageView) view.findViewById(R.id.profile_avatar);
                TextView stateText = (TextView) view.findViewById(R.id.fragment_my_profile_state_text);

                // getTimeInTrain is compared with the current time in epoch seconds. For example,
                // if it returns 1000 and the time is 999 seconds, the train name is shown, as long
                // as it is not empty; at 1000 seconds or later the layout text stays as it is.
                if(System.currentTimeMillis() / 1000L < user.getTimeInTrain()){
                    if(!user.getLastBoardedTrain().equals("")){
                        TextView trainText = (TextView) view.findViewById(R.id.fragment_my_profile_train_text);
                        trainText.setText(String.format("%s", user.getLastBoardedTrain()));
                    }
                }

                // A freshly set bitmap takes priority over the stored URL and is consumed here.
                if (newAvatar != null) {
                    avatar.setImageBitmap(newAvatar);
                    newAvatar = null;
                } else
                    ImageLoadHelper.loadImage(mUserToShow.getAvatarUrl(), avatar, R.drawable.avatar);

                stateText.setText(mUserToShow.getStatus());


                // Offline users get a grey avatar border; the online case leaves the layout's
                // border color untouched.
                if (! UserManager.getInstance().isUserOnline(user.getId())) {
                        avatar.setBorderColor(getResources().getColor(R.color.grey));
                }


                // check if it's current user
                if (UserManager.getInstance().getCurrentUserId() == mUserToShow.getId()) {

                    // Counts a visit to one's own profile; nothing is tracked for other users in
                    // this method.
                    TrackingManager.trackScreen(mActivity, "NUTZERPROFIL_EIGENE");
                    LinearLayout editProfile   = (LinearLayout) view.findViewById(R.id.fragment_profile_change_profile);
                    LinearLayout logout        = (LinearLayout) view.findViewById(R.id.fragment_profile_logout);

                    editProfile.setVisibility(View.VISIBLE);
                    editProfile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditProfileFragment dsp = new EditProfileFragment();
                            FragmentHelper.getInstance().addFragment(mActivity, dsp, "");
                            newAvatar = null;
                        }
                    });

                    // Users tagged "device" get no logout entry.
                    if (UserManager.getInstance().getCurrentUser().getTags().contains("device")) {
                        logout.setVisibility(View.GONE);
                    } else {
                        logout.setVisibility(View.VISIBLE);
                        logout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                new AlertDialog.Builder(MainActivity.getInstance())
                                        .setTitle("Logout")
                                        .setMessage("Möchtest du dich wirklich abmelden?")
                                        .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Logs out, resets the drawer's user item, cancels
                                                // all of this app's notifications and then loads the
                                                // chat fragment, in that order.
                                                DbSsoManager.getInstance().logout();
                                                mActivity.mNavigationDrawerFragment.resetUserMenuItem();
                                                ((NotificationManager) mActivity.getSystemService(Activity.NOTIFICATION_SERVICE)).cancelAll();
                                                FragmentHelper.getInstance().loadFragment(mActivity, FragmentHelper.mFragments.MEIN_ZUGCHAT);
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        });
                    }

                    // Hides the other-user controls on one's own profile.
                    view.findViewById(R.id.fragment_profile_change_mypass).setVisibility(View.GONE);

                    view.findViewById(R.id.profile_fav_tab).setVisibility(View.GONE);
                    view.findViewById(R.id.fragment_profile_add_favorites).setVisibility(View.GONE);
                    view.findViewById(R.id.fragment_profile_report_user).setVisibility(View.GONE);

                } else {

                    // This branch assigns mFavText and mFavTab, which onSelected later uses to
                    // refresh the favorite display.
                    LinearLayout addFavorite = (LinearLayout) view.findViewById(R.id.fragment_profile_add_favorites);
                    addFavorite.setVisibility(View.VISIBLE);
                    mFavText = (TextView) addFavorite.findViewById(R.id.fragment_profile_fav_text);

                    mFavTab = (LinearLayout) view.findViewById(R.id.profile_fav_tab);
                    mFavTab.setVisibility(View.VISIBLE);

                    // The initial label and star color follow the stored favorite state, with cyan
                    // and dark blue for a favorite and grey otherwise.
                    if (UserManager.getInstance().isUserFavorite(mUserToShow.getId())) {
                        mFavText.setText(getResources().getText(R.string.del_favorites));
                        ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).clearColorFilter();
                        ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).setColorFilter(getResources().getColor(R.color.cyan));
                        ((TextView) mFavTab.findViewById(R.id.profile_fav_text)).setTextColor(getResources().getColor(R.color.dark_blue));
                    } else {
                        mFavText.setText(getResources().getText(R.string.add_favorites));
                        ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).clearColorFilter();
                        ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).setColorFilter(getResources().getColor(R.color.grey));
                        ((TextView) mFavTab.findViewById(R.id.profile_fav_text)).setTextColor(getResources().getColor(R.color.grey));
                    }

                    // One listener serves both the tab and the row. It decides from UserManager's
                    // stored state rather than from the label, then flips the state and the
                    // display.
                    View.OnClickListener favClicker = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (UserManager.getInstance().isUserFavorite(mUserToShow.getId())) {
                                UserManager.getInstance().removeFavorite(mUserToShow.getId());

                                mFavText.setText(getResources().getText(R.string.add_favorites));
                                ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).clearColorFilter();
                                ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).setColorFilter(getResources().getColor(R.color.grey));
                                ((TextView) mFavTab.findViewById(R.id.profile_fav_text)).setTextColor(getResources().getColor(R.color.grey));
                            } else {
                                UserManager.getInstance().addFavorite(mUserToShow.getId(), true);
                                mFavText.setText(getResources().getText(R.string.del_favorites));
                                ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).clearColorFilter();
                                ((ImageView) mFavTab.findViewById(R.id.profile_fav_star)).setColorFilter(getResources().getColor(R.color.cyan));
                                ((TextView) mFavTab.findViewById(R.id.profile_fav_text)).setTextColor(getResources().getColor(R.color.dark_blue));
                            }

                            // Favorites are synced after either change, adding or removing.
                            QuickbloxManager.getInstance().syncFavorites();
                        }
                    };

                    mFavTab.setOnClickListener(favClicker);
                    addFavorite.setOnClickListener(favClicker);


                    LinearLayout reportUser = (LinearLayout) view.findViewById(R.id.fragment_profile_report_user);
                    reportUser.setVisibility(View.VISIBLE);
                    reportUser.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The report dialog opens only when the state check for REGISTERED
                            // passes.
                            if(NavigationHelper.checkUserState(mActivity, UserManager.UserState.REGISTERED)){
                                DialogHelper.reportUserDialog(mActivity, mUserToShow);
                            }
                        }
                    });

                    // Hides the own-profile controls on another user's profile.
                    view.findViewById(R.id.fragment_profile_logout).setVisibility(View.GONE);
                    view.findViewById(R.id.fragment_profile_change_profile).setVisibility(View.GONE);
                    view.findViewById(R.id.fragment_profile_change_mypass).setVisibility(View.GONE);
                }

            }

            @Override
            public void onNoUserFound() {

            }
        });

    }

    /**
     * Looks up the ids my_profile_hide_element_0 through my_profile_hide_element_13 by name at
     * runtime. Names with no resource return 0 and are skipped, and ids missing from this root
     * cause a swallowed NullPointerException.
     */
    private void setVisibilityRanking(int visibility, View root) {

        for (int i = 0; i < 14; i++) {

            int id = getResources().getIdentifier("my_profile_hide_element_" + i, "id", mActivity.getPackageName());

            // The active check runs for each id, so a fragment detached partway through the loop
            // stops touching views.
            if (id != 0 && isFragmentUIActive())
            {
                try {
                    root.findViewById(id).setVisibility(visibility);
                } catch (NullPointerException e) {
                }
            }
        }
    }

    /**
     * Delegates to FragmentHelper; the callbacks and viewRanking use it to avoid touching views of
     * a profile that has been left.
     */
    public boolean isFragmentUIActive() {
        return FragmentHelper.getInstance().isFragmentUiActive(this);
    }

    /**
     * Stores the ranking even when the UI is inactive, so a later timeout can still fall back to
     * it. It then fills the like, post and comment circles in turn and finally reveals the ranking
     * rows.
     */
    private void viewRanking(Ranking ranking, final View view) {

        mRanking = ranking;

        if (isFragmentUIActive()) {
            try {
                CircularProgressBar likeBar = (CircularProgressBar) view.findViewById(R.id.profile_state_likes);
                // The maximum is set before the animated value, so the value is drawn against this
                // ranking's scale.
                likeBar.setMaxValue(ranking.getMax(QuickbloxManager.DataKey.RANKING_LIKE_COUNT));
                likeBar.setValueAnimated(ranking.getValue(QuickbloxManager.DataKey.RANKING_LIKE_COUNT));

                // Called for each value during the animation, so the plural count text counts up
                // with the circle; it checks again whether the fragment is still active.
                likeBar.setOnValueChangedListener(new CircularProgressBar.OnValueChangedListener() {
                    @Override
                    public void valueChanged(int value) {
                        if (isFragmentUIActive()) {
                            ((TextView) view.findViewById(R.id.fragment_my_profile_state_text_likes)).setText(
                                    getResources().getQuantityString(R.plurals.my_profile_likes_count, value, value));
                        }
                    }
                });
                // A value of 0 shows "-" as the rank; otherwise the rank gets a trailing dot, so
                // rank 3 shows as "3.".
                if(ranking.getValue(QuickbloxManager.DataKey.RANKING_LIKE_COUNT)==0){
                    ((TextView) view.findViewById(R.id.fragment_my_profile_state_text_likes_rank)).setText(getResources().getString(R.string.profile_users_rank, "-"));
                }else{
                    ((TextView) view.findViewById(R.id.fragment_my_profile_state_text_likes_rank)).setText(getResources().getString(R.string.profile_users_rank, ranking.getRank(QuickbloxManager.DataKey.RANKING_LIKE_COUNT)+"."));
                }

                View like = view.findViewById(R.id.my_profile_click_likes);
                like.setBackgroundResource(R.drawable.tab_selector);
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the ranking list with index 0 for likes; posts use 1 and comments
                        // use 2.
                        FragmentHelper.getInstance().addFragment(mActivity, RankingFragment.newInstance(0), "Ranking");
                    }
                });


                CircularProgressBar postBar = (CircularProgressBar) view.findViewById(R.id.profile_state_postings);
                postBar.setMaxValue(ranking.getMax(QuickbloxManager.DataKey.RANKING_MESSAGE_COUNT));
                postBar.setValueAnimated(ranking.getValue(QuickbloxManager.DataKey.RANKING_MESSAGE_COUNT));

                postBar.setOnValueChangedListener(new CircularProgressBar.OnValueChangedListener() {
                    @Override
                    public void valueChanged(int value) {
                        if (isFragmentUIActive()) {
                            ((TextView) view.findViewById(R.id.fragment_my_profile_state_text_posts)).setText(
                                    getResources().getQuantityString(R.plurals.my_profile_posts_count, value, value));
                        }
                    }
                });
                // The zero case for posts passes " -" with a leading space, while likes and
                // comments pass "-".
                if(ranking.getValue(QuickbloxManager.DataKey.RANKING_MESSAGE_COUNT)==0){
                    ((TextView) view.findViewById(R.id.fragment_my_profile_state_text_posts_rank)).setText(getResources().getString(R.string.profile_users_rank, " -"));
                }else{
                    ((TextView) view.findViewById(R.id.fragment_my_profile_state_text_posts_rank)).setText(getResources().getString(R.string.profile_users_rank, ranking.getRank(QuickbloxManager.DataKey.RANKING_MESSAGE_COUNT)+"."));
                }

                View posts = view.findViewById(R.id.my_profile_click_posts);
                posts.setBackgroundResource(R.drawable.tab_selector);
                posts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentHelper.getInstance().addFragment(mActivity, RankingFragment.newInstance(1), "Ranking");
                    }
                });

                CircularProgressBar commentBar = (CircularProgressBar) view.findViewById(R.id.profile_state_comments);
                commentBar.setMaxValue(ranking.getMax(QuickbloxManager.DataKey.RANKING_COMMENT_COUNT));
                commentBar.setValueAnimated(ranking.getValue(QuickbloxManager.DataKey.RANKING_COMMENT_COUNT));

                commentBar.setOnValueChangedListener(new CircularProgressBar.OnValueChangedListener() {
                    @Override
                    public void valueChanged(int value) {
                        if (isFragmentUIActive()) {
                            ((TextView) view.findViewById(R.id.fragment_my_profile_state_text_comments)).setText(
                                    getResources().getQuantityString(R.plurals.my_profile_comments_count, value, value ));
                        }
                    }
                });
                if(ranking.getValue(QuickbloxManager.DataKey.RANKING_COMMENT_COUNT)==0){
                    ((TextView) view.findViewById(R.id.fragment_my_profile_state_text_comments_rank)).setText(getResources().getString(R.string.profile_users_rank, "-"));
                }else{
                    ((TextView) view.findViewById(R.id.fragment_my_profile_state_text_comments_rank)).setText(getResources().getString(R.string.profile_users_rank, ranking.getRank(QuickbloxManager.DataKey.RANKING_COMMENT_COUNT)+"."));
                }

                View comm = view.findViewById(R.id.my_profile_click_comments);
                comm.setBackgroundResource(R.drawable.tab_selector);
                comm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentHelper.getInstance().addFragment(mActivity, RankingFragment.newInstance(2), "Ranking");
                    }
                });

                // Runs only if nothing above threw; a swallowed NullPointerException leaves the
                // rows hidden and the spinner visible.
                setVisibilityRanking(View.VISIBLE, view);
                view.findViewById(R.id.my_profile_progressBar).setVisibility(View.GONE);
            } catch (NullPointerException e) {
            }
        }
    }
}
