/*
 * Robolectric tests for the news screen and the hourly news teaser, run through AppFixture against
 * a stub server that serves the news feed. Before each test, setUp resets the fixture and launches
 * a new MainActivity. The pager tests wait until the ViewPager has an adapter before they read
 * pages. The helper page() finds the current page's fragment by its tag, and indicatorPlace()
 * finds which indicator circle is filled by drawing the indicator onto a shadow canvas. The alarm
 * tests do not wait for an alarm to fire: they take the service intent saved in MainActivity's
 * scheduled PendingIntent and start NewsTeaserService with it directly.
 */
package de.caldetix.lokin.news;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.NewsFragment;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.SettingsManager;
import de.caldetix.lokin.models.timeline.TimelinePostingNews;
import de.caldetix.lokin.services.NewsTeaserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The news screen ("Inside Bahn") with the items of the news feed (stubs/data/news.feed.example/feed.json,
 * newest first), the timeline's news teaser and the hourly news teaser service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de")
public class NewsTest {

    /**
     * Set in setUp, so each test works on its own launched activity.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        // Runs before launch so the new activity starts from the fixture's reset state and not
        // from whatever the previous test left behind.
        AppFixture.reset();
        mMain = AppFixture.launch();
    }

    @Test
    public void theDrawersNewsShowsTheFeedInAnEndlessPager() {
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.NEWS);
        NewsFragment news = (NewsFragment) AppFixture.currentFragment();
        assertEquals("Inside Bahn", AppFixture.title(mMain));
        ViewPager pager = (ViewPager) news.getView().findViewById(R.id.fragment_news_viewPager);
        // A non-null adapter is the sign that the feed has answered; the failing-feed test finds
        // the adapter still null. idle then runs the queued main-thread work, so the page
        // fragments exist before they are read.
        AppFixture.waitFor("the feed", () -> pager.getAdapter() != null);
        AppFixture.idle();
        assertEquals(View.GONE, news.getView().findViewById(R.id.news_lookup).getVisibility());

        // the newest item first: image, kicker, title, author, date, the text without its figure
        View page = page(news, pager);
        assertEquals("Neue Lounge am Hauptbahnhof", text(page, R.id.news_content_title));
        assertEquals("Reisende mit Fernverkehrsticket finden eine neu gestaltete Lounge.",
                text(page, R.id.news_content_kicker));
        assertEquals("Anna Schiene", text(page, R.id.news_content_author));
        assertEquals("Donnerstag, 14. März 2024", text(page, R.id.news_content_datum));
        assertEquals(View.VISIBLE, page.findViewById(R.id.news_content_pic).getVisibility());
        // the image the news server serves for the feed's URL (stubs/data/news.feed.example/media.jpg), not img_default
        ImageView pic = (ImageView) page.findViewById(R.id.news_content_pic);
        // waitFor polls until the ImageView holds a bitmap of the expected width. This tells the
        // downloaded image apart from any drawable shown before it arrives; the height is then
        // checked once.
        AppFixture.waitFor("the article's image", () -> pic.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 320);
        assertEquals(180, ((BitmapDrawable) pic.getDrawable()).getBitmap().getHeight());
        String text = text(page, R.id.news_content_text);
        // The text is passed as the failure message, so a mismatch shows what was actually
        // rendered.
        assertTrue(text, text.startsWith("Die Lounge wurde") && text.contains("Geöffnet ist sie täglich"));
        // U+FFFC is Unicode's object replacement character, the placeholder text uses for an
        // embedded object. The check makes sure the figure left neither its words nor such a
        // placeholder in the text.
        assertFalse(text, text.contains("Die neue Lounge") || text.contains("\uFFFC"));
        assertEquals(0, indicatorPlace(news));

        // the button to the site
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://inside.bahn.de/"));
        // Registers a browser activity for the site's VIEW intent in Robolectric's package
        // manager, so a lookup for an app that can open the link finds one.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.browser";
        app.activityInfo.name = "Browser";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(mMain.getPackageManager()).addResolveInfoForIntent(browser, app);
        AppFixture.click(page.findViewById(R.id.news_welt_onilne_button));
        // Only the URI is compared, so the started intent's other fields may differ without
        // failing the test.
        assertEquals(browser.getData(), shadowOf(mMain).getNextStartedActivity().getData());

        // swiping on, and back past the first item to the last one
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        AppFixture.idle();
        assertEquals("Mehr Platz für Fahrräder im Fernverkehr", text(page(news, pager), R.id.news_content_title));
        assertEquals(View.GONE, page(news, pager).findViewById(R.id.news_content_pic).getVisibility());
        assertEquals(1, indicatorPlace(news));
        // The pager is on the second item here, so going back two lands one position before the
        // first item. The endless pager shows the feed's last item there, and the indicator's
        // third circle (index 2) is filled.
        pager.setCurrentItem(pager.getCurrentItem() - 2);
        AppFixture.idle();
        assertEquals("Bauarbeiten zwischen Fulda und Kassel", text(page(news, pager), R.id.news_content_title));
        assertEquals(2, indicatorPlace(news));
    }

    @Test
    public void aFeedThatFailsSaysSo() throws Exception {
        // Points the stub data at a new, empty temporary directory, so the feed request finds
        // nothing to serve.
        System.setProperty("lokin.stubs.data", Files.createTempDirectory("no-feed").toString());
        try {
            AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.NEWS);
            AppFixture.advance(3000);
            // failed while the feed is missing: answered later, it would fill the screen (and in
            // the next test's start, the old screen)
            AppFixture.waitForRequests();
        } finally {
            // Cleared in finally so that, even when a step above throws, later tests read the
            // normal stub data.
            System.clearProperty("lokin.stubs.data");
        }
        View news = AppFixture.currentFragment().getView();
        assertEquals("Keine oder schlechte Internetverbindung!", AppFixture.dialogMessage());
        assertEquals(View.GONE, news.findViewById(R.id.news_lookup).getVisibility());
        // The failed load leaves the pager without an adapter, and the lookup view stays hidden.
        assertNull(((ViewPager) news.findViewById(R.id.fragment_news_viewPager)).getAdapter());
    }

    @Test
    public void leavingTheNewsBeforeTheFeedAnswers() {
        // the drawer's news, and its train chat at once, before the main thread has run the answer
        FragmentHelper.getInstance().loadFragment(mMain, FragmentHelper.mFragments.NEWS);
        // executePendingTransactions commits each fragment change at once. This lets the chat
        // screen replace the news screen before the main looper delivers the feed's answer.
        mMain.getSupportFragmentManager().executePendingTransactions();
        NewsFragment news = (NewsFragment) AppFixture.currentFragment();
        FragmentHelper.getInstance().loadFragment(mMain, FragmentHelper.mFragments.MEIN_ZUGCHAT);
        mMain.getSupportFragmentManager().executePendingTransactions();
        // Lets the feed request finish after its fragment has been replaced. The assertions check
        // that the answer neither re-adds the fragment nor raises an error dialog.
        AppFixture.waitForRequests();
        assertFalse(news.isAdded());
        assertNull(AppFixture.dialogMessage());
    }

    @Test
    public void theAlarmPutsATeaserOnTheTimelineThatOpensTheNews() {
        AppFixture.board(mMain);
        ListView timeline = (ListView) mMain.findViewById(R.id.timeline_list);
        assertEquals("the teaser of the boarding", 1, newsTeasers(timeline).size());

        // the alarm at the full hour
        AlarmManager alarms = (AlarmManager) mMain.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's operation is a PendingIntent; its saved intent is the one the
        // system would use to start NewsTeaserService.
        Intent service = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // The service is created and sent one start command with flags 0 and start id 1.
        Robolectric.buildService(NewsTeaserService.class, service).create().startCommand(0, 1);
        AppFixture.idle();
        List<View> teasers = newsTeasers(timeline);
        assertEquals(2, teasers.size());
        // The expected title uses the hour of the current local time, e.g. 14 gives "News um 14
        // Uhr".
        String title = String.format("News um %d Uhr", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        // Index 1 is the teaser the service run just added, after the one from boarding.
        AppFixture.tap(AppFixture.findText(teasers.get(1), title));
        AppFixture.settle();
        NewsFragment news = (NewsFragment) AppFixture.currentFragment();
        assertEquals(title, AppFixture.title(mMain));
        ViewPager pager = (ViewPager) news.getView().findViewById(R.id.fragment_news_viewPager);
        AppFixture.waitFor("the feed", () -> pager.getAdapter() != null);
        AppFixture.idle();
        assertEquals("Neue Lounge am Hauptbahnhof", text(page(news, pager), R.id.news_content_title));
    }

    @Test
    public void theAlarmPostsTheNewsNotificationAlsoWhenTheAppIsNotRunning() {
        // MainActivity set the alarm for the next full hour
        AlarmManager alarms = (AlarmManager) mMain.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Calendar hour = Calendar.getInstance();
        hour.setTimeInMillis(alarm.getTriggerAtMs());
        // The trigger time converted to a calendar must fall on minute 0 of its hour.
        assertEquals(0, hour.get(Calendar.MINUTE));
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NewsTeaserService.class.getName(), service.getComponent().getClassName());

        // the app is closed once started (MainActivity.onDestroy stops the chat), and the system ends its
        // process: no MainActivity, settings not read
        AppFixture.waitFor("the start", () -> QuickbloxManager.getInstance().isChatLoggedIn());
        AppFixture.idle();
        QuickbloxManager.getInstance().destroy();
        // Nulling these static instance fields by reflection leaves the service with neither
        // singleton set, as in a newly started process.
        ReflectionHelpers.setStaticField(MainActivity.class, "instance", null);
        ReflectionHelpers.setStaticField(SettingsManager.class, "instance", null);
        // get() returns the service object so its stop state can be checked below.
        NewsTeaserService run = Robolectric.buildService(NewsTeaserService.class, service).create().startCommand(0, 1).get();

        // the run ends itself
        assertTrue(shadowOf(run).isStoppedBySelf());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow manager looks the notification up by the id it was posted with, here the NEWS
        // push type's number.
        Notification notification = shadowOf(manager).getNotification(QuickbloxManager.PushType.NEWS.getType());
        assertNotNull("the news notification", notification);
        // The RemoteViews are inflated with no parent so the text view can be read.
        View content = notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
        // %02d pads the hour to two digits, e.g. 9 becomes "09".
        assertEquals(String.format("DIE WELT - News von %02d Uhr sind da. Lies was heute schon geschehen ist.",
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY)), text(content, R.id.text));
        // and the next hour's alarm
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /** The rows of the timeline's news teasers, in order. */
    private static List<View> newsTeasers(ListView timeline) {
        // Each matching row is built fresh with getView(i, null, timeline), so no recycled view is
        // reused; the rows are not attached to the list.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < timeline.getAdapter().getCount(); i++) {
            if (timeline.getAdapter().getItem(i) instanceof TimelinePostingNews) {
                rows.add(timeline.getAdapter().getView(i, null, timeline));
            }
        }
        return rows;
    }

    /** The view of the pager's current page. */
    private static View page(Fragment news, ViewPager pager) {
        // FragmentPagerAdapter tags each page fragment "android:switcher:" + viewId + ":" +
        // itemId. For a pager with id 7 on item 3 the tag is "android:switcher:7:3". The lookup
        // assumes an item's id equals its position, as FragmentPagerAdapter's default getItemId
        // gives.
        return news.getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + pager.getId() + ":" + pager.getCurrentItem()).getView();
    }

    /** The circle of the page indicator that is filled (the last circle drawn), counted from 0. */
    private static int indicatorPlace(Fragment news) {
        View indicator = news.getView().findViewById(R.id.indicator);
        // The bitmap takes the indicator's measured size, so the indicator must have been laid out
        // with a width and height above zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888));
        indicator.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Robolectric's shadow canvas records every circle drawn. The last one recorded is taken
        // as the filled circle.
        int circles = drawn.getCirclePaintHistoryCount();
        float fill = drawn.getDrawnCircle(circles - 1).centerX;
        // The filled circle shares its center with one of the outline circles, and that circle's
        // index is the place. With outlines at x 10, 30, 50 and the fill at 30, the result is 1.
        // The result is -1 when no outline matches.
        for (int i = 0; i < circles - 1; i++) {
            if (drawn.getDrawnCircle(i).centerX == fill) {
                return i;
            }
        }
        return -1;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
