/*
 * A single shared instance drives the custom action bar of MainActivity. It shows or hides its
 * buttons, wires their clicks to FragmentHelper navigation, sets the title and subtitle, and
 * morphs the drawer icon through the stored ActionBarDrawerToggle. It also binds the tab strip to
 * a ViewPager and slides the train info bar and the new-lounge-posts indicator in and out. The
 * instance keeps state between calls: the toggle, which setToggle must supply before icon changes
 * take effect; whether tabs are active; and a flag for a running indicator animation. Every button
 * lookup goes through getSupportActionBar().getCustomView(), so the custom view with these ids
 * must be installed before any of these methods runs. Static helpers handle unboarding and the
 * registration gate.
 */
package de.caldetix.lokin.helpers;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.BoardingFragment;
import de.caldetix.lokin.fragments.LoadLoungeFragment;
import de.caldetix.lokin.fragments.LoungeFragment;
import de.caldetix.lokin.fragments.SelectLoungeFragment;
import de.caldetix.lokin.fragments.TimelineFragment;
import de.caldetix.lokin.fragments.UserFragment;
import de.caldetix.lokin.fragments.UserOnBoardingScreen;
import de.caldetix.lokin.managers.ConfigManager;
import de.caldetix.lokin.managers.LoungeManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.UserActivityManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.FragmentUI;
import de.caldetix.lokin.models.lounge.Lounge;

import java.util.ArrayList;

/**
 * This helper manages the action bar title, the button-row below, the train info text bar
 */
public class NavigationHelper {
    /**
     * Created lazily on the first getInstance call and then reused for the life of the process.
     */
    private static NavigationHelper instance = null;
    /**
     * True from setNavigationTabs until unsetNavigationTabs. While it is false, updateTabs returns
     * at once.
     */
    private boolean mNavTabActive = false;
    private boolean offlineInAnim = false;
    /**
     * True while the posts indicator's hide slide is running. It stops a second hide call from
     * starting another slide on top of it.
     */
    private boolean loungeInAnim = false;
    /**
     * Supplied through setToggle. toggleActionBarIcon does nothing while this is null.
     */
    private ActionBarDrawerToggle toggle;

    public enum ActionDrawableState {
        BURGER,
        ARROW
    }

    public static NavigationHelper getInstance() {
        if(instance == null) {
            instance = new NavigationHelper();
        }
        return instance;
    }

    /**
     * Each hide method finds its button in the action bar's custom view and sets it GONE, which
     * also frees its space. Any listener attached earlier stays on the view.
     */
    public void hideUserActivityButton(MainActivity ac) {
        ActionBar bar = ac.getSupportActionBar();
        View tmpUser = bar.getCustomView().findViewById(R.id.custom_action_bar_user);
        tmpUser.setVisibility(View.GONE);
    }

    public void hideTimelineButton(MainActivity ac) {
        ActionBar bar = ac.getSupportActionBar();
        View tmpUser = bar.getCustomView().findViewById(R.id.custom_action_bar_timeline);
        tmpUser.setVisibility(View.GONE);
    }

    public void hideLoungeButton(MainActivity ac) {
        ActionBar bar = ac.getSupportActionBar();
        View tmpUser = bar.getCustomView().findViewById(R.id.custom_action_bar_lounge);
        tmpUser.setVisibility(View.GONE);
    }

    public void hidePhotoButton(MainActivity ac) {
        ActionBar bar = ac.getSupportActionBar();
        ImageView tmpPhoto = (ImageView) bar.getCustomView().findViewById(R.id.custom_action_bar_photo);
        tmpPhoto.setVisibility(View.GONE);
    }

    public void hideSubmitButton(MainActivity ac) {
        ActionBar bar = ac.getSupportActionBar();
        ImageView mSubmit = (ImageView) bar.getCustomView().findViewById(R.id.custom_action_bar_submit);
        mSubmit.setVisibility(View.GONE);
    }

    /**
     * Makes the photo button visible and replaces its click listener with ocl.
     */
    public void setPhotoOnClickListener(MainActivity ac, View.OnClickListener ocl) {
        ActionBar bar = ac.getSupportActionBar();
        ImageView mRefresh = (ImageView) bar.getCustomView().findViewById(R.id.custom_action_bar_photo);
        mRefresh.setVisibility(View.VISIBLE);
        mRefresh.setOnClickListener(ocl);
    }

    public void setUserActivityOnClickListener(MainActivity ac, View.OnClickListener ocl) {
        ActionBar bar = ac.getSupportActionBar();
        View tmpUser = bar.getCustomView().findViewById(R.id.custom_action_bar_user);
        tmpUser.setVisibility(View.VISIBLE);
        tmpUser.setOnClickListener(ocl);
    }

    /**
     * Installs the default user-button handler. A user who is not REGISTERED, and is not on the
     * timeline base, gets an error dialog that leads to the onboarding screen. Everyone else gets
     * UserFragment pushed on top.
     */
    public void setUserActivityOnClickListener(MainActivity ac) {
        final MainActivity activity = ac;

        ActionBar bar = ac.getSupportActionBar();
        View tmpUser = bar.getCustomView().findViewById(R.id.custom_action_bar_user);
        tmpUser.setVisibility(View.VISIBLE);
        tmpUser.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        final FragmentUI fragmentUI = new FragmentUI(new UserFragment(), "Nutzer");
        if (UserManager.getInstance().getUserState() != UserManager.UserState.REGISTERED &&
                !FragmentHelper.getInstance().isTimeLineOnBase()) {
            DialogHelper.errorDialog(activity.getString(R.string.txt_please_reg), new Runnable() {
                @Override
                public void run() {
                    FragmentHelper.getInstance().addFragment(activity, UserOnBoardingScreen.newInstance(null), "Anmelden");
                }
            });
        } else {
            FragmentHelper.getInstance().addFragment(activity, fragmentUI);
        }
        // The listener removes itself after one click, so a second tap during the fragment
        // transition cannot push the screen twice. The button stays inert until this method runs
        // again.
        view.setOnClickListener(null);
        }
        });

        // The timeline button is refreshed in the same pass because its visibility depends on the
        // same navigation state.
        setTimelineLink(activity);
    }

    public void setTimelineLink(MainActivity ac) {
        final MainActivity activity = ac;
        ActionBar bar = ac.getSupportActionBar();
        View tmpUser = bar.getCustomView().findViewById(R.id.custom_action_bar_timeline);

        // The timeline button is shown only if the user is boarded, the base fragment is the
        // timeline or a lounge, and the timeline is not already current. When the check fails,
        // visibility is left as it was, not set to GONE.
        if (
                QuickbloxManager.getInstance().isCurrentUserBoarded() &&
                        (FragmentHelper.getInstance().isTimeLineOnBase() || FragmentHelper.getInstance().isLoungeOnBase()) &&
                        !(FragmentHelper.getInstance().getCurrentFragment().getFragment() instanceof TimelineFragment)
                ) {
            tmpUser.setVisibility(View.VISIBLE);

            tmpUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentHelper.getInstance().loadFragment(activity, FragmentHelper.mFragments.MEIN_ZUGCHAT);
                }
            });
        }
    }

    /**
     * If lounges are disabled in the config, the method returns without making the lounge button
     * visible or attaching a listener.
     */
    public void setLoungeLink(MainActivity ac) {
        if (!ConfigManager.getInstance().getConfig().isLoungesEnabled()) {
            return;
        }

        final MainActivity activity = ac;
        ActionBar bar = ac.getSupportActionBar();
        View tmpUser = bar.getCustomView().findViewById(R.id.custom_action_bar_lounge);

        tmpUser.setVisibility(View.VISIBLE);

        tmpUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no current lounge, the tap opens the lounge list. Otherwise openLounge
                // reopens the current lounge and decides itself whether a reload is needed.
                if (LoungeManager.getInstance().getCurrentLounge() == null) {
                    FragmentHelper.getInstance().loadFragment(activity, FragmentHelper.mFragments.LOUNGE);
                } else {
                    openLounge(activity, LoungeManager.getInstance().getCurrentLounge());
                }
            }
        });
    }

    public void setSubmitOnClickListener(MainActivity ac, View.OnClickListener ocl) {
        // -1 is the sentinel for "no custom icon", which the three-argument overload maps to the
        // default send drawable.
        setSubmitOnClickListener(ac, ocl, -1);
    }

    public void setSubmitOnClickListener(MainActivity ac, View.OnClickListener ocl, int resource) {
        final MainActivity activity = ac;
        ActionBar bar = ac.getSupportActionBar();
        final ImageView mSubmit = (ImageView) bar.getCustomView().findViewById(R.id.custom_action_bar_submit);

        mSubmit.setVisibility(View.VISIBLE);
        // Any resource id other than -1 replaces the icon. For example, a call with -1 shows
        // post_send.
        if (resource != -1) {
            mSubmit.setImageResource(resource);
        } else {
            mSubmit.setImageResource(R.drawable.post_send);
        }

        final View.OnClickListener cl = ocl;
        // The wrapper drops taps while activity.mInAnimations is true, so the caller's listener
        // only fires once fragment transitions have finished.
        mSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!activity.mInAnimations)
                    cl.onClick(v);
            }
        });
    }

    public void showTrainInfo(MainActivity ac, String text) {
        TextView trainInfo = (TextView) ac.findViewById(R.id.main_train_info_bar);
        trainInfo.setText(text);
        trainInfo.setVisibility(View.VISIBLE);
        // Scales Y from 0 to 1 over 200 ms around the default top-left pivot, so the bar grows
        // downward from its top edge. X stays at full width.
        ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        trainInfo.startAnimation(anim);
    }

    public void hideTrainInfo(MainActivity ac) {
        final MainActivity activity = ac;
        final TextView trainInfo = (TextView) activity.findViewById(R.id.main_train_info_bar);

        // An already hidden bar returns early, so no shrink animation plays on an invisible view.
        if (trainInfo.getVisibility() == View.GONE) {
            return;
        }

        ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        trainInfo.startAnimation(anim);
        // Visibility changes to GONE only in onAnimationEnd, so the shrink stays visible. Until
        // then the bar keeps its layout space.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                trainInfo.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void setTitle(MainActivity ac, String txt) {
        ActionBar bar = ac.getSupportActionBar();
        TextView mTitle = (TextView) bar.getCustomView().findViewById(R.id.custom_action_bar_title);
        mTitle.setText(txt);
        mTitle.setVisibility(View.VISIBLE);
        // Clears the compound drawables, which removes the arrow_down hint that
        // setLoungeTitleClicker puts beside the title.
        mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    public void setSubTitle(MainActivity ac, String txt) {
        ActionBar bar = ac.getSupportActionBar();
        TextView mTitle = (TextView) bar.getCustomView().findViewById(R.id.custom_action_bar_chat_name);
        mTitle.setText(txt);
        mTitle.setVisibility(View.VISIBLE);
        // Clears any drawables on the subtitle view in the same way as setTitle.
        mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    public String getCurrentTitle(MainActivity ac) {
        ActionBar bar = ac.getSupportActionBar();
        TextView mTitle = (TextView) bar.getCustomView().findViewById(R.id.custom_action_bar_title);
        // Reads back the text from the same view setTitle writes to.
        return String.valueOf(mTitle.getText());
    }

    public void setToggle(ActionBarDrawerToggle toggle) {
        this.toggle = toggle;
    }

    public void setNavigationTabs(MainActivity activity, ViewPager vp, ViewPager.OnPageChangeListener opcl) {
        final PagerSlidingTabStrip tabsi = (PagerSlidingTabStrip) activity.findViewById(R.id.tabs);
        tabsi.setVisibility(View.VISIBLE);
        tabsi.setViewPager(vp);
        final ViewPager.OnPageChangeListener tabChangeListener = opcl;
        // Attaching the page listener is posted to the strip's message queue, so it happens on a
        // later UI-thread pass after setViewPager.
        tabsi.post(new Runnable() {
            public void run() {
                tabsi.setOnPageChangeListener(tabChangeListener);
            }
        });

        mNavTabActive = true;
    }

    public void updateTabs(MainActivity ac) {
        if (!mNavTabActive) {
            return;
        }

        final PagerSlidingTabStrip tabsi = (PagerSlidingTabStrip) ac.findViewById(R.id.tabs);
        // The rebuild of tab titles from the pager's adapter is posted too, so it runs on the UI
        // thread after the current work.
        tabsi.post(new Runnable() {
            @Override
            public void run() {
                tabsi.notifyDataSetChanged();
            }
        });
    }

    public void unsetNavigationTabs(MainActivity activity) {
        PagerSlidingTabStrip tabsi = (PagerSlidingTabStrip) activity.findViewById(R.id.tabs);
        // The listener is detached before the strip is hidden, so later page changes no longer
        // reach the old listener.
        tabsi.setOnPageChangeListener(null);
        tabsi.setVisibility(View.GONE);

        mNavTabActive = false;
    }

    public void closeKeyboard(MainActivity ac, EditText myEditText) {
        try {
            InputMethodManager imm = (InputMethodManager) ac.getSystemService(Context.INPUT_METHOD_SERVICE);
            // With no EditText, the window token of the currently focused view is used. If nothing
            // has focus, getCurrentFocus returns null; the NullPointerException is caught and
            // printed, and the keyboard is left as it is.
            if (myEditText == null) {
                imm.hideSoftInputFromWindow(ac.getCurrentFocus().getWindowToken(), 0);
            } else {
                imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void toggleActionBarIcon(MainActivity ac, final ActionDrawableState state, boolean animate) {
        final MainActivity activity = ac;
        if (toggle != null) {
            if (animate) {
                // With the default ActionBarDrawerToggle, offset 0 shows the burger and 1 the
                // arrow. For state BURGER, start is 0 and end is |0 − 1| = 1. For ARROW, start is
                // 1 and end is 0.
                float start = (state == ActionDrawableState.BURGER)? 0f: 1f;
                final float end = Math.abs(start - 1f);

                // Only runs on Honeycomb and later. On older versions an animated call does
                // nothing, including the backStacking and menu-lock step below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ValueAnimator offsetAnimator = ValueAnimator.ofFloat(start, end);
                    offsetAnimator.setDuration(450);
                    offsetAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float offset = (Float) animation.getAnimatedValue();
                            // Each animated value is passed to onDrawerSlide with a null drawer
                            // view, which morphs the icon without moving any drawer.
                            toggle.onDrawerSlide(null, offset);
                        }
                    });
                    offsetAnimator.start();

                    // An animated BURGER call also sets MainActivity.backStacking and locks the
                    // drawer menu. openLounge checks that flag and undoes both.
                    if (state == ActionDrawableState.BURGER) {
                        MainActivity.backStacking = true;
                        activity.mNavigationDrawerFragment.lockMenu();
                    }
                }
            } else {
                // Without animation, the icon jumps to an end state: BURGER calls onDrawerClosed
                // and ARROW calls onDrawerOpened.
                if (state == ActionDrawableState.BURGER) {
                    toggle.onDrawerClosed(null);
                } else {
                    toggle.onDrawerOpened(null);
                }
            }
        }
    }

    /**
     * Makes the whole title area open SelectLoungeFragment on tap and shows arrow_down to the
     * right of the title as the cue. unsetLoungeTitleClicker removes both.
     */
    public void setLoungeTitleClicker(MainActivity ac, Fragment currentFragment) {
        final MainActivity activity = ac;

        ActionBar bar = ac.getSupportActionBar();
        LinearLayout mTitleWrapper = (LinearLayout) bar.getCustomView().findViewById(R.id.custom_action_bar_title_wrapper);
        mTitleWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUI f = new FragmentUI(new SelectLoungeFragment(), "Lokin-Lounge");
                FragmentHelper.getInstance().addFragment(activity, f);
            }
        });

        TextView mTitle = (TextView) bar.getCustomView().findViewById(R.id.custom_action_bar_title);
        mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
    }

    public void unsetLoungeTitleClicker(MainActivity ac) {
        ActionBar bar = ac.getSupportActionBar();
        LinearLayout mTitleWrapper = (LinearLayout) bar.getCustomView().findViewById(R.id.custom_action_bar_title_wrapper);
        mTitleWrapper.setOnClickListener(null);
        TextView mTitle = (TextView) bar.getCustomView().findViewById(R.id.custom_action_bar_title);
        mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    public void showLoungePostsIndicator(MainActivity ac) {
        final MainActivity activity = ac;

        // Checked on the caller's thread before posting. The indicator is only shown while a
        // LoungeFragment is the current fragment.
        if (!(FragmentHelper.getInstance().getCurrentFragment().getFragment() instanceof LoungeFragment)) {
            return;
        }

        // The view work is posted to the UI thread, so this method can be called from background
        // callbacks.
        ac.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView oi = (TextView) activity.findViewById(R.id.main_new_lounge_posts_indicator);
                final int delta = activity.getResources().getDimensionPixelSize(R.dimen.offline_indicator_height);

                // Only a hidden indicator is animated in, so repeated calls don't restart the
                // slide. It moves from −delta, the offline indicator height, to 0 over 300 ms.
                if (oi.getVisibility() != View.VISIBLE) {
                    oi.setVisibility(View.VISIBLE);
                    TranslateAnimation animation = new TranslateAnimation(0, 0, -delta, 0);
                    animation.setDuration(300);
                    animation.setInterpolator(new DecelerateInterpolator());
                    oi.startAnimation(animation);
                }
            }
        });
    }

    public void hideLoungePostsIndicator(MainActivity ac) {
        final MainActivity activity = ac;
        ac.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView oi = (TextView) activity.findViewById(R.id.main_new_lounge_posts_indicator);
                final int delta = activity.getResources().getDimensionPixelSize(R.dimen.offline_indicator_height);

                if (oi.getVisibility() != View.GONE) {
                    // If a hide slide is already running, nothing new starts. The running slide's
                    // onAnimationEnd sets the indicator GONE and clears the flag.
                    if (!loungeInAnim) {
                        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -delta);
                        animation.setDuration(300);
                        animation.setInterpolator(new DecelerateInterpolator());
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                loungeInAnim = true;
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                oi.setVisibility(View.GONE);
                                loungeInAnim = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        oi.startAnimation(animation);
                    }
                }
            }
        });
    }

    public void openLounge(MainActivity activity, Lounge lounge) {
        final MainActivity ac = activity;
        final Lounge fl = lounge;

        // Runs on the UI thread because it changes fragments and action bar state.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // when offline, never reuse the previously opened lounge
                if (QuickbloxManager.getInstance().isOffline()) {
                    LoungeManager.getInstance().setCurrentLounge(null);
                }

                // If there is no current lounge, or its id differs from the requested one,
                // LoadLoungeFragment is pushed on top to load it and the method stops. Only an
                // already current lounge with the same id goes on to be rebuilt below.
                if (LoungeManager.getInstance().getCurrentLounge() == null || !fl.getId().equals(LoungeManager.getInstance().getCurrentLounge().getId())) {
                    FragmentHelper.getInstance().addFragment(ac, LoadLoungeFragment.newInstance(fl), fl.getTitle());
                    return;
                }

                // A fresh LoungeFragment is created and set to scroll to the newest post.
                FragmentUI loungeFragment = new FragmentUI(new LoungeFragment(), fl.getTitle());
                LoungeFragment cc = (LoungeFragment) loungeFragment.getFragment();
                cc.setScrollToBottom(true);

                // If an earlier animated BURGER call set backStacking, the icon is animated with
                // ARROW (offset 1 → 0), the flag is cleared and the drawer menu is released.
                if (MainActivity.backStacking) {
                    NavigationHelper.getInstance().toggleActionBarIcon(ac, ActionDrawableState.ARROW, true);
                    MainActivity.backStacking = false;
                    ac.mNavigationDrawerFragment.releaseMenu();
                }

                // The lounge replaces the base fragment instead of being pushed on the back stack.
                FragmentHelper.getInstance().baseFragment(ac, loungeFragment);
            }
        });
    }

    public static void unboard(MainActivity ac, FragmentUI loadAfter) {
        final MainActivity activity = ac;

        // The boarding screen is always built, because the menu entry below is relinked to it even
        // when loadAfter becomes the base.
        FragmentUI fragmentUI = new FragmentUI(new BoardingFragment(), "Zug-Chat wählen");
        FragmentUI toBaseFragment = fragmentUI;
        if (loadAfter != null) {
            toBaseFragment = loadAfter;
        }

        FragmentHelper.getInstance().baseFragment(activity, toBaseFragment);
        FragmentHelper.getInstance().getMenuItemByIdentifier(FragmentHelper.mFragments.MEIN_ZUGCHAT).setLinkedFragment(fragmentUI);
        FragmentHelper.getInstance().getMenuItemByIdentifier(FragmentHelper.mFragments.MEIN_ZUGCHAT).setMenuText("Zug-Chat wählen");
        // After navigation, every piece of train-chat state is cleared: timeline, room data, the
        // change-chat menu item, the boarding, the last history call, the boardies list and
        // enter-train activity events.
        TimelineManager.getInstance().reset();
        UserManager.getInstance().resetRoomData();
        FragmentHelper.getInstance().removeChangeChatItem(activity);
        QuickbloxManager.getInstance().unBoardCurrentUser();
        QuickbloxManager.getInstance().resetLastHistoryCall();
        UserManager.getInstance().setBoardies(new ArrayList<>());
        UserActivityManager.getInstance().removeEnterTrainEvents();
    }

    /**
     * Returns true only for REGISTERED. For UNREGISTERED, it pushes the onboarding screen with
     * route as the destination after sign-up and returns false. Any other state returns false
     * without navigating.
     */
    public static boolean checkUserState(final MainActivity ac, UserManager.UserState state, FragmentUI route) {
        final MainActivity activity = ac;
        final FragmentUI postRoute = route;
        boolean allow = false;
        switch (UserManager.getInstance().getUserState()) {
            case UNREGISTERED:
                FragmentHelper.getInstance().addFragment(activity, UserOnBoardingScreen.newInstance(postRoute), "Anmelden");
                break;
            case REGISTERED:
                allow= true;
                break;
        }
        return allow;
    }

    /**
     * Same check with no follow-up route after onboarding.
     */
    public static boolean checkUserState(final MainActivity ac, UserManager.UserState state) {
        return checkUserState(ac, state, null);
    }
}
