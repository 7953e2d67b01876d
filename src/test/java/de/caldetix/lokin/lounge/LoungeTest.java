/*
 * Robolectric tests of the lounges, driving MainActivity through AppFixture while other users'
 * posts are injected by postAs straight into the chat backend's REST service. postAs signs a user
 * up, opens a session, finds or creates the public group dialog named by the lounge id and injects
 * each text. Navigation goes through enterLounge and enteredLounge, which wait for the
 * LoungeFragment and its view, for the loading row to finish and for open requests, then check the
 * title. Item texts are read from LoungeManager's adapter, top to bottom.
 */
package de.caldetix.lokin.lounge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quickblox.chat.model.QBDialogType;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.InputFragment;
import de.caldetix.lokin.fragments.LoadLoungeFragment;
import de.caldetix.lokin.fragments.LoungeFragment;
import de.caldetix.lokin.fragments.SelectLoungeFragment;
import de.caldetix.lokin.fragments.UserOnBoardingScreen;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.managers.LoungeManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.QuickbloxWrapper;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.timeline.TimelinePosting;
import de.caldetix.lokin.models.timeline.TimelinePostingLoungeWelcome;
import de.caldetix.lokin.models.timeline.TimelinePostingLounges;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;
import de.caldetix.lokin.models.wrapper.WDialog;
import de.caldetix.lokin.models.wrapper.WQueryMap;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The lounges of lounges.json, listed from the drawer or the timeline's teaser, entered,
 * read, paged back and written to. The chat backend lives as long as the JVM: the tests look for
 * texts of their own, and only the paging test posts to "Reisetipps".
 */
@RunWith(RobolectricTestRunner.class)
public class LoungeTest {
    /**
     * Set fresh by each test's setUp.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        AppFixture.reset();
        mMain = AppFixture.launch();
    }

    @Test
    public void theDrawerListsTheActiveLoungesAndARowEntersItsRoom() {
        // Posted before entering, so the lounge's first load must bring these two texts.
        postAs("lounge-list-other", "lounge-pendler", "Wer fährt morgen nach Kassel?", "Der 7:12 fällt aus");

        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.LOUNGE);
        assertTrue(AppFixture.currentFragment() instanceof SelectLoungeFragment);
        // The container's children include the divider rows, so the lounges sit at indexes 0, 2
        // and 4.
        ViewGroup rows = (ViewGroup) mMain.findViewById(R.id.fragment_lounge_container);
        // the inactive Fußball-Lounge gets no row; dividers between the rows
        assertEquals(Arrays.asList("Pendler-Lounge", "-", "DB Service", "-", "Reisetipps"), rowTitles(rows));
        // Child 2 is the "DB Service" row, whose avatar must be shown.
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.timeline_db_lounge_avatar).getVisibility());

        // the loading screen first
        rows.getChildAt(0).performClick();
        // Checked before waiting: the loading screen comes before the lounge itself.
        assertTrue(AppFixture.currentFragment() instanceof LoadLoungeFragment);
        enteredLounge("Pendler-Lounge");
        // the welcome posting below the latest posts, oldest first
        assertEquals(Arrays.asList("Wer fährt morgen nach Kassel?", "Der 7:12 fällt aus",
                "Willkommen in der Pendler-Lounge! Tauscht Euch hier über Eure täglichen Strecken aus."),
                texts().subList(texts().size() - 3, texts().size()));
        // The last adapter item, index size - 1, is the welcome posting's own type, not a user
        // posting.
        assertTrue(LoungeManager.getInstance().getAdapter().getItem(texts().size() - 1)
                instanceof TimelinePostingLoungeWelcome);

        // the title leads back to the list
        AppFixture.click(mMain.getSupportActionBar().getCustomView().findViewById(R.id.custom_action_bar_title_wrapper));
        // Settle lets the fragment change from the title click take effect before the check.
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof SelectLoungeFragment);
        assertEquals("Lokin-Lounge", AppFixture.title(mMain));
    }

    @Test
    public void loadOlderPagesBackTenPostsAtATime() {
        // Eleven tips, one more than a page of ten.
        String[] tips = new String[11];
        for (int i = 0; i < tips.length; i++) {
            tips[i] = "Tipp " + (i + 1);
        }
        postAs("lounge-paging-other", "lounge-reisetipps", tips);

        // Row 4 is "Reisetipps", counting the dividers at 1 and 3.
        enterLounge(4, "Reisetipps");
        // The first page holds the newest ten: "Tipp 2" to "Tipp 11" at indexes 0 to 9, with "Tipp
        // 1" left for the older page.
        assertEquals(Arrays.asList(tips).subList(1, 11), texts().subList(0, 10));
        AppFixture.click(reloadView());
        // After loading, "Tipp 1" is at index 0, ahead of the ten already shown.
        AppFixture.waitFor("the older posts", () -> texts().get(0).equals("Tipp 1"));
        // fewer than ten older ones: nothing more to load
        assertEquals(null, reloadView());
    }

    @Test
    public void plusLeadsToTheSignInAndThenWritesAPostThatStaysInItsLounge() {
        // Row 2 is "DB Service".
        enterLounge(2, "DB Service");
        // Without a signed-in user, plus leads to the onboarding screen instead of the input.
        AppFixture.click(mMain, R.id.timeline_add);
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof UserOnBoardingScreen);
        AppFixture.click(mMain, R.id.fragment_user_on_boarding_create_device_user);
        AppFixture.settle();
        // The SSO callback for "lounge-writer" completes the sign-in begun by the button above.
        AppFixture.openInLoginPage(AppFixture.currentFragment(), AppFixture.ssoCallback("lounge-writer", true));
        // Both must hold: chat logged in and the user registered.
        AppFixture.waitFor("the sign-in", () -> QuickbloxManager.getInstance().isChatLoggedIn()
                && UserManager.getInstance().getUserState() == UserManager.UserState.REGISTERED);
        AppFixture.settle();

        // the sign-in goes on to the input
        assertTrue(AppFixture.currentFragment() instanceof InputFragment);
        ((EditText) mMain.findViewById(R.id.input_text)).setText("Gibt es im ICE 578 WLAN?");
        // Submit is in the action bar's custom view, not in the fragment.
        AppFixture.click(mMain.getSupportActionBar().getCustomView().findViewById(R.id.custom_action_bar_submit));
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof LoungeFragment);
        AppFixture.waitFor("the post", () -> posting("Gibt es im ICE 578 WLAN?") != null);
        // The post must carry the signed-in user's id.
        assertEquals(UserManager.getInstance().getCurrentUserId(), posting("Gibt es im ICE 578 WLAN?").getUserId());
        // one's own post is no news
        assertEquals(View.GONE, mMain.findViewById(R.id.main_new_lounge_posts_indicator).getVisibility());

        // back to the list, where the phone changes networks (the poll starts anew), and on into another
        // lounge just before the next poll of this one: that lounge shows its own postings only
        AppFixture.click(mMain.getSupportActionBar().getCustomView().findViewById(R.id.custom_action_bar_title_wrapper));
        AppFixture.settle();
        // The network change restarts the lounge poll.
        AppFixture.restoreConnection(mMain);
        AppFixture.waitForRequests();
        // 4800 ms puts the next click just before this lounge's next poll; the 5000 ms after
        // entering the other lounge lets any due poll run.
        AppFixture.advance(4800);
        // Child 0 is "Pendler-Lounge".
        AppFixture.click(((ViewGroup) mMain.findViewById(R.id.fragment_lounge_container)).getChildAt(0));
        enteredLounge("Pendler-Lounge");
        AppFixture.advance(5000);
        AppFixture.waitForRequests();
        // The "DB Service" post must not turn up in the "Pendler-Lounge" adapter.
        assertNull(posting("Gibt es im ICE 578 WLAN?"));
    }

    @Test
    public void theTimelinesLoungeTeaserOpensALounge() {
        AppFixture.board(mMain);
        // scrolled to the lounges teaser
        ListView timeline = list();
        // Every item is checked, so with several teasers the last one is selected.
        for (int i = 0; i < timeline.getCount(); i++) {
            if (timeline.getItemAtPosition(i) instanceof TimelinePostingLounges) {
                timeline.setSelection(i);
            }
        }
        // Idle lets the list lay out the selected rows before the text is searched.
        AppFixture.idle();
        View teaser = AppFixture.findText(mMain, "Reisetipps");
        // Climbs from the text view to the nearest ancestor that has a click listener, the
        // clickable teaser.
        while (!teaser.hasOnClickListeners()) {
            teaser = (View) teaser.getParent();
        }
        AppFixture.click(teaser);
        enteredLounge("Reisetipps");
        // The last item is this lounge's welcome text.
        assertEquals("Willkommen bei den Reisetipps! Verratet Euch die schönsten Ziele an der Strecke.",
                texts().get(texts().size() - 1));
    }

    @Test
    public void postsOfOthersShowTheNewPostsIndicatorUntilTheEndIsReached() {
        // Row 0 is "Pendler-Lounge".
        enterLounge(0, "Pendler-Lounge");
        View indicator = mMain.findViewById(R.id.main_new_lounge_posts_indicator);
        // Hidden while nothing new has come in.
        assertEquals(View.GONE, indicator.getVisibility());

        postAs("lounge-indicator-other", "lounge-pendler", "Stau auf der A7", "Zug steht in Göttingen",
                "Weiter geht's", "Ankunft +20");
        // Waiting for the last of the four posts means all have arrived.
        AppFixture.waitFor("the new posts", () -> posting("Ankunft +20") != null);
        AppFixture.idle();
        // Posts of another user, unseen below, show the indicator.
        assertEquals(View.VISIBLE, indicator.getVisibility());

        ListView list = list();
        list.smoothScrollToPosition(list.getCount() - 1);
        AppFixture.settle();
        // Two settle passes before checking that reaching the end hides the indicator.
        AppFixture.settle();
        assertEquals(View.GONE, indicator.getVisibility());
    }

    /*
     * Helpers
     */

    /** Drawer "Lokin-Lounge", then the row of the lounge; waits for the lounge's screen. */
    private void enterLounge(int row, String title) {
        // The row index counts dividers too.
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.LOUNGE);
        AppFixture.click(((ViewGroup) mMain.findViewById(R.id.fragment_lounge_container)).getChildAt(row));
        enteredLounge(title);
    }

    private void enteredLounge(String title) {
        // Both are needed: the fragment can be current before its view exists.
        AppFixture.waitFor("the lounge", () -> AppFixture.currentFragment() instanceof LoungeFragment
                && AppFixture.currentFragment().getView() != null);
        // Done when there is no reload row or its progress is no longer shown.
        AppFixture.waitFor("its posts", () -> reloadView() == null
                || reloadView().findViewById(R.id.timeline_item_reload_progress).getVisibility() != View.VISIBLE);
        // a network change also ends the progress: the history itself has answered too
        AppFixture.waitForRequests();
        AppFixture.settle();
        // The title confirms which lounge was entered.
        assertEquals(title, AppFixture.title(mMain));
    }

    private ListView list() {
        // Throws if the current fragment has no view.
        return (ListView) AppFixture.currentFragment().getView().findViewById(R.id.timeline_list);
    }

    /** The "load older" row above the posts, or null once there is nothing more to load. */
    private View reloadView() {
        ListView list = list();
        // Fewer than two headers means no reload row; otherwise header position 1 holds it, built
        // anew by the adapter and read through its first child.
        return list.getHeaderViewsCount() < 2 ? null : ((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(0);
    }

    /** The texts of the lounge's items, top to bottom. */
    private static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < LoungeManager.getInstance().getAdapter().getCount(); i++) {
            // Each item must be a TimelinePosting or the cast fails.
            texts.add(((TimelinePosting) LoungeManager.getInstance().getAdapter().getItem(i)).getText());
        }
        return texts;
    }

    private static TimelinePostingUser posting(String text) {
        // Looks the posting up among LoungeManager's items.
        return AppFixture.posting(LoungeManager.getInstance(), text);
    }

    /** Row titles of the lounge list, "-" for a divider. */
    private static List<String> rowTitles(ViewGroup rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A row without a title view counts as a divider.
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.item_lounge_title);
            titles.add(title != null ? title.getText().toString() : "-");
        }
        return titles;
    }

    /** Another user's phone: signs up and posts to the lounge's room through the chat backend's API. */
    private static void postAs(String login, String loungeId, String... texts) {
        QuickbloxWebservice service = QuickbloxWrapper.getInstance().getService();
        try {
            WQueryMap user = new WQueryMap();
            user.put("user[login]", login);
            user.put("user[password]", login);
            // Sign-up runs under a session without a login, and its response is not checked, so a
            // login already created earlier in the JVM still goes on.
            service.signUp(service.createSession(null, null).execute().body().getSession().getToken(), user).execute();
            // The password is the login itself.
            String token = service.createSession(login, login).execute().body().getSession().getToken();
            WQueryMap name = new WQueryMap();
            name.put("name", loungeId);
            // Looks up public group dialogs by the lounge id as name.
            List<WDialog> dialogs = service.getDialogs(token, QBDialogType.PUBLIC_GROUP.getCode(), name)
                    .execute().body().getItems();
            // No dialog yet: the first poster creates it as a public group with that name.
            if (dialogs.isEmpty()) {
                name.put("type", "" + QBDialogType.PUBLIC_GROUP.getCode());
                dialogs = Arrays.asList(service.createDialog(token, name).execute().body());
            }
            for (String text : texts) {
                WQueryMap message = new WQueryMap();
                // Each text goes to the first dialog found.
                message.put("chat_dialog_id", dialogs.get(0).getId());
                message.put("message", text);
                // The type key marks each message as public.
                message.put(QuickbloxManager.DataKey.TYPE.toString(), QuickbloxManager.MessageType.PUBLIC.toString());
                // Every injection must succeed.
                assertTrue(service.injectMessage(token, message).execute().isSuccessful());
            }
        } catch (IOException e) {
            // IOException is turned into an AssertionError, failing the test without a throws
            // clause.
            throw new AssertionError(e);
        }
    }
}
