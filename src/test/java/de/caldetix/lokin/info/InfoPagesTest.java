/*
 * Compares the FAQ, feedback and info screens with the JSON files on disk instead of hard-coded
 * texts, so the tests follow whatever those files contain. Each test starts from a reset app and a
 * new MainActivity, then opens a screen through the drawer. Rows are read through the adapter,
 * which builds each one anew. The json helper reads paths relative to the working directory, so
 * the tests must run from the module directory.
 */
package de.caldetix.lokin.info;

import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.FragmentHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * FAQ, feedback and the info pages, checked against the files the config host serves
 * (stubs/data/config.app.example/api) and the netiquette the app ships.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    /**
     * A relative path, like the netiquette path in the info pages test.
     */
    private static final String API = "stubs/data/config.app.example/api/";

    private MainActivity mMain;

    @Before
    public void setUp() {
        AppFixture.reset();
        mMain = AppFixture.launch();
    }

    @Test
    public void theFaqOpensAQuestionToItsAnswerOrItsSubQuestions() throws Exception {
        JsonObject[] faq = items(json(API + "faq.json").getAsJsonArray("data"));
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.FAQ);
        ListView list = (ListView) AppFixture.currentFragment().getView().findViewById(R.id.faq_list);
        // One list row per FAQ item under "data".
        assertEquals(faq.length, list.getAdapter().getCount());
        for (int i = 0; i < faq.length; i++) {
            assertEquals(faq[i].get("question").getAsString(), shown(row(list, i), R.id.faq_item_question));
            // Every question starts closed: its answer is gone.
            assertEquals(View.GONE, row(list, i).findViewById(R.id.faq_item_answer).getVisibility());
        }

        // a question with an answer
        AppFixture.click(row(list, 0).findViewById(R.id.faq_item_layout));
        // row builds a new view after the click, so the open state must be kept outside the row
        // view for it to show here.
        assertEquals(faq[0].get("question").getAsString(), shown(row(list, 0), R.id.faq_item_question_open));
        assertEquals(faq[0].get("answer").getAsString(), shown(row(list, 0), R.id.faq_item_answer));

        // a question with sub-questions, and one of them opened
        AppFixture.click(row(list, 1).findViewById(R.id.faq_item_layout));
        JsonObject[] subs = items(faq[1].getAsJsonArray("answerArray"));
        ViewGroup subList = (ViewGroup) row(list, 1).findViewById(R.id.faq_sub_layout);
        assertEquals(subs.length, subList.getChildCount());
        assertEquals(subs[1].get("question").getAsString(), shown(subList.getChildAt(1), R.id.faq_sub_item_question));
        AppFixture.click(subList.getChildAt(1).findViewById(R.id.faq_sub_item_layout));
        // Looked up again on a newly built row, so the opened sub-question must also survive the
        // rebuild.
        View sub = ((ViewGroup) row(list, 1).findViewById(R.id.faq_sub_layout)).getChildAt(1);
        assertEquals(subs[1].get("answer").getAsString(), shown(sub, R.id.faq_sub_item_answer));

        // tapped again, the first question closes
        AppFixture.click(row(list, 0).findViewById(R.id.faq_item_layout));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.faq_item_answer).getVisibility());
    }

    @Test
    public void feedbackWritesAMailWithVersionDeviceAndOs() throws Exception {
        JsonObject config = json(API + "config.json").getAsJsonObject("config");
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.FEEDBACK);
        String version = mMain.getPackageManager().getPackageInfo(mMain.getPackageName(), 0).versionName;
        // The rows and the config keys pair up by index.
        int[] rows = {R.id.feedback_lokin, R.id.feedback_bahn, R.id.feedback_support};
        String[] addresses = {"feedbackMailLokin", "feedbackMailBahn", "supportMail"};
        for (int i = 0; i < rows.length; i++) {
            AppFixture.click(mMain, rows[i]);
            // Each click's chooser is taken off the queue of started activities, so every loop
            // pass checks its own click.
            Intent chooser = shadowOf(mMain).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The mail intent travels inside the chooser's EXTRA_INTENT.
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:" + config.get(addresses[i]).getAsString(), mail.getData().toString());
            // The body lists app version, device model and OS release, followed by a blank line.
            assertEquals("App-Version: " + version + "\nGerät: " + Build.MODEL + "\nBetriebssystem: Android "
                    + Build.VERSION.RELEASE + "\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void theInfoPagesShowTheirTextsWithLinksThatOpen() throws Exception {
        // Each entry holds the drawer entry, the JSON file and the top-level key whose "items"
        // hold the texts. The netiquette comes from the app's assets.
        Object[][] pages = {
                {FragmentHelper.mFragments.IMPRESSUM, API + "imprint.json", "imprint"},
                {FragmentHelper.mFragments.DATENSCHUTZ, API + "privacy.json", "privacy"},
                {FragmentHelper.mFragments.AGB, API + "tac.json", "tac"},
                {FragmentHelper.mFragments.NET, "src/main/assets/netiquette.json", "netiquette"}};
        for (Object[] page : pages) {
            JsonObject[] items = items(json((String) page[1]).getAsJsonObject((String) page[2]).getAsJsonArray("items"));
            AppFixture.openMenuItem(mMain, (FragmentHelper.mFragments) page[0]);
            List<TextView> texts = new ArrayList<>();
            collectTexts(AppFixture.currentFragment().getView(), texts);
            // There must be exactly one visible text view per item, matched by position.
            assertEquals(page[2] + ": one text per item", items.length, texts.size());
            URLSpan link = null;
            for (int i = 0; i < items.length; i++) {
                TextView text = texts.get(i);
                // The shown text equals the item's HTML as rendered by Html.fromHtml, compared as
                // plain strings.
                assertEquals(Html.fromHtml(items[i].get("text").getAsString()).toString(), text.getText().toString());
                assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
                URLSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
                if (spans.length > 0) {
                    link = spans[0];
                    // a tap on the link
                    link.onClick(text);
                }
            }
            // Every page must contain at least one link, and the tap must start a VIEW intent for
            // that link's URL.
            assertTrue(page[2] + ": a link", link != null);
            Intent opened = shadowOf(mMain).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link.getURL(), opened.getData().toString());
            // Back leaves the page before the next drawer entry opens.
            AppFixture.back(mMain);
        }
    }

    private static View row(ListView list, int position) {
        // A new row view on each call, so it reflects the adapter's current state.
        return list.getAdapter().getView(position, null, list);
    }

    private static String shown(View row, int id) {
        TextView text = (TextView) row.findViewById(id);
        // Fails unless the text is visible, so every caller also checks visibility.
        assertEquals(View.VISIBLE, text.getVisibility());
        return text.getText().toString();
    }

    /** The text views under the view that show HTML paragraphs (imprint_text rows), in order. */
    private static void collectTexts(View view, List<TextView> texts) {
        // Visibility is checked only on TextViews; ViewGroups are descended whatever their
        // visibility.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static JsonObject json(String path) throws Exception {
        // Read as UTF-8, so umlauts compare equal with the shown texts.
        return JsonParser.parseString(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static JsonObject[] items(Iterable<JsonElement> array) {
        List<JsonObject> items = new ArrayList<>();
        // getAsJsonObject fails the test if an array element is not an object.
        for (JsonElement item : array) {
            items.add(item.getAsJsonObject());
        }
        return items.toArray(new JsonObject[0]);
    }
}
