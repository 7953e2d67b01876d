/*
 * Hosts the app's single screen: it initialises the app-wide managers, sets up the navigation
 * drawer and base fragment, and starts auto login through one of two managers depending on a
 * stored migration flag. Navigation runs through FragmentHelper; drawer selections, deep-link
 * intents and back presses all add, load or pop fragments there. Connectivity changes reach
 * QuickbloxManager through a broadcast receiver that is registered while resumed. On Lollipop and
 * later, a network callback registered in onCreate feeds that receiver with a custom broadcast. A
 * runnable polls the offline state every two seconds while the activity is active and slides an
 * offline banner in or out.
 */
package de.caldetix.lokin.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.quickblox.chat.ReconnectHelper;

import de.caldetix.lokin.R;
import de.caldetix.lokin.fragments.BaseFragment;
import de.caldetix.lokin.fragments.ConnectFragment;
import de.caldetix.lokin.fragments.NavigationDrawerFragment;
import de.caldetix.lokin.fragments.PostingDetailFragment;
import de.caldetix.lokin.fragments.ProfilePagerFragment;
import de.caldetix.lokin.fragments.UserOnBoardingScreen;
import de.caldetix.lokin.helpers.DialogHelper;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.ImageLoadHelper;
import de.caldetix.lokin.helpers.LocationHelper;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.helpers.PlayServicesHelper;
import de.caldetix.lokin.managers.DbSsoManager;
import de.caldetix.lokin.managers.LoungeManager;
import de.caldetix.lokin.managers.MyPassManager;
import de.caldetix.lokin.managers.PrivateChatManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.SettingsManager;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.UserActivityManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.FragmentUI;
import de.caldetix.lokin.models.menu.BaseMenuItem;
import de.caldetix.lokin.services.NewsTeaserService;

import io.nlopez.smartlocation.SmartLocation;

import net.hockeyapp.android.CrashManager;

/**
 *
 * Base Activity
 */
public class MainActivity extends AppCompatActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Holds the most recently created or resumed activity; it is set in onCreate and onResume.
     */
    private static MainActivity instance;

    /**
     * Returns null until onCreate has run for the first time.
     */
    public static MainActivity getInstance() {

        return instance;

    }

    /**
     * Custom broadcast action that the Lollipop network callback sends and ConnectionDetector
     * listens for, in place of the system connectivity action.
     */
    public static final String CONNECTIVITY_ACTION_LOLLIPOP = "com.example.CONNECTIVITY_ACTION_LOLLIPOP";

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    public NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * When true, onBackPressed ignores back presses entirely, including closing an open drawer.
     */
    private boolean mBackPressBlocker;

    private Handler mUiThreadHandler;

    /**
     * True between onResume and onPause; the offline polling runnable only reschedules itself
     * while this is set.
     */
    private boolean mActivityIsActive;

    public boolean mInAnimations;

    private SharedPreferences mPrefs;

    /**
     * Banner that the polling runnable slides in while offline and slides out and hides once
     * online.
     */
    private TextView mOfflineIndicator;

    /**
     * Banner height in pixels, used as the slide distance for both the show and the hide
     * animations.
     */
    private int mOfflineIndicatorDelta;

    /**
     * is the user clicking back
     */
    public static boolean backStacking = false;

    /**
     * Order matters here: managers are initialised before the layout is inflated, and mPrefs and
     * mOfflineIndicator are assigned before onResume posts mOfflinePolling, which reads both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState keeps the framework from restoring saved
        // fragments, so the fragment stack is always rebuilt from the base fragment.
        super.onCreate(null);

        // Set the Analytics log level
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        analytics.getLogger().setLogLevel(0);

        // Save Instance to have quick context access
        instance = this;
        // Created on the main thread, so the polling runnable posted to it runs on the UI thread
        // and can touch views.
        mUiThreadHandler = new Handler();

        // Remove ActionBar elevation
        ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.setElevation(0);
        }


        // init Managers
        initManagers();

        // register network receiver
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mIntentFilter.addAction(CONNECTIVITY_ACTION_LOLLIPOP);
        // Both actions are added to mIntentFilter before this call; the receiver that uses the
        // filter is registered later, in onResume.
        registerConnectivityActionLollipop();

        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);

        // Locks the activity to portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Shows the fragment linked to the MEIN_ZUGCHAT menu item as the base of the fragment
        // stack, before any deep link is applied on top of it.
        FragmentHelper.getInstance().baseFragment(this,
                FragmentHelper.getInstance().getMenuItemByIdentifier(FragmentHelper.mFragments.MEIN_ZUGCHAT).getLinkedFragment());

        // Handles a deep link in the launch intent; later intents arrive through onNewIntent.
        processIntent(getIntent());

        /**
         * Prefs for offline warning
         */
        mPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Both this view and the height below must be set before the first run of mOfflinePolling
        // in onResume.
        mOfflineIndicator = (TextView) findViewById(R.id.main_offline_indicator);

        // For example, a 30px dimension makes the banner slide in from -30 to 0 and slide out from
        // 0 to -30.
        mOfflineIndicatorDelta = getResources().getDimensionPixelSize(R.dimen.offline_indicator_height);

        // Separate preference file, named after the package plus a suffix, that holds the
        // migration flag read below.
        SharedPreferences dbSsoMigraded = getSharedPreferences(getPackageName() + "dbsso_migrade", MODE_PRIVATE);

        // A missing flag counts as not migrated, so MyPassManager performs the auto login; once
        // the flag is true, DbSsoManager performs it instead.
        if (!dbSsoMigraded.getBoolean("isMigraded", false)) {

            // Start auto Login
            MyPassManager.getInstance().autoLogin();

        } else {

            // Start auto Login
            DbSsoManager.getInstance().autoLogin();

        }

    }

    /**
     * Runs once from onCreate and gives each manager this activity as its context. FragmentHelper
     * is initialised first, with the support fragment manager.
     */
    private void initManagers() {

        // Init FragmentHelper
        FragmentHelper.getInstance().init(getSupportFragmentManager());

        // Init PlayServices Helper
        PlayServicesHelper.getInstance();

        // init DbSsoManager
        DbSsoManager.getInstance().init(this);

        // init MypassManager
        MyPassManager.getInstance().init(this);

        // init QuickBlox
        QuickbloxManager.getInstance().init(this);

        // init Timeline
        TimelineManager.getInstance().init(this);

        // init LoungeManager
        LoungeManager.getInstance().init(this);

        // init the alarm
        NewsTeaserService.initAlarms(this);

        UserActivityManager.getInstance().init(this);

        // init the SettingsManager
        SettingsManager.getInstance().init(this);

        // init imageloadhelper
        ImageLoadHelper.init(this);

    }

    /**
     * Maps the tapped drawer row to its menu identifier and either opens a dialog or loads the
     * linked fragment. Any exception, such as a bad position or a failed cast, is swallowed, and
     * the tap then has no effect.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {

        try {

            /**
             *  the menu item that is clicked in the navigationdrawermenu
             */
            FragmentHelper.mFragments fragmentIdentifier = ((BaseMenuItem) mNavigationDrawerFragment.getMenuItems().get(
                    position)).getIdentifier();

            // Switching trains opens a dialog instead of loading a fragment.
            if (fragmentIdentifier == FragmentHelper.mFragments.ZUGCHAT_WECHSELN) {

                DialogHelper.changeTrainDialog(this, null);

            } else if (fragmentIdentifier == FragmentHelper.mFragments.NUTZER) {

                // When the timeline is the base fragment, the user screen loads without checking
                // registration.
                if (FragmentHelper.getInstance().isTimeLineOnBase()) {

                    FragmentHelper.getInstance().loadFragment(this, ((BaseMenuItem) mNavigationDrawerFragment
                            .getMenuItems().get(position)).getIdentifier());

                } else {

                    // Otherwise only registered users may open it; everyone else gets an error
                    // dialog whose action opens the onboarding screen.
                    if (UserManager.getInstance().getUserState() == UserManager.UserState.REGISTERED) {

                        FragmentHelper.getInstance().loadFragment(this,
                                ((BaseMenuItem) mNavigationDrawerFragment.getMenuItems().get(position))
                                        .getIdentifier());

                    } else {

                        DialogHelper.errorDialog(getString(R.string.txt_please_reg), new Runnable() {
                            @Override
                            public void run() {

                                FragmentHelper.getInstance().addFragment(
                                        MainActivity.this, UserOnBoardingScreen.newInstance(null),
                                        "Anmelden"
                                );

                            }
                        });

                    }

                }


            } else if (fragmentIdentifier == FragmentHelper.mFragments.MEINE_BEITRAEGE) {


                // Loads the selected fragment the same way as the default branch below.
                FragmentHelper.getInstance().loadFragment(this, ((BaseMenuItem) mNavigationDrawerFragment
                        .getMenuItems().get(position)).getIdentifier());


            } else {

                FragmentHelper.getInstance().loadFragment(this, ((BaseMenuItem) mNavigationDrawerFragment
                        .getMenuItems().get(position)).getIdentifier());

            }

        } catch (Exception e) {
            // ignore
        }

    }

    /**
     * The home (up) button triggers back navigation only while backStacking is set; in every other
     * case the item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handeled = false;

        // up action is pressed
        if (item.getItemId() == android.R.id.home) {

            // Closing the keyboard after the pop keeps a keyboard from the popped fragment off the
            // revealed screen.
            if (backStacking) {

                onBackPressed();

                // hide keyboard if shown
                NavigationHelper.getInstance().closeKeyboard(this, null);

                handeled = true;

            }

        }

        if (!handeled) {

            handeled = super.onOptionsItemSelected(item);

        }

        return handeled;
    }

    /**
     * Get current version number.
     */
    public int getAppVersion() {
        // Reads versionCode for this app's own package; that lookup is not expected to fail, so a
        // failure is rethrown unchecked.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Checked in order: the blocker, then an open drawer, then whether the base fragment is
     * showing (in which case an exit confirmation appears); otherwise the fragment stack is popped
     * by one.
     */
    @Override
    public void onBackPressed() {

        if (!mBackPressBlocker) {

            if (mNavigationDrawerFragment.isDrawerOpen()) {
                mNavigationDrawerFragment.closeDrawer();
            } else {

                if (FragmentHelper.getInstance().isBaseFrgmentOnUi()) {

                    try {

                        // The dialog uses the static instance as its context. Failures to show it,
                        // such as a RuntimeException, are logged instead of crashing.
                        new AlertDialog.Builder(instance)
                                .setTitle("Beenden")
                                .setMessage("Möchtest du Lokin wirklich beenden?")
                                .setPositiveButton(
                                        "Ja",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.cancel();

                                                // Confirming closes the activity; the negative
                                                // button only dismisses the dialog.
                                                finish();
                                            }
                                        }
                                )
                                .setNegativeButton(
                                        "Nein",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.cancel();
                                            }
                                        }
                                )
                                .show();

                    } catch (RuntimeException e) {
                        LogHelper.e("MainActivity", "Show exit Dialog failed:", e);
                    }

                } else {

                    popFragment();

                }

            }

        }

    }

    /**
     * Pop Fragmentstack one
     */
    public void popFragment() {

        // First restores the menu toggle if the screen being returned to is the base fragment or a
        // drawer menu fragment. It then replaces the container with the stack top, passes the
        // outgoing fragment to it, cleans the outgoing fragment and finally records the new
        // current fragment.
        FragmentManager fm = getSupportFragmentManager();

        // change the activity icons back if necessary
        if (FragmentHelper.getInstance().getLastFragment() == FragmentHelper.getInstance()
                .getBaseFragment() && backStacking) {

            // Reached when returning to the base fragment while backStacking; the toggle is
            // released and backStacking is cleared.
            NavigationHelper.getInstance().toggleActionBarIcon(this,
                    NavigationHelper.ActionDrawableState.ARROW, true);

            backStacking = false;

            // release menu toggle
            mNavigationDrawerFragment.releaseMenu();

        } else {

            // Otherwise, returning to any fragment linked from a drawer menu item counts as
            // reaching top level. An exception from one item, for example a null linked fragment,
            // only skips that item.
            for (BaseMenuItem b : FragmentHelper.getInstance().getMenuItems()) {

                try {

                    if (b.getLinkedFragment().equals(FragmentHelper.getInstance()
                            .getLastFragment())) {

                        NavigationHelper.getInstance().toggleActionBarIcon(this,
                                NavigationHelper.ActionDrawableState.ARROW, true);

                        backStacking = false;

                        // release menu toggle
                        mNavigationDrawerFragment.releaseMenu();

                        break;

                    }

                } catch (Exception e) {

                    // ignore

                }

            }

        }

        // get the top last
        FragmentUI lastFragment = FragmentHelper.getInstance().getFragmentStackTop();

        // A null stack top leaves the UI unchanged, though the icon and backStacking may already
        // have been reset above.
        if (lastFragment != null) {

            // make the transition instance
            FragmentTransaction trans = fm.beginTransaction();

            // set the actionbar title
            NavigationHelper.getInstance().setTitle(this, lastFragment.getTitle());

            // set old fragment on fragment for heading retrieve
            if (lastFragment.getFragment() instanceof BaseFragment) {

                ((BaseFragment) lastFragment.getFragment()).setOldFragment(
                        FragmentHelper.getInstance().getCurrentFragment().getFragment());
            }

            // backStacking may have just been cleared above, so returning to a top-level fragment
            // uses the default close transition rather than the back animations.
            if (!backStacking) {

                // set the default transition
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);

            } else {

                // set back stacking animations
                trans
                        .setCustomAnimations(
                                R.anim.fragment_animation_enter_back,
                                R.anim.fragment_animation_exit_back);

            }

            // replace the container
            trans.replace(R.id.container, lastFragment.getFragment());

            // we can go with state loss
            trans.commitAllowingStateLoss();

            // The outgoing fragment is cleaned before setCurrentFragment replaces it;
            // setOldFragment above also reads it, so both steps must come before that call.
            if (FragmentHelper.getInstance().getCurrentFragment().getFragment() instanceof BaseFragment) {

                ((BaseFragment) FragmentHelper.getInstance()
                        .getCurrentFragment().getFragment()).cleanFragment();

            }


            // set the current fragment
            FragmentHelper.getInstance().setCurrentFragment(lastFragment);

        }

    }

    /**
     * Sets the instance and active flag, starts offline polling, attempts a chat reconnect,
     * registers crash reporting and registers the connectivity receiver.
     */
    @Override
    protected void onResume() {

        super.onResume();

        instance = this;
        mActivityIsActive = true;

        /**
         * Post first runnable
          */
        mUiThreadHandler.post(mOfflinePolling);

        // Attempts a chat reconnect each time the activity resumes.
        ReconnectHelper.tryToReconnect();

        // HockeySDK 5 accepts only an App ID of 32 hex digits: put the app's own ID here
        CrashManager.register(this, "00000000000000000000000000000000");

        // Registration errors are ignored, and the matching unregister in onPause ignores errors
        // too, so an unbalanced pair does not crash.
        try {
            registerReceiver(mConnectionDetector, mIntentFilter);
        } catch (Exception e) {
            // ignore
        }

    }

    /**
     * Clearing mActivityIsActive stops the polling runnable from rescheduling after its next run.
     */
    @Override
    protected void onPause() {

        super.onPause();

        mActivityIsActive = false;

        // stop activity recognition
        if (LocationHelper.getInstance().isLocationPermission()) {
            SmartLocation.with(this).activityRecognition().stop();
        }

        // The receiver only listens between onResume and onPause, so connectivity broadcasts sent
        // while paused are not handled.
        try {
            unregisterReceiver(mConnectionDetector);
        } catch (Exception e) {
            // ignore
        }


    }

    @Override
    protected void onStop() {

        // Persists user data before the activity stops.
        UserManager.getInstance().saveToSharedPrefs(this);

        super.onStop();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Shuts down the chat manager before the network callback is unregistered below.
        QuickbloxManager.getInstance().destroy();

        // The callback exists only on Lollipop and later; setting it to null afterwards keeps a
        // second unregister from happening.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mNetworkCallback != null) {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                    .unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }

        // stop activity recognition
        if (LocationHelper.getInstance().isLocationPermission()) {

            SmartLocation.with(this).activityRecognition().stop();

        }

    }

    /**
     * Toggle backpress - This is sometimes necessary when you don't want a fragment to be
     * resumed instantly
     *
     * @param state the new state to set
     */
    public void setBackPressBlocking(boolean state) {

        // Setting this to true makes onBackPressed ignore every back press until it is set back to
        // false.
        mBackPressBlocker = state;

    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Lets a notification tapped while the activity is already running apply its deep link as
        // well.
        processIntent(intent);

    }

    /**
     * Opens the fragment the user wants to see when clicking the Notification-derived intent in
     * the NotificationCenter
     */
    private void processIntent(Intent intent) {

        // Only intents carrying a DEEP_LINK extra are handled; any other intent, or a null one, is
        // ignored.
        if (intent == null || !intent.hasExtra("DEEP_LINK")) {
            return;
        }

        // The value is compared against PRIVATE_MSG, NEWS, COMMENT, LIKE and POSTING; any other
        // value does nothing.
        if (intent.getStringExtra("DEEP_LINK").equals("PRIVATE_MSG")) {

            Fragment current = FragmentHelper
                    .getInstance().getCurrentFragment().getFragment();

            // A missing LINKED_USER extra falls back to 0.
            int userId = intent.getIntExtra("LINKED_USER", 0);

            // If the screen already shows this user's profile, nothing happens, so repeated taps
            // do not stack duplicate screens.
            if (!(current instanceof ProfilePagerFragment
                    && ((ProfilePagerFragment) current).getUserId() == userId)) {

                // The profile opens on its chat and is wrapped in a ConnectFragment, which is
                // added with the title "Verbinde...".
                FragmentUI f = new FragmentUI(ProfilePagerFragment.newInstance(intent
                        .getIntExtra("LINKED_USER", 0)), "");

                ((ProfilePagerFragment) f.getFragment()).setToChat(true);

                FragmentHelper.getInstance().addFragment(
                        this, ConnectFragment.newInstance(f), "Verbinde...");

            }

        } else if (intent.getStringExtra("DEEP_LINK").equals("NEWS")) {

            // News notifications load the NEWS menu fragment directly.
            FragmentHelper.getInstance().loadFragment(
                    this, FragmentHelper.mFragments.NEWS);

        } else if (intent.getStringExtra("DEEP_LINK").equals("COMMENT")) {

            Fragment current = FragmentHelper
                    .getInstance().getCurrentFragment().getFragment();

            // LINKED_POST identifies the post; if the current detail screen already shows it,
            // nothing is added.
            String parentId = intent.getStringExtra("LINKED_POST");

            if (!(current instanceof PostingDetailFragment
                    && ((PostingDetailFragment) current).getParentId().equals(parentId))) {

                // The posting detail also receives the LINKED_DIALOG id and is wrapped in a
                // ConnectFragment, like the chat case.
                FragmentUI f = new FragmentUI(PostingDetailFragment.newInstance(
                        parentId, intent.getStringExtra("LINKED_DIALOG") /** Dialog id */
                ), getResources().getString(R.string.headline_fragment_posting));

                FragmentHelper.getInstance().addFragment(
                        this, ConnectFragment.newInstance(f), "Verbinde...");

            }

        } else if (intent.getStringExtra("DEEP_LINK").equals("LIKE")) {

            Fragment current = FragmentHelper
                    .getInstance().getCurrentFragment().getFragment();

            // Same duplicate check as PRIVATE_MSG, but the profile opens on the profile page
            // instead of the chat.
            int userId = intent.getIntExtra("LINKED_USER", 0);

            if (!(current instanceof ProfilePagerFragment
                    && ((ProfilePagerFragment) current).getUserId() == userId)) {

                FragmentUI f = new FragmentUI(ProfilePagerFragment.newInstance(intent
                        .getIntExtra("LINKED_USER", 0)), "");

                ((ProfilePagerFragment) f.getFragment()).setToProfile(true);

                FragmentHelper.getInstance().addFragment(
                        this, ConnectFragment.newInstance(f), "Verbinde...");

            }

        } else if (intent.getStringExtra("DEEP_LINK").equals("POSTING")) {

            // A posting deep link is honoured only when TimelineManager already holds a message
            // with that id; otherwise it is dropped.
            if (TimelineManager.getInstance().getMessageWithId(intent
                    .getStringExtra("LINKED_POST")) != null) {

                Fragment current = FragmentHelper
                        .getInstance().getCurrentFragment().getFragment();

                String parentId = intent.getStringExtra("LINKED_POST");

                if (!(current instanceof PostingDetailFragment
                        && ((PostingDetailFragment) current).getParentId().equals(parentId))) {

                    // Unlike the COMMENT case, this adds the detail fragment directly, without a
                    // ConnectFragment.
                    FragmentHelper.getInstance().addFragment(
                            this, PostingDetailFragment.newInstance(parentId), getResources().getString(R.string.headline_fragment_posting));

                }

            }

        }

    }

    /**
     * Receives both the system connectivity action and CONNECTIVITY_ACTION_LOLLIPOP; the actions
     * are added in onCreate.
     */
    protected final IntentFilter mIntentFilter = new IntentFilter();
    /**
     * Single receiver instance, so the same object is registered in onResume and unregistered in
     * onPause.
     */
    protected final ConnectionDetector mConnectionDetector = new ConnectionDetector();

    /**
     * Set when the callback is registered on Lollipop and later; stays null on older versions.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    /**
     * Switches QuickbloxManager between offline and online based on EXTRA_NO_CONNECTIVITY.
     */
    protected class ConnectionDetector extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each platform version reacts to only one action: the system broadcast below
            // Lollipop, the custom broadcast from Lollipop on. This prevents a single change from
            // being handled twice.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    && TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION))
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && TextUtils.equals(intent.getAction(), CONNECTIVITY_ACTION_LOLLIPOP))) {
                // A missing extra counts as connected.
                boolean noConnectivity = intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                // On going offline only the offline flag is set; on coming online, favorites are
                // resynced and a chat reconnect is attempted.
                if (noConnectivity) {

                    // set quickblox manager to offline
                    QuickbloxManager.getInstance().setOffline(true, false);

                } else {
                    // set quickblox manager to online
                    QuickbloxManager.getInstance().setOffline(false, true);

                    //resync all favorites
                    QuickbloxManager.getInstance().syncFavorites();

                    ReconnectHelper.tryToReconnect();
                }
            }

        }
    }

    /**
     * Converts network callback events into CONNECTIVITY_ACTION_LOLLIPOP broadcasts that carry the
     * same extra as the system action, so ConnectionDetector handles both paths alike.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerConnectivityActionLollipop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            final NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // The request is built with default settings. The callback is stored at registration
            // time so onDestroy can unregister it.
            connectivityManager.registerNetworkCallback(builder.build(),
                    mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            Intent intent = new Intent(CONNECTIVITY_ACTION_LOLLIPOP);
                            intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                            sendBroadcast(intent);
                        }

                        @Override
                        public void onLost(Network network) {
                            // Losing one network does not mean being offline: if another active
                            // network is still connected, no offline broadcast is sent.
                            NetworkInfo active = connectivityManager.getActiveNetworkInfo();
                            if (active != null && active.isConnected()) {
                                return;
                            }
                            Intent intent = new Intent(CONNECTIVITY_ACTION_LOLLIPOP);
                            intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
                            sendBroadcast(intent);
                        }

                    }
            );
        }
    }

    /**
     * Runs on mUiThreadHandler: posted once in onResume, then reposted every 2000 ms while the
     * activity is active. Each run syncs the banner with QuickbloxManager.isOffline().
     */
    Runnable mOfflinePolling = new Runnable() {

        // Set while the hide animation runs, so later polls do not start a second hide before the
        // banner is GONE.
        public boolean offlineInAnim;

        @Override
        public void run() {

            // While offline: show the banner if it is hidden, and show the one-time offline hint.
            if (QuickbloxManager.getInstance().isOffline()) {

                // The slide-in starts only when the banner was not visible, so repeated polls
                // while offline do not restart it.
                if (mOfflineIndicator.getVisibility() != View.VISIBLE) {
                    mOfflineIndicator.setVisibility(View.VISIBLE);

                    TranslateAnimation animation = new TranslateAnimation(
                            0, 0, -mOfflineIndicatorDelta, 0);
                    animation.setDuration(300);
                    animation.setInterpolator(new DecelerateInterpolator());
                    mOfflineIndicator.startAnimation(animation);
                }


                // FIRST_OFFLINE defaults to true, so the hint appears on the first poll that finds
                // the app offline.
                if (mPrefs.getBoolean("FIRST_OFFLINE", true)) {
                    try {

                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage(getString(R.string.ofline_hint))
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                }).show();


                        // The flag is written only after show() succeeds. If the window is
                        // invalid, BadTokenException skips this line, and the hint is tried again
                        // on a later offline poll.
                        mPrefs.edit().putBoolean("FIRST_OFFLINE", false).apply();

                    } catch (WindowManager.BadTokenException ignore) {

                    }


                }

            } else {

                // While online: slide the banner out, unless it is already GONE or a hide
                // animation is running. The view is set to GONE only when the animation ends.
                if (mOfflineIndicator.getVisibility() != View.GONE && !offlineInAnim) {

                    TranslateAnimation animation = new TranslateAnimation(
                            0, 0, 0, -mOfflineIndicatorDelta);
                    animation.setDuration(300);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            offlineInAnim = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mOfflineIndicator.setVisibility(View.GONE);
                            offlineInAnim = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    mOfflineIndicator.startAnimation(animation);

                }
            }
            // schedule the next run
            if (mActivityIsActive) {

                // Once mActivityIsActive is false, the chain stops after this run, and onResume
                // starts it again.
                mUiThreadHandler.postDelayed(this, 2000);

            }

        }

    };

    /**
     * Only request code 500 is handled here, and only the result codes 501, 601 and 701; any other
     * result leaves the activity open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 500) {

            switch (resultCode) {

                // Result 501 finishes the activity immediately.
                case 501:
                    finish();
                    break;

                // Result 601 logs out of both login managers and clears private chats before
                // finishing.
                case 601:

                    DbSsoManager.getInstance().logout();
                    MyPassManager.getInstance().logout();
                    PrivateChatManager.getInstance().clear();

                    // finish() is posted to the UI thread, so it runs after the logout calls
                    // above.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            finish();

                        }
                    });

                    break;

                // Result 701 finishes through the UI thread as well, without logging out.
                case 701:

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            finish();

                        }
                    });

                    break;

            }

        }

    }

}
