/*
 * Runs the boarding flow end to end through MainActivity: station search, the hour pager of
 * departures, a train row, the destination list and the train's timeline chat. It also covers the
 * last-stations list, finding stations by location, and a failing timetable request. Each test
 * launches its own activity, some only after granting location, and tearDown clears
 * LocationHelper's singleton so that a simulated location does not carry over. The helpers flatten
 * view trees into lists of visible texts, so most assertions compare lists of strings. Several
 * checks are computed from the wall clock, because the timetable repeats every hour.
 */
package de.caldetix.lokin.boarding;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.adapters.TimelineBaseAdapter;
import de.caldetix.lokin.fragments.BoardingFragment;
import de.caldetix.lokin.fragments.PagerTrainSelectFragment;
import de.caldetix.lokin.fragments.SelectDestinationFragment;
import de.caldetix.lokin.fragments.TimelineFragment;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.LocationHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.User;
import de.caldetix.lokin.models.timeline.TimelineItem;
import de.caldetix.lokin.views.NoInterceptScrollView;
import de.caldetix.lokin.webservices.WebserviceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Boarding a train (station, hour pages, train, destination, train chat), through the
 * app as a user drives it, against the replacement timetable, realtime and chat servers. The
 * timetable's trains RE 1 (5 minutes late), RE 6 (cancelled), Bus 260 and FLX 10 leave Köln Hbf
 * every hour, so these tests find them whenever they run.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardingTest {

    /**
     * Assigned by each test's own launch.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        // There is no launch here, because the location tests must call allowLocation before the
        // activity exists.
        AppFixture.reset();
    }

    @After
    public void tearDown() {
        // Runs after every test, so the next one starts without a location the app already knows.
        forgetLocation();
    }

    @Test
    public void aUserBoardsATrainAndLandsInItsChat() {
        mMain = AppFixture.launch();
        AppFixture.waitFor("the first chat sign-in", () -> QuickbloxManager.getInstance().isChatLoggedIn());
        ((EditText) mMain.findViewById(R.id.boarding_input)).setText("Kö");
        AppFixture.idle();
        ListView results = (ListView) mMain.findViewById(R.id.boarding_result_list_view);
        assertEquals(Arrays.asList("Köln Hbf"), texts(results));
        // Clicking the single result opens that station's hour pages.
        shadowOf(results).performItemClick(0);
        AppFixture.settle();

        // the hour pages, the current hour selected, with this hour's trains of the kinds shown
        assertEquals("Zugchat wählen", AppFixture.title(mMain));
        ViewPager pager = (ViewPager) mMain.findViewById(R.id.boarding_viewPager);
        // The current hour as two digits. For example, at 9 o'clock this gives "09", which matches
        // the page title "09:00" and row times such as "09:25".
        String hour = String.format(Locale.getDefault(), "%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        assertEquals(hour + ":00", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        // Offset 0 is the current hour's page. Negative offsets are earlier hours, as -2 in the
        // FLX test.
        View page = AppFixture.hourPage(mMain, 0);
        View re1 = AppFixture.trainRow(page, "RE 1");
        // The RE 1 row's texts in order: departure time, delay, chat name and terminus.
        assertEquals(Arrays.asList(hour + ":00", "+5 Min", "Zug-Chat RE 1", "Düsseldorf Hbf"), texts(re1));
        assertTrue(texts(AppFixture.trainRow(page, "RE 6")).contains("Fällt aus"));
        assertNull("not a train kind the app shows", AppFixture.trainRow(page, "Bus 260"));
        ViewGroup rows = (ViewGroup) page.findViewById(R.id.boarding_train_selector_container);
        // Every row that has a time view must show a time in this hour. Rows without one (null)
        // are skipped.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView time = (TextView) rows.getChildAt(i).findViewById(R.id.item_trianfinder_time);
            assertTrue(time == null || time.getText().toString().startsWith(hour + ":"));
        }

        // A static flag, set before each click on a train row, both here and in the FLX test.
        NoInterceptScrollView.mClick = true;
        AppFixture.click(re1);
        // The chat check dialog shows right after the click, before the destinations have loaded.
        assertEquals("Überprüfe Zug-Chat...",
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        AppFixture.waitFor("the destinations", () -> AppFixture.currentFragment() instanceof SelectDestinationFragment);
        AppFixture.settle();
        assertEquals("Zielbahnhof", AppFixture.title(mMain));
        View destinations = AppFixture.currentFragment().getView().findViewById(R.id.select_destination_container);
        assertEquals(Arrays.asList("Düsseldorf Hbf"), texts(destinations));

        // The time of boarding, compared below with the train's delayed departure.
        long boarded = System.currentTimeMillis();
        AppFixture.click(AppFixture.findText(destinations, "Düsseldorf Hbf"));
        AppFixture.waitFor("the train chat", () -> AppFixture.currentFragment() instanceof TimelineFragment
                && AppFixture.currentFragment().isResumed());
        AppFixture.settle();
        assertEquals("RE 1", AppFixture.title(mMain));
        assertEquals("Chat Rhein-Ruhr", ((TextView) mMain.getSupportActionBar().getCustomView()
                .findViewById(R.id.custom_action_bar_chat_name)).getText().toString());
        // the delays come with the realtime data
        AppFixture.waitFor("the delays", () -> findRow(timelineTexts(), "Startbahnhof").contains("+5m"));
        List<String> timeline = timelineTexts();
        String departure = findRow(timeline, "Köln Hbf");
        // A regex for the start station row, which holds the label, the station, this hour's
        // ":00", "+5m" and "- Gleis 2". Each ", +" part allows one or more spaces after the comma.
        String station = "\\[Startbahnhof, Köln Hbf, " + hour + ":00, +\\+5m, +- Gleis 2";
        // The row either ends with the countdown text or ends right after the platform, and
        // countingDown records which.
        boolean countingDown = departure.matches(station + ", Dein Zug fährt in \\d+ Min\\. ab]");
        assertTrue(departure, countingDown || departure.matches(station + "]"));
        // until the train leaves, five minutes late, its station counts down (boarded just as it
        // leaves, either may show); then the position bar shows where it is
        Calendar leaves = Calendar.getInstance();
        // The departure plus its 5-minute delay falls on minute 5 of the current hour.
        leaves.set(Calendar.MINUTE, 5);
        leaves.set(Calendar.SECOND, 0);
        leaves.set(Calendar.MILLISECOND, 0);
        boolean waiting = System.currentTimeMillis() < leaves.getTimeInMillis();
        // The expected display is certain only when boarding and this check fell on the same side
        // of the departure. For example, boarded at :04:59 and checked at :05:01 gives waiting
        // false but boarded before, so the assertion is skipped and either display passes.
        if (waiting == (boarded < leaves.getTimeInMillis())) {
            assertEquals(departure, waiting, countingDown);
        }
        // The position bar shows exactly when the station is not counting down. findRow's fallback
        // "no row with POSITION" does not start with POSITION, so a missing bar reads as false.
        assertEquals(timeline.toString(), !countingDown, findRow(timeline, "POSITION").startsWith("POSITION"));
        // the welcome teaser of the region
        assertTrue(findRow(timeline, "Willkommen an Bord!").contains(
                "Willkommen an Rhein und Ruhr! Von Köln bis Düsseldorf seid Ihr hier unter Euch."));
        String arrival = findRow(timeline, "Endstation");
        // Arrival in Düsseldorf Hbf at :25 of the same hour, on platform 11.
        assertTrue(arrival, arrival.startsWith("[Endstation, Düsseldorf Hbf, " + hour + ":25,") && arrival.contains("Gleis 11"));

        // the user's chat fields name the train
        User[] fresh = new User[1];
        // Each poll asks the server for the user again and advances 300 ms so the callback can
        // run. The wait ends once the fetched user's last boarded train is RE 1.
        AppFixture.waitFor("the user's train on the server", () -> {
            UserManager.getInstance().getUserFresh(UserManager.getInstance().getCurrentUserId(),
                    new QuickbloxManager.IUserReady() {
                        @Override
                        public void onUserReady(User user) {
                            fresh[0] = user;
                        }

                        @Override
                        public void onNoUserFound() {
                        }
                    });
            AppFixture.advance(300);
            return fresh[0] != null && "RE 1".equals(fresh[0].getLastBoardedTrain());
        });
        // getTimeInTrain is compared with the current time in seconds, so it must lie in the
        // future.
        assertTrue(fresh[0].getTimeInTrain() > System.currentTimeMillis() / 1000);

        // the drawer leads back to this chat and offers to change it
        assertEquals(Arrays.asList("Mein Zug-Chat", "Zug-Chat wechseln"), menuTexts().subList(1, 3));
        TimelineFragment chat = (TimelineFragment) AppFixture.currentFragment();
        // Leaving for the settings and coming back through the drawer must show the same fragment
        // instance, not a newly built chat.
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.EINSTELLUNGEN);
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.MEIN_ZUGCHAT);
        assertSame(chat, AppFixture.currentFragment());
        assertEquals("RE 1", AppFixture.title(mMain));
    }

    @Test
    public void onlyTheStopsStillAheadAreOfferedAndOutsideARegionTheFederalStateNamesTheChat() {
        mMain = AppFixture.launch();
        AppFixture.openStation(mMain, "Köln Hbf");
        // the FLX 10 that left two hours ago: Düsseldorf lies behind, Hannover and Berlin ahead
        NoInterceptScrollView.mClick = true;
        AppFixture.click(AppFixture.trainRow(AppFixture.hourPage(mMain, -2), "FLX 10"));
        AppFixture.waitFor("the destinations", () -> AppFixture.currentFragment() instanceof SelectDestinationFragment);
        AppFixture.settle();
        View destinations = AppFixture.currentFragment().getView().findViewById(R.id.select_destination_container);
        assertEquals(Arrays.asList("Hannover Hbf", "Berlin Hbf"), texts(destinations));

        AppFixture.click(AppFixture.findText(destinations, "Hannover Hbf"));
        AppFixture.waitFor("the train chat", () -> AppFixture.currentFragment() instanceof TimelineFragment);
        AppFixture.settle();
        // Hannover Hbf is not in a region, so the chat is named after the federal state.
        assertEquals("Niedersachsen", TimelineManager.getInstance().getRegionName());
        assertEquals("FLX 10", AppFixture.title(mMain));
    }

    @Test
    public void theLastThreeStationsShowOnTheBoardingScreen() {
        mMain = AppFixture.launch();
        // Visits in order K, F, G, F, E. Counting the latest visit of each station, newest first,
        // gives Erfurt, Fulda, Göttingen, Köln, so only the top three show and Fulda appears once.
        for (String station : new String[]{"Köln Hbf", "Fulda", "Göttingen", "Fulda", "Erfurt Hbf"}) {
            AppFixture.openStation(mMain, station);
            // Goes back to the boarding screen before the next search.
            AppFixture.back(mMain);
        }
        View lastStations = mMain.findViewById(R.id.boarding_last_stations);
        assertEquals(Arrays.asList("Erfurt Hbf", "Fulda", "Göttingen"), texts(lastStations));

        AppFixture.click(AppFixture.findText(lastStations, "Göttingen"));
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof PagerTrainSelectFragment);
        assertTrue(texts(AppFixture.currentFragment().getView()).contains("Göttingen"));
    }

    @Test
    public void withALocationTheNearestStationsAreOffered() {
        // Permission and location mode must be in place before launch, when the activity begins
        // looking for a location.
        allowLocation();
        mMain = AppFixture.launch();
        Location cathedral = new Location(LocationManager.NETWORK_PROVIDER);
        cathedral.setLatitude(50.9413);
        cathedral.setLongitude(6.9583);
        cathedral.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mMain.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(cathedral);
        AppFixture.waitFor("the nearest stations", () -> AppFixture.currentFragment() instanceof PagerTrainSelectFragment
                && ((ViewGroup) mMain.findViewById(R.id.boarding_geostation_container)).getChildCount() > 0);
        // within 10 km only Köln Hbf (Düsseldorf Hbf is 34 km away), selected
        assertEquals(Arrays.asList("Köln Hbf", "Ändern"), texts(mMain.findViewById(R.id.boarding_geostation_container)));
        // The nearest station is already selected, so the current hour's page lists RE 1 without a
        // further click.
        assertNotNull(AppFixture.trainRow(AppFixture.hourPage(mMain, 0), "RE 1"));
    }

    @Test
    public void withoutALocationInTimeTheManualSearchFollowsTheErrorDialog() {
        allowLocation();
        mMain = AppFixture.launch();
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.boarding_gps_lookup).getVisibility());
        // Advancing 16000 ms with no simulated fix leads to the error dialog.
        AppFixture.advance(16000);
        assertEquals("Deine aktuelle Position konnte nicht ermittelt werden. Finde Deinen Bahnhof über die manuelle Suche.",
                AppFixture.dialogMessage());
        // Confirming switches to manual search: the input becomes visible and the GPS lookup
        // hides.
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof BoardingFragment);
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.boarding_input_wrapper).getVisibility());
        assertEquals(View.GONE, mMain.findViewById(R.id.boarding_gps_lookup).getVisibility());
    }

    @Test
    public void aFailedTimetableRequestCanBeRetriedAndAnHourWithoutTrainsSaysSo() {
        mMain = AppFixture.launch();
        AppFixture.openStation(mMain, "Göttingen");
        // nothing leaves Göttingen from 1 to 6 o'clock; one of 2..6 is always among the pages
        // other than the current hour's, which has loaded already
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Starting at 99 makes the loop run at least once.
        int hours = 99;
        for (int h = 2; h <= 6 && (Math.abs(hours) > 10 || hours == 0); h++) {
            // The signed offset from now to hour h, in -10..13. The loop stops at the first h
            // whose offset is nonzero and within ±10. For example, at 14 o'clock h=2 gives 12 and
            // h=3 gives 13, both skipped, and h=4 gives -10. At 2 o'clock h=2 gives 0, skipped,
            // and h=3 gives 1.
            hours = Math.floorMod(h - now + 10, 24) - 10;
        }
        String server = System.getProperty(WebserviceFactory.BACKEND_PROPERTY);
        // The backend property points at a failing path only while this one page loads.
        System.setProperty(WebserviceFactory.BACKEND_PROPERTY, server + "/down");
        View page;
        try {
            page = AppFixture.hourPage(mMain, hours);
        } finally {
            // Restored in finally, so the retry and later requests reach the original server even
            // if hourPage throws.
            System.setProperty(WebserviceFactory.BACKEND_PROPERTY, server);
        }
        // The failed page shows only the error text and the retry button.
        assertEquals(Arrays.asList("Die Abfahrten konnten nicht geladen werden.", "Erneut versuchen"), texts(page));

        AppFixture.click(AppFixture.findText(page, "Erneut versuchen"));
        // The retry loads with the restored backend. The wait ends when the loading indicator is
        // no longer visible.
        AppFixture.waitFor("the trains again", () -> page.findViewById(R.id.trainfinder_loading).getVisibility() != View.VISIBLE);
        // The chosen hour lies in Göttingen's gap, so the reload shows the no-trains text.
        assertEquals(Arrays.asList("In dieser Stunde fahren hier keine Züge ab."), texts(page));
    }

    /*
     * Helpers
     */

    /** Lets the app locate the device: permission granted, location on. */
    private static void allowLocation() {
        // a location another test left behind would count as current
        forgetLocation();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // High-accuracy location mode counts as location turned on.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** Drops the location the app knows (LocationHelper outlives the test). */
    private static void forgetLocation() {
        try {
            // Sets LocationHelper's static instance field to null. A reflection failure fails the
            // test as an AssertionError.
            Field instance = LocationHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the shown text views under the view, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // INVISIBLE and GONE views are both skipped, together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so views without text do not take up positions in the compared
        // lists.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // A ListView's rows come from its adapter, each built with a null convertView, so rows not
        // laid out on screen are included too. The else keeps its laid-out children from being
        // counted twice.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                collect(list.getAdapter().getView(i, null, list), texts);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Each timeline row: its kind and its texts. */
    private List<String> timelineTexts() {
        TimelineBaseAdapter adapter = TimelineManager.getInstance().getAdapter();
        ListView list = (ListView) mMain.findViewById(R.id.timeline_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TimelineItem item = (TimelineItem) adapter.getItem(i);
            // STATION rows get no prefix, while other rows start with their type, as in "POSITION
            // [...]", which the POSITION check relies on.
            rows.add((item.getType() == TimelineItem.Type.STATION ? "" : item.getType() + " ")
                    + texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /**
     * Returns the first row containing the text. Otherwise it returns a "no row with ..." string
     * instead of null, so callers can use contains or startsWith on it and failure messages name
     * the text.
     */
    private static String findRow(List<String> rows, String text) {
        for (String row : rows) {
            if (row.contains(text)) {
                return row;
            }
        }
        return "no row with " + text;
    }

    /** The texts of the drawer's rows. */
    private List<String> menuTexts() {
        ListView menu = (ListView) mMain.mNavigationDrawerFragment.getView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            List<String> texts = texts(menu.getAdapter().getView(i, null, menu));
            // Each drawer row is named by its first shown text. Rows without any text give "", so
            // indexes still match adapter positions.
            rows.add(texts.isEmpty() ? "" : texts.get(0));
        }
        return rows;
    }
}
