package de.caldetix.lokin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.activities.SplashActivity;
import de.caldetix.lokin.adapters.TimelineBaseAdapter;
import de.caldetix.lokin.fragments.BoardingFragment;
import de.caldetix.lokin.fragments.LoginFragment;
import de.caldetix.lokin.fragments.PagerTrainSelectFragment;
import de.caldetix.lokin.fragments.SelectDestinationFragment;
import de.caldetix.lokin.fragments.TimelineFragment;
import de.caldetix.lokin.helpers.DbSsoHelper;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.managers.PrivateChatManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TimelineBaseManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.model.json.hacon.StopLocation;
import de.caldetix.lokin.models.menu.BaseMenuItem;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;
import de.caldetix.lokin.stubs.StubServer;
import de.caldetix.lokin.views.NoInterceptScrollView;
import de.caldetix.lokin.webservices.WebserviceFactory;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helper: the replacement server, a clean app, the app's start as a user makes it,
 * waiting, clicking, the drawer, back, dialogs and the sign-in.
 * <p>
 * Typical use:
 * <pre>
 * &#64;Before public void setUp() { AppFixture.reset(); }
 * ...
 * MainActivity main = AppFixture.launch();
 * AppFixture.openMenuItem(main, FragmentHelper.mFragments.NEWS);
 * </pre>
 * Static state: Robolectric gives each test new preferences and files, but the app's singletons
 * live on in the test JVM. {@link #reset()} clears the ones that carry a user, a room or a train
 * through their own methods (UserManager, QuickbloxManager's sign-in and offline state,
 * PrivateChatManager) and QuickbloxManager's lounge (by reflection: it has no method to leave
 * one). Refilled at every start, so kept: ConfigManager (SplashActivity sets it from
 * each downloaded config), FragmentHelper, TimelineManager, LoungeManager, UserActivityManager,
 * SettingsManager, DbSsoManager, MyPassManager (MainActivity initialises them), HaconManager's
 * stations (loaded before MainActivity starts). Kept and not resettable: HaconManager's departure
 * cache per station and hour, LocationHelper's last location, the replacement server's chat
 * backend data (one server per JVM: use new user tokens per test).
 */
public final class AppFixture {

    /** How long a wait may take in real time before the test fails. */
    public static final long TIMEOUT_MS = 20000;

    private static final String SERVER_PROPERTY = "lokin.fixture.server";

    private AppFixture() {
    }

    /*
     * Server and clean state
     */

    /**
     * Starts the replacement server once per JVM (port 0, 127.0.0.1) and points the app at it
     * through the backend setting.
     *
     * @return the server's base URL
     */
    public static String server() {
        String url = System.getProperty(SERVER_PROPERTY);
        if (url == null) {
            try {
                url = StubServer.start(0).url();
            } catch (IOException e) {
                throw new IllegalStateException("stub server did not start", e);
            }
            System.setProperty(SERVER_PROPERTY, url);
        }
        System.setProperty(WebserviceFactory.BACKEND_PROPERTY, url);
        return url;
    }

    /**
     * For {@code @Before}: the server, a connection, and the app's static state of a new process
     * as far as it matters (see the class comment).
     */
    public static void reset() {
        server();
        // what an earlier test still awaits is answered before this one's app starts
        waitForRequests();
        setConnected(true);
        QuickbloxManager.getInstance().destroy();
        QuickbloxManager.getInstance().setOffline(false, false);
        QuickbloxManager.getInstance().removeConnectionListener();
        // nor has a new process entered a lounge or a train room, whose polls would go on
        ReflectionHelpers.setField(QuickbloxManager.getInstance(), "mCurrentLoungeId", null);
        ReflectionHelpers.setField(QuickbloxManager.getInstance(), "mCurrentLoungeDialogId", null);
        ReflectionHelpers.setField(QuickbloxManager.getInstance(), "mCurrentDialogId", null);
        ReflectionHelpers.setField(QuickbloxManager.getInstance(), "mCurrentRoomName", null);
        UserManager.getInstance().reset();
        PrivateChatManager.getInstance().clear();
        MainActivity.backStacking = false;
    }

    /*
     * Starting the app
     */

    /**
     * Starts the app from its launcher activity, as a tap on the icon does.
     */
    public static ActivityController<SplashActivity> startSplash() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
    }

    /**
     * A later start: the tutorial was shown and the location question answered with no on an
     * earlier start, so the splash goes on to MainActivity at once.
     */
    public static MainActivity launch() {
        return followToMain(laterStart().get());
    }

    /**
     * Starts the splash as on a later start (see {@link #launch()}), without waiting.
     */
    public static ActivityController<SplashActivity> laterStart() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(SplashActivity.TUT_SHOWN, true).commit();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        return startSplash();
    }

    /**
     * A first start: through the four tutorial pages to "Los geht's", then the location question answered
     * with {@code grantLocation}.
     */
    public static MainActivity launchFirstStart(boolean grantLocation) {
        SplashActivity splash = startSplash().get();
        ViewPager pager = (ViewPager) splash.findViewById(R.id.activity_tutorial_pager);
        waitFor("the tutorial", () -> pager.getVisibility() == View.VISIBLE);
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            idle();
        }
        click(findText(splash, "Los geht's"));
        answerLocationQuestion(splash, grantLocation);
        return followToMain(splash);
    }

    /**
     * Answers the system's location permission question that the splash asked.
     */
    public static void answerLocationQuestion(SplashActivity splash, boolean grant) {
        ShadowActivity.PermissionsRequest request =
                shadowOf(splash).getLastRequestedPermission();
        assertNotNull("the location question", request);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /**
     * Waits until the splash starts MainActivity and brings that up as the system would.
     */
    public static MainActivity followToMain(SplashActivity splash) {
        waitFor("MainActivity started", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /*
     * Waiting
     */

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the clock, running the timers that come due on the way. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits for background threads (requests, AsyncTasks, the chat manager) until the condition
     * holds, running the main thread and moving the clock on by 50 ms per round.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + TIMEOUT_MS * 1000000L;
        while (true) {
            advance(50);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Waits until the requests the app sent through its Retrofit services have answered and the
     * main thread has run what they handed it, as a user waits for a screen to finish loading.
     * The clock stands meanwhile, so no timer (a poll) starts new ones.
     */
    public static void waitForRequests() {
        Dispatcher requests = ReflectionHelpers.<OkHttpClient>getStaticField(WebserviceFactory.class, "CLIENT").dispatcher();
        long end = System.nanoTime() + TIMEOUT_MS * 1000000L;
        while (true) {
            idle();
            // the answers reach the main thread before their requests count as done
            if (requests.runningCallsCount() + requests.queuedCallsCount() == 0) {
                idle();
                if (requests.runningCallsCount() + requests.queuedCallsCount() == 0) {
                    return;
                }
            }
            if (System.nanoTime() > end) {
                fail("timed out waiting for the requests");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Asks for the posting's like count as the timeline does until it is "count/liked". */
    public static void waitForLikes(String messageId, String expected) {
        waitFor("likes " + expected, () -> {
            String[] answer = new String[1];
            QuickbloxManager.getInstance().getLikeCount(messageId, (count, liked) -> answer[0] = count + "/" + liked);
            for (int i = 0; i < 50 && answer[0] == null; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                idle();
            }
            return expected.equals(answer[0]);
        });
    }

    /**
     * Lets running animations and fragment transitions end (they block back presses meanwhile).
     */
    public static void settle() {
        advance(1000);
    }

    /*
     * Views
     */

    /** The view with that text (or content description) in the activity's window; fails if none. */
    public static View findText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows \"" + text + "\"", view);
        return view;
    }

    /** The first shown view under root whose text or content description is the text, or null. */
    public static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                || root.getContentDescription() != null && text.contentEquals(root.getContentDescription())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The user posting with that text in the list of the train chat's or the lounge's manager, or null. */
    public static TimelinePostingUser posting(TimelineBaseManager manager, String text) {
        TimelineBaseAdapter adapter = manager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof TimelinePostingUser
                    && text.equals(((TimelinePostingUser) adapter.getItem(i)).getText())) {
                return (TimelinePostingUser) adapter.getItem(i);
            }
        }
        return null;
    }

    /** Clicks the view as a tap does and runs what the click posted. */
    public static void click(View view) {
        assertNotNull("nothing to click", view);
        view.performClick();
        idle();
    }

    /** Clicks the view with that id in the activity. */
    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /**
     * Taps the view as a finger does: the click goes to the view or, when it takes none, to the
     * nearest ancestor that does (e.g. a row's text whose row has the listener).
     */
    public static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /*
     * The shell: drawer, current screen, back, dialogs
     */

    /**
     * Opens the drawer and taps the menu item with that identifier, as a user does; then lets the
     * screen's transition end.
     */
    public static void openMenuItem(MainActivity main, FragmentHelper.mFragments item) {
        List<BaseMenuItem> items = FragmentHelper.getInstance().getMenuItems();
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getIdentifier() == item) {
                position = i;
            }
        }
        if (position < 0) {
            fail("no menu item " + item);
        }
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        idle();
        ListView list = (ListView) main.mNavigationDrawerFragment.getView();
        shadowOf(list).performItemClick(position);
        idle();
        settle();
    }

    /** The screen the app shows now (FragmentHelper's current one). */
    public static Fragment currentFragment() {
        return FragmentHelper.getInstance().getCurrentFragment().getFragment();
    }

    /** The action bar title. */
    public static String title(MainActivity main) {
        return ((TextView) main.getSupportActionBar().getCustomView()
                .findViewById(R.id.custom_action_bar_title)).getText().toString();
    }

    /** Presses back once animations have ended, and lets the transition end. */
    public static void back(Activity activity) {
        settle();
        activity.onBackPressed();
        idle();
        settle();
    }

    /** The dialog shown last, or null. */
    public static AlertDialog latestAlertDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog shown last if it is still showing, or null. */
    public static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The message of the last alert dialog if it is still showing, or null. */
    public static String dialogMessage() {
        AlertDialog dialog = latestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps a button of the last alert dialog (e.g. {@code AlertDialog.BUTTON_POSITIVE}). */
    public static void clickDialogButton(int which) {
        AlertDialog dialog = latestAlertDialog();
        assertNotNull("no dialog", dialog);
        click(dialog.getButton(which));
    }

    /*
     * Boarding
     */

    /** The train {@link #board(MainActivity)} takes: it leaves Köln Hbf every hour on the hour. */
    public static final String BOARD_TRAIN = "RE 1";

    /** The chat of {@link #board(MainActivity)}: its destination, Düsseldorf Hbf, lies in this region. */
    public static final String BOARD_REGION = "Rhein-Ruhr";

    /**
     * Boards the train that runs at any hour: at Köln Hbf the {@value #BOARD_TRAIN} of this hour
     * to Düsseldorf Hbf, chat {@value #BOARD_REGION}. The chat backend lives as long as the JVM,
     * so the room may hold other tests' postings: look for texts of your own.
     */
    public static void board(MainActivity main) {
        board(main, "Köln Hbf", 0, BOARD_TRAIN, "Düsseldorf Hbf");
    }

    /**
     * Boards a train as a user does: picks the station ({@link #openStation}), goes to the hour
     * page, taps the train ("Überprüfe Zug-Chat..."), taps the destination and waits for the
     * train chat (TimelineFragment). For an app not boarded yet.
     *
     * @param hours the hour page: hours after the current hour (negative: before)
     * @param train the train's name, e.g. "ICE 571"
     */
    public static void board(MainActivity main, String station, int hours, String train, String destination) {
        openStation(main, station);
        View row = trainRow(hourPage(main, hours), train);
        assertNotNull("no " + train + " in the hour page", row);
        // the touch-down of a tap sets it (NoInterceptScrollView)
        NoInterceptScrollView.mClick = true;
        click(row);
        waitFor("the destinations", () -> currentFragment() instanceof SelectDestinationFragment
                && currentFragment().isResumed());
        settle();
        click(findText(currentFragment().getView(), destination));
        waitFor("the train chat", () -> currentFragment() instanceof TimelineFragment
                && currentFragment().isResumed());
        settle();
    }

    /**
     * On the station choice ("Bahnhof suchen", opened from the drawer when another screen shows)
     * types the station's name and picks it from the results; the hour pages show then. Waits
     * for the first chat sign-in first (boarding needs the chat user).
     */
    public static void openStation(MainActivity main, String station) {
        waitFor("the first chat sign-in", () -> QuickbloxManager.getInstance().isChatLoggedIn());
        if (!(currentFragment() instanceof BoardingFragment)) {
            openMenuItem(main, FragmentHelper.mFragments.MEIN_ZUGCHAT);
        }
        View boarding = currentFragment().getView();
        ((EditText) boarding.findViewById(R.id.boarding_input)).setText(station);
        idle();
        ListView results = (ListView) boarding.findViewById(R.id.boarding_result_list_view);
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            if (station.equals(((StopLocation) results.getAdapter().getItem(i)).getStationName())) {
                shadowOf(results).performItemClick(i);
                settle();
                if (!(currentFragment() instanceof PagerTrainSelectFragment)) {
                    fail("the hour pages are not shown but " + currentFragment());
                }
                return;
            }
        }
        fail("no station " + station);
    }

    /**
     * Swipes the hour pages to the page hours after the current hour (negative: before) and
     * waits until it has loaded.
     *
     * @return the page's view
     */
    public static View hourPage(MainActivity main, int hours) {
        ViewPager pager = (ViewPager) currentFragment().getView().findViewById(R.id.boarding_viewPager);
        pager.setCurrentItem(10 + hours);
        idle();
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(10 + hours);
        waitFor("the trains of the hour", () -> page.getView() != null
                && page.getView().findViewById(R.id.trainfinder_loading).getVisibility() != View.VISIBLE);
        return page.getView();
    }

    /** The row of the train ("Zug-Chat <train>") on the hour page, or null. */
    public static View trainRow(View hourPage, String train) {
        ViewGroup rows = (ViewGroup) hourPage.findViewById(R.id.boarding_train_selector_container);
        String chat = hourPage.getResources().getString(R.string.chat_name, train);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.item_trainfinder_chatname);
            if (name != null && chat.contentEquals(name.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /*
     * Connection
     */

    /**
     * Connects or disconnects the device. For a running MainActivity use
     * {@link #dropConnection(MainActivity)} / {@link #restoreConnection(MainActivity)}, which also
     * tell the app.
     */
    public static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** The network goes away: the system tells the app's network callback. */
    public static void dropConnection(MainActivity main) {
        setConnected(false);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(network());
        }
        idle();
    }

    /** The network is back: the system tells the app's network callback. */
    public static void restoreConnection(MainActivity main) {
        setConnected(true);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network());
        }
        idle();
    }

    private static Network network() {
        return ShadowNetwork.newInstance(1);
    }

    /*
     * Sign-in
     */

    /**
     * Signs a chat user in the way a user does: drawer item "Mein Profil" → "Jetzt anmelden" →
     * DB sign-in page, which sends the browser to the app's callback URL with a token; the app
     * then fetches the customer number (DbSsoManager) and signs in to the chat with it. Waits
     * until the user is registered and the chat is signed in. For an app not signed in yet (only
     * then does the drawer's user item lead to the sign-in).
     *
     * @param token the token the sign-in page hands over; the same token is the same user
     */
    public static void signIn(MainActivity main, String token) {
        waitFor("the first chat sign-in", () -> QuickbloxManager.getInstance().isChatLoggedIn());
        openMenuItem(main, FragmentHelper.mFragments.USER_STATE);
        click(findText(main, "Jetzt anmelden"));
        settle();
        Fragment login = currentFragment();
        if (!(login instanceof LoginFragment)) {
            fail("the sign-in page is not shown but " + login);
        }
        openInLoginPage(login, ssoCallback(token, true));
        waitFor("the chat sign-in of " + token, () -> QuickbloxManager.getInstance().isChatLoggedIn()
                && UserManager.getInstance().getUserState() == UserManager.UserState.REGISTERED);
        settle();
    }

    /**
     * The URL the DB sign-in page sends the browser to after a sign-in with that token.
     *
     * @param validHsso false: a callback whose hsso does not fit its time stamp
     */
    public static Uri ssoCallback(String token, boolean validHsso) {
        String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY).format(new Date());
        return Uri.parse(LoginFragment.PARAM_URL).buildUpon()
                .appendQueryParameter(LoginFragment.QUERY_PARAM_TOKEN, token)
                .appendQueryParameter(LoginFragment.QUERY_PARAM_TIME_STAMP, ts)
                .appendQueryParameter(LoginFragment.QUERY_PARAM_HSSO,
                        DbSsoHelper.md5(ts + (validHsso ? "YOUR_SSO_SECRET" : "another secret")))
                .build();
    }

    /**
     * Hands the URL to the web view client of the sign-in page (a LoginFragment), as the page's
     * redirect does (a web view loads nothing under Robolectric).
     *
     * @return whether the app took the URL over
     */
    public static boolean openInLoginPage(Fragment login, final Uri url) {
        WebView webView = (WebView) login.getView().findViewById(R.id.login_webview);
        boolean taken = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return url;
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return true;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
        idle();
        return taken;
    }
}
