/*
 * Tests SplashActivity, each test starting it through the fixture and waiting on visible states
 * such as the tutorial pager or a dialog. The first start is checked through the cache files and
 * the managers that parse them, then through the tutorial pages, the location question and the
 * handover to MainActivity. A later start reuses the first start's cache after the test has edited
 * it, showing which files are fetched again. Two tests serve an edited copy of the stub data by
 * pointing the system property lokin.stubs.data at a temporary directory, and they clear it in
 * finally. read and write move whole files as UTF-8 text.
 */
package de.caldetix.lokin.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.FileHelper;
import de.caldetix.lokin.helpers.LocationHelper;
import de.caldetix.lokin.managers.ConfigManager;
import de.caldetix.lokin.managers.HaconManager;
import de.caldetix.lokin.managers.ShoppingManager;
import de.caldetix.lokin.models.netiquette.NetiquetteResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start at SplashActivity. It downloads the config host's files into the JSON
 * cache that the screens read, then shows the tutorial (first start) or MainActivity (later start);
 * a newer forced version stops at the update dialog; without a connection it asks to try again.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        // No activity is started here, because each test starts the splash its own way: first
        // start, later start or offline.
        AppFixture.reset();
    }

    @Test
    public void firstStartFillsTheCacheAndTheTutorialLeadsToMain() {
        SplashActivity splash = AppFixture.startSplash().get();
        ViewPager pager = (ViewPager) splash.findViewById(R.id.activity_tutorial_pager);
        // The pager becoming visible marks the end of the start, so every cache check below comes
        // only after it.
        AppFixture.waitFor("the tutorial", () -> pager.getVisibility() == View.VISIBLE);

        // the cache the screens read
        for (String file : new String[]{"faq.json", "imprint.json", "einkaufsbahnhof_config.json", "stations.json",
                "topics.json", "privacy.json", "tac.json", "regions.json", "lounges.json", "config.json"}) {
            // The file name is the assertion message, naming whichever file is missing.
            assertTrue(file, new File(splash.getCacheDir(), file).exists());
        }
        // Values read back through the managers show the cached files were parsed, not merely
        // written.
        assertEquals("support@lokin.example", ConfigManager.getInstance().getConfig().getSupportMail());
        assertEquals("München Hbf", HaconManager.getInstance().getStations(splash).getStationById(8000261).getStationName());
        assertEquals("Frankfurt(Main)Hbf", ShoppingManager.getInstance().getStationNameById(splash, 8000105));
        // no download brings the netiquette: it ships with the app
        NetiquetteResult netiquette = FileHelper.loadJsonFromCache("netiquette.json", splash,
                new TypeToken<NetiquetteResult>() {}.getType());
        // A non-empty item list shows the netiquette file in the cache parsed into its model.
        assertTrue(netiquette.getNetiquette().getItemList().size() > 0);

        // four pages with their indicator; only the last one has the button
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.activity_tutorial_pager_indicator).getVisibility());
        String[] headlines = splash.getResources().getStringArray(R.array.tutorial_headlines);
        // Before paging, the button's text is nowhere in the window.
        assertNull(AppFixture.findText(splash.getWindow().getDecorView(), "Los geht's"));
        for (int page = 0; page < 4; page++) {
            // Each page is selected and the looper idled before its headline is searched for; the
            // headlines array is indexed by page, so it needs at least four entries.
            pager.setCurrentItem(page);
            AppFixture.idle();
            assertNotNull(AppFixture.findText(splash, headlines[page]));
        }

        // The button asks for fine location only, and the answer is given before following on to
        // MainActivity.
        AppFixture.click(AppFixture.findText(splash, "Los geht's"));
        ShadowActivity.PermissionsRequest question = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, question.requestedPermissions);
        AppFixture.answerLocationQuestion(splash, true);
        MainActivity main = AppFixture.followToMain(splash);

        assertTrue(splash.isFinishing());
        assertTrue(LocationHelper.getInstance().isLocationPermission());
        // The tutorial flag lives in the preferences file named after the package, in private
        // mode.
        assertTrue(main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(SplashActivity.TUT_SHOWN, false));
    }

    @Test
    public void laterStartDownloadsWhatChangedAndOpensMainAtOnce() throws Exception {
        // The first start runs to the tutorial and is then destroyed, so the second start works on
        // the cache it left behind.
        ActivityController<SplashActivity> first = AppFixture.startSplash();
        View pager = first.get().findViewById(R.id.activity_tutorial_pager);
        AppFixture.waitFor("the first start", () -> pager.getVisibility() == View.VISIBLE);
        first.pause().stop().destroy();

        // the cache as an older config left it: the FAQ changed since, the imprint did not
        File cache = first.get().getCacheDir();
        File config = new File(cache, "config.json");
        // The stamp is built from the parsed config's value in the serialized form; asserting it
        // is present keeps the replace below from silently doing nothing if the format differs.
        String faqStamp = "\"faqLastModified\":\"" + ConfigManager.getInstance().getConfig().getFaqLastModified() + "\"";
        String current = read(config);
        assertTrue(current.contains(faqStamp));
        // The FAQ stamp is set to an older value so the FAQ counts as changed, while the imprint's
        // stamp stays the same.
        write(config, current.replace(faqStamp, "\"faqLastModified\":\"2000-01-01T00:00:00Z\""));
        // Blanking these three files to "{}" makes any fresh download show up as changed content.
        for (String file : new String[]{"faq.json", "imprint.json", "lounges.json"}) {
            write(new File(cache, file), "{}");
        }

        SplashActivity later = AppFixture.laterStart().get();
        AppFixture.followToMain(later);

        assertEquals("no tutorial on a later start", View.GONE,
                later.findViewById(R.id.activity_tutorial_pager).getVisibility());
        assertNull("no location question", shadowOf(later).getLastRequestedPermission());
        // The FAQ is fetched again because its stamp differs, the imprint is kept because its
        // stamp does not, lounges come regardless, and the config is rewritten with the current
        // stamp.
        assertNotEquals("{}", read(new File(cache, "faq.json")));
        assertEquals("{}", read(new File(cache, "imprint.json")));
        assertNotEquals("lounges are fetched every time", "{}", read(new File(cache, "lounges.json")));
        assertTrue(read(config).contains(faqStamp));
    }

    @Test
    public void aNewerForcedVersionStopsAtTheUpdateDialog() throws Exception {
        // The test treats 3.0.1 as newer than the app's own version; any quoted value of the field
        // is replaced by it.
        serveConfigWithForcedVersion("\"forcedUpdateVersionAndroid\": \"3.0.1\"");
        try {
            SplashActivity splash = AppFixture.startSplash().get();
            // Waits for any dialog at all, then checks that it is the update message.
            AppFixture.waitFor("the update dialog", () -> AppFixture.dialogMessage() != null);

            assertEquals("Es ist eine neue Version verfügbar. Bitte aktualisiere die App, um Lokin zu nutzen.",
                    AppFixture.dialogMessage());
            // Three seconds later nothing has moved on: the tutorial stays hidden and no activity
            // has been started.
            AppFixture.advance(3000);
            assertEquals(View.GONE, splash.findViewById(R.id.activity_tutorial_pager).getVisibility());
            assertNull(shadowOf(splash).getNextStartedActivity());

            // The neutral button starts the store page for the app and finishes the splash.
            AppFixture.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
            assertEquals("market://details?id=de.caldetix.lokin",
                    shadowOf(splash).getNextStartedActivity().getData().toString());
            assertTrue(splash.isFinishing());
        } finally {
            // Cleared even when an assertion fails, so later tests read the default stub data; the
            // temporary copy itself is left in place.
            System.clearProperty("lokin.stubs.data");
        }
    }

    @Test
    public void aConfigWithoutForcedVersionStillStarts() throws Exception {
        // A JSON null replaces the field, and the start must still reach the tutorial, so a
        // missing forced version does not block it.
        serveConfigWithForcedVersion("\"forcedUpdateVersionAndroid\": null");
        try {
            SplashActivity splash = AppFixture.startSplash().get();
            View pager = splash.findViewById(R.id.activity_tutorial_pager);
            AppFixture.waitFor("the tutorial", () -> pager.getVisibility() == View.VISIBLE);
        } finally {
            System.clearProperty("lokin.stubs.data");
        }
    }

    @Test
    public void withoutConnectionItAsksToTryAgainOrToQuit() {
        // Offline before the start, so the dialog is there at once, with no waitFor.
        AppFixture.setConnected(false);
        SplashActivity splash = AppFixture.startSplash().get();
        assertEquals("Keine oder schlechte Internetverbindung.", AppFixture.dialogMessage());
        assertEquals("Beenden", AppFixture.latestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());

        // still offline: asked again
        AlertDialog asked = AppFixture.latestAlertDialog();
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // A new dialog instance shows the retry produced a fresh question rather than leaving the
        // old one up.
        assertNotEquals(asked, AppFixture.latestAlertDialog());
        assertEquals("Keine oder schlechte Internetverbindung.", AppFixture.dialogMessage());

        // back online: the start goes on
        AppFixture.setConnected(true);
        // The same button, now with a connection, lets the start go on to the tutorial.
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        View pager = splash.findViewById(R.id.activity_tutorial_pager);
        AppFixture.waitFor("the tutorial", () -> pager.getVisibility() == View.VISIBLE);

        AppFixture.setConnected(false);
        SplashActivity second = AppFixture.startSplash().get();
        // On another offline start, the negative button (the quit button checked above) finishes
        // the splash.
        AppFixture.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
    }

    /**
     * Serves a copy of the stub data whose config has the given forced-version field.
     */
    private static void serveConfigWithForcedVersion(String field) throws Exception {
        // The whole stub tree is copied with its relative paths; Files.walk lists each directory
        // before its contents, so every directory is created before files are copied into it.
        Path data = Files.createTempDirectory("stubs-data");
        Path source = new File("stubs/data").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The root is skipped because the temporary directory already stands for it.
                if (!file.equals(source)) {
                    // The relative path is resolved as a string, since it comes from a different
                    // Path instance.
                    Files.copy(file, data.resolve(source.relativize(file).toString()));
                }
            }
        }
        File config = data.resolve("config.app.example/api/config.json").toFile();
        // The pattern accepts any spaces after the colon and a quoted value; if the field holds no
        // quoted value, nothing is replaced and the config is left as it was.
        write(config, read(config).replaceFirst("\"forcedUpdateVersionAndroid\": *\"[^\"]*\"", field));
        // From here on the stubs are served from the edited copy until the property is cleared.
        System.setProperty("lokin.stubs.data", data.toString());
    }

    /**
     * Reads the whole file as one UTF-8 string.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Replaces the file's whole content with the UTF-8 bytes of the text.
     */
    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
