/*
 * Robolectric tests of the rankings screen that create users and their like, post and comment
 * counts directly in the chat backend through its REST service, then read the rows the app shows.
 * The screen is a ViewPager with pages 0 likes, 1 posts and 2 comments. Each page's list has a
 * header at adapter position 0 and the "Plätze danach anzeigen" button at the last position, so
 * data rows are counted from 0 below the header. list() waits for a page's loading view to hide,
 * and row() waits for each row's user to be filled in. call() runs requests synchronously and
 * turns a failed or thrown request into an assertion error.
 */
package de.caldetix.lokin.ranking;

import android.app.AlertDialog;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.MyProfileFragment;
import de.caldetix.lokin.fragments.ProfilePagerFragment;
import de.caldetix.lokin.fragments.RankingContentFragment2;
import de.caldetix.lokin.fragments.RankingFragment;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.QuickbloxWrapper;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.wrapper.WQueryMap;
import de.caldetix.lokin.models.wrapper.WSession;
import de.caldetix.lokin.webservices.QuickbloxWebservice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rankings of likes, posts and comments from the users' counts in the chat backend.
 * The backend lives as long as the JVM: each test's users get counts far above any other test's.
 */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {
    /**
     * Name of the backend's custom-object class holding each user's ranking counts.
     */
    private static final String DATA_CLASS = "LOKUserData";
    /**
     * Unit text shown after each count, indexed by page.
     */
    private static final String[] UNITS = {"Likes", "Beiträge", "Kommentare"};

    private MainActivity mMain;

    @Before
    public void setUp() {
        AppFixture.reset();
        mMain = AppFixture.launch();
    }

    @Test
    public void eachPageListsItsTopTensAndARowLeadsToTheProfile() {
        // With eleven users, likes fall as i rises, so i=0 leads with 1900000100, while posts rise
        // with i, so i=10 leads. Comments use (i+5)%11: i=5 gives top+10 and leads, and i=6 gives
        // top+0 and comes eleventh.
        int top = 1900000000;
        for (int i = 0; i < 11; i++) {
            userWithCounts("rank-top-" + i, "Rang " + i, top + 100 - i, top + i, top + (i + 5) % 11);
        }
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.RANKINGS);
        assertEquals("Rankings", AppFixture.title(mMain));
        // not signed in: no "Mein Rang"
        assertEquals(View.GONE, mMain.findViewById(R.id.fragment_ranking_switsh).getVisibility());

        // rows(0, 0, 1, 9) reads the rows of ranks 1, 2 and 10 on the likes page.
        assertEquals(Arrays.asList("1. Rang 0 1900000100 Likes", "2. Rang 1 1900000099 Likes", "10. Rang 9 1900000091 Likes"),
                rows(0, 0, 1, 9));
        assertEquals(Arrays.asList("1. Rang 10 1900000010 Beiträge", "2. Rang 9 1900000009 Beiträge",
                "10. Rang 1 1900000001 Beiträge"), rows(1, 0, 1, 9));
        assertEquals(Arrays.asList("1. Rang 5 1900000010 Kommentare", "2. Rang 4 1900000009 Kommentare",
                "10. Rang 7 1900000001 Kommentare"), rows(2, 0, 1, 9));
        // Subtracting the header and the load button leaves the ten rows loaded first.
        assertEquals(10, list(2).getAdapter().getCount() - 2);

        // "Plätze danach anzeigen": offline the error, online the next ten
        View more = loadButton(2);
        AppFixture.dropConnection(mMain);
        // the first time offline, the app says so at its next check; the user takes note
        AppFixture.advance(2000);
        AppFixture.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        AppFixture.click(more);
        // A click while offline answers with the connection error instead of loading.
        assertEquals("Keine oder schlechte Internetverbindung!", AppFixture.dialogMessage());
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppFixture.restoreConnection(mMain);
        AppFixture.click(more);
        // More than ten data rows means the next page of results has arrived.
        AppFixture.waitFor("the next ten", () -> list(2).getAdapter().getCount() - 2 > 10);
        // Row index 10 is rank 11, the user i=6 with the lowest comment count.
        assertEquals(Arrays.asList("11. Rang 6 1900000000 Kommentare"), rows(2, 10));

        // a row opens the user's profile, whose rings open the page of their kind
        AppFixture.click(row(0, 0));
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof ProfilePagerFragment);
        assertEquals("Rang 0", AppFixture.title(mMain));
        ViewPager profile = (ViewPager) mMain.findViewById(R.id.fragment_profile_viewPager);
        profile.setCurrentItem(1);
        MyProfileFragment page = (MyProfileFragment) ((FragmentPagerAdapter) profile.getAdapter()).getItem(1);
        AppFixture.waitFor("the rings", () -> page.getView().findViewById(R.id.my_profile_progressBar).getVisibility() == View.GONE);
        // The comments ring leads back to the rankings, on page 2.
        AppFixture.click(page.getView().findViewById(R.id.my_profile_click_comments));
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof RankingFragment);
        assertEquals(2, pager().getCurrentItem());
    }

    @Test
    public void myRankShowsTheWindowAroundTheOwnRowOnEveryPage() {
        AppFixture.signIn(mMain, "rank-me");
        int mid = 1800000000;
        // Each page's count is mid + n × factor, with n from 3 down to 0, so on every page A and B
        // rank above the signed-in user and C ranks below.
        userWithCounts("rank-window-a", "Fenster A", mid + 30, mid + 300, mid + 3000);
        userWithCounts("rank-window-b", "Fenster B", mid + 20, mid + 200, mid + 2000);
        userWithCounts("rank-window-c", "Fenster C", mid, mid, mid);
        // Updates the signed-in user's existing data record, matched by search_criteria on its
        // user id, instead of creating a new one.
        WQueryMap mine = new WQueryMap();
        mine.put("search_criteria[" + QuickbloxManager.DataKey.USER_ID + "]", "" + UserManager.getInstance().getCurrentUserId());
        mine.put(QuickbloxManager.DataKey.RANKING_LIKE_COUNT.toString(), "" + (mid + 10));
        mine.put(QuickbloxManager.DataKey.RANKING_MESSAGE_COUNT.toString(), "" + (mid + 100));
        mine.put(QuickbloxManager.DataKey.RANKING_COMMENT_COUNT.toString(), "" + (mid + 1000));
        call(service().updateCustomObjects(QuickbloxManager.getInstance().getToken(), DATA_CLASS, mine));

        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.RANKINGS);
        for (int page = 0; page < 3; page++) {
            // Waits until all three pages have loaded before "my rank" is pressed.
            list(page);
        }
        AppFixture.click(mMain, R.id.fragment_ranking_my_rank);
        String me = UserManager.getInstance().getCurrentUser().getName();
        int[] factor = {10, 100, 1000};
        for (int page = 0; page < 3; page++) {
            int own = ownRow(page);
            List<String> window = rows(page, own - 2, own - 1, own, own + 1);
            // Reads the number before the first dot, e.g. "57. ..." gives 57. Ranks are compared
            // relative to this value because other users in the backend may rank above.
            int rank = Integer.parseInt(window.get(2).substring(0, window.get(2).indexOf('.')));
            // For page 1 and rank r, the window expects rank r-2 to be Fenster A with mid+300
            // Beiträge and rank r+1 to be Fenster C with mid.
            assertEquals(Arrays.asList(
                    (rank - 2) + ". Fenster A " + (mid + 3 * factor[page]) + " " + UNITS[page],
                    (rank - 1) + ". Fenster B " + (mid + 2 * factor[page]) + " " + UNITS[page],
                    rank + ". " + me + " " + (mid + factor[page]) + " " + UNITS[page],
                    (rank + 1) + ". Fenster C " + mid + " " + UNITS[page]), window);
        }
    }

    /*
     * Helpers
     */

    private ViewPager pager() {
        return (ViewPager) AppFixture.currentFragment().getView().findViewById(R.id.fragment_Ranking_viewPager);
    }

    /** The list of the page (0 likes, 1 posts, 2 comments) once it has loaded. */
    private ListView list(int page) {
        RankingContentFragment2 content = (RankingContentFragment2) ((FragmentPagerAdapter) pager().getAdapter()).getItem(page);
        AppFixture.waitFor("the ranking", () -> content.getView() != null
                && content.getView().findViewById(R.id.fragment_ranking_loading).getVisibility() == View.GONE);
        return (ListView) content.getView().findViewById(R.id.ranking_list_view);
    }

    /** The row of the page's list at that index, below the header, as it is shown. */
    private View row(int page, int index) {
        ListView list = list(page);
        // Position index + 1 skips the header; a null convertView builds a new row view.
        View row = list.getAdapter().getView(index + 1, null, list);
        // The row's user data is filled in after the row is built; the wait ends when its loading
        // view is gone.
        AppFixture.waitFor("the row's user", () -> row.findViewById(R.id.rank_loading).getVisibility() == View.GONE);
        return row;
    }

    /** "rank. name count unit" of the rows at those indexes. */
    private List<String> rows(int page, int... indexes) {
        List<String> texts = new ArrayList<>();
        for (int index : indexes) {
            View row = row(page, index);
            texts.add(text(row, R.id.rank_list_rank) + " " + text(row, R.id.rank_list_name) + " " + text(row, R.id.rank_list_text));
        }
        return texts;
    }

    /** The index of the highlighted own row. */
    private int ownRow(int page) {
        ListView list = list(page);
        // Only data rows are scanned, skipping the header and the button. The method throws if no
        // row has its highlight visible.
        for (int i = 0; i < list.getAdapter().getCount() - 2; i++) {
            if (list.getAdapter().getView(i + 1, null, list).findViewById(R.id.rank_my_bg).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        throw new AssertionError("no own row");
    }

    /** "Plätze danach anzeigen" below the list. */
    private View loadButton(int page) {
        ListView list = list(page);
        // The adapter's last position holds the load button.
        View button = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("Plätze danach anzeigen", text(button, R.id.button_loading_text));
        return button;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Another user with these counts, as their phone signs up and counts. */
    private static void userWithCounts(String login, String name, int likes, int posts, int comments) {
        QuickbloxWebservice service = service();
        WQueryMap user = new WQueryMap();
        user.put("user[login]", login);
        user.put("user[password]", login);
        user.put("user[full_name]", name);
        // Signs up with an application session's token, then opens a session as the new user, so
        // the count record below is created under that user's token.
        call(service.signUp(call(service.createSession(null, null)).getSession().getToken(), user));
        WSession session = call(service.createSession(login, login)).getSession();
        WQueryMap data = new WQueryMap();
        // All values go to the backend as strings.
        data.put(QuickbloxManager.DataKey.USER_ID.toString(), "" + session.getUserId());
        data.put(QuickbloxManager.DataKey.RANKING_LIKE_COUNT.toString(), "" + likes);
        data.put(QuickbloxManager.DataKey.RANKING_MESSAGE_COUNT.toString(), "" + posts);
        data.put(QuickbloxManager.DataKey.RANKING_COMMENT_COUNT.toString(), "" + comments);
        call(service.createCustomObject(session.getToken(), DATA_CLASS, data));
    }

    private static QuickbloxWebservice service() {
        return QuickbloxWrapper.getInstance().getService();
    }

    private static <T> T call(retrofit2.Call<T> call) {
        try {
            retrofit2.Response<T> response = call.execute();
            // The response's toString is the failure message, so a failed request shows its
            // status.
            assertTrue(response.toString(), response.isSuccessful());
            return response.body();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
