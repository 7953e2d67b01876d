package de.caldetix.lokin.stubs;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.FragmentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;

/**
 * Issue 9: the replacement server answers from its data files, with no canned answers. With data files changed
 * (lokin.stubs.data), the screens that read the config cache, departures, realtime data, the news feed and the
 * shopping server show the changes. (The sign-in stand-in has no data file: auth/SignInTest covers it.)
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDataTest {

    @Test
    public void theScreensShowWhatTheDataFilesHold() throws Exception {
        Path data = Files.createTempDirectory("stubs-data");
        Path source = new File("stubs/data").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.equals(source)) {
                    Files.copy(file, data.resolve(source.relativize(file).toString()));
                }
            }
        }
        edit(data, "config.app.example/api/faq.json", json -> json.getAsJsonArray("data").set(0,
                object("{\"question\": \"Gibt es WLAN?\", \"answer\": \"In allen Fernzügen.\"}")));
        edit(data, "config.app.example/api/stations.json", json -> json.getAsJsonArray("stations").add(object(
                "{\"id\": 8099001, \"eventid\": 0, \"name\": \"Teststadt Hbf\", \"lat\": 50.3, \"lon\": 8.7,"
                        + " \"fedstate\": \"Hessen\", \"country\": \"de\"}")));
        edit(data, "dbrest.hafas.de/timetable.json", json -> json.getAsJsonArray("trains").add(object(
                "{\"category\": \"RE\", \"number\": 99, \"numberStep\": 0, \"every\": 60, \"runs\": 24, \"stops\": ["
                        + "{\"id\": 8099001, \"dep\": \"00:20\", \"track\": \"4\"},"
                        + "{\"id\": 8000105, \"arr\": \"00:50\", \"track\": \"9\"}]}")));
        edit(data, "config.app.example/realtime/delays.json", json -> json.getAsJsonArray("delays").add(
                object("{\"train\": \"RE 99\", \"minutes\": 7}")));
        edit(data, "news.feed.example/feed.json", json -> json.getAsJsonArray("items").add(object(
                "{\"_id\": \"ib-test\", \"_source\": {\"title\": \"Teststrecke eröffnet\", \"description\": \"Neu\","
                        + " \"author\": \"Test\", \"pubdate\": \"2030-01-01T10:00:00.000Z\", \"media\": [],"
                        + " \"content\": \"<p>Neu</p>\"}}")));
        edit(data, "config.app.example/api/einkaufsbahnhof/8000105.json", json -> json.getAsJsonArray("Branches")
                .get(3).getAsJsonObject().addProperty("name", "Wellness"));
        System.setProperty("lokin.stubs.data", data.toString());
        try {
            AppFixture.reset();
            MainActivity main = AppFixture.launch();

            // the config cache (downloaded at the start)
            AppFixture.openMenuItem(main, FragmentHelper.mFragments.FAQ);
            ListView faq = (ListView) AppFixture.currentFragment().getView().findViewById(R.id.faq_list);
            assertEquals("Gibt es WLAN?", text(faq.getAdapter().getView(0, null, faq), R.id.faq_item_question));

            // departures and realtime
            AppFixture.openStation(main, "Teststadt Hbf");
            View train = AppFixture.trainRow(AppFixture.hourPage(main, 0), "RE 99");
            String hour = String.format(Locale.getDefault(), "%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            assertEquals(Arrays.asList(hour + ":20", "+7 Min", "Zug-Chat RE 99", "Frankfurt(Main)Hbf"), texts(train));

            // news
            AppFixture.openMenuItem(main, FragmentHelper.mFragments.NEWS);
            ViewPager pager = (ViewPager) AppFixture.currentFragment().getView().findViewById(R.id.fragment_news_viewPager);
            AppFixture.waitFor("the feed", () -> pager.getAdapter() != null);
            AppFixture.idle();
            View page = AppFixture.currentFragment().getChildFragmentManager().findFragmentByTag(
                    "android:switcher:" + pager.getId() + ":" + pager.getCurrentItem()).getView();
            assertEquals("Teststrecke eröffnet", text(page, R.id.news_content_title));

            // shopping
            AppFixture.openMenuItem(main, FragmentHelper.mFragments.SHOPPING);
            AppFixture.tap(AppFixture.findText(main, "Frankfurt(Main)Hbf"));
            AppFixture.settle();
            View offers = AppFixture.currentFragment().getView().findViewById(R.id.station_offers_container);
            AppFixture.waitFor("the branches", () -> !texts(offers).isEmpty());
            assertEquals(Arrays.asList("Dienstleistungen", "Gastronomie", "Reisebedarf", "Wellness"), texts(offers));
        } finally {
            System.clearProperty("lokin.stubs.data");
        }
    }

    private interface Edit {
        void apply(JsonObject json);
    }

    private static void edit(Path data, String file, Edit edit) throws Exception {
        Path path = data.resolve(file);
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8))
                .getAsJsonObject();
        edit.apply(json);
        Files.write(path, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject object(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of the shown text views under the view, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
