/*
 * Robolectric tests of the drawer's "Nutzer" screen, run as a signed-in and boarded account. The
 * first test puts partner accounts in the same train, in another train and in no train, then
 * checks which section heading and row count each lands under on the users and favourites tabs,
 * and that tapping a row opens that user's profile. The second test has a partner enter the chat,
 * like a posting and comment on it, then checks that the activity tab lists these newest first,
 * that each row opens its target, and that each row is then gone. The helpers read the pager, its
 * pages, the activity rows and section headings from the live view tree.
 */
package de.caldetix.lokin.users;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.adapters.BaseFragmentStatePagerAdapter;
import de.caldetix.lokin.fragments.MyProfileFragment;
import de.caldetix.lokin.fragments.PostingDetailFragment;
import de.caldetix.lokin.fragments.ProfilePagerFragment;
import de.caldetix.lokin.fragments.TimelineFragment;
import de.caldetix.lokin.fragments.UserFragment;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.QBMessageHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.UserActivityManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.activity.Event;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The drawer's "Nutzer": the users of the train chat, the favourites and the activity.
 * The "Nutzer" of a user neither signed in nor boarded (the sign-in question) is in MainActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {

    /**
     * Feeds login() so that each test's partner accounts get distinct logins.
     */
    @Rule
    public final TestName mTest = new TestName();

    /**
     * Also used to pick this partner's rows out of the activity list, which may show other
     * accounts.
     */
    private static final String BERTA = "Berta Fink";

    private MainActivity mMain;

    @Before
    public void setUp() {
        AppFixture.reset();
        mMain = AppFixture.launch();
        AppFixture.signIn(mMain, login("a"));
        // Boarding here gives the chat that the partners join in both tests.
        AppFixture.board(mMain);
    }

    @Test
    public void theUsersOfTheTrainChatAndTheFavourites() {
        String train = TimelineManager.getInstance().getTrainName();
        Partner bea = Partner.signUp(login("b"), "Bea Kranich");
        // Boards the same train as this phone, so this user is listed under that train's heading.
        bea.board(AppFixture.BOARD_REGION, train);
        Partner carl = Partner.signUp(login("c"), "Carl Ostwind");
        // A different train, which puts this user under "Andere Züge".
        carl.board(AppFixture.BOARD_REGION, "ICE 99");
        // Never boarded, so this user appears only among the favourites, under "Andere".
        Partner dora = Partner.signUp(login("d"), "Dora Lindner");
        // starred on their profiles
        UserManager.getInstance().addFavorite(bea.id, true);
        UserManager.getInstance().addFavorite(dora.id, true);

        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.NUTZER);
        assertTrue(AppFixture.currentFragment() instanceof UserFragment);
        // The first tab is titled with the boarding region.
        assertEquals(AppFixture.BOARD_REGION, pager().getAdapter().getPageTitle(0));
        View roomies = page(0);
        AppFixture.waitFor("the users", () -> AppFixture.findText(roomies, "Carl Ostwind") != null
                && AppFixture.findText(roomies, "Bea Kranich") != null);
        assertEquals(train, section(AppFixture.findText(roomies, "Bea Kranich")));
        assertEquals("Andere Züge", section(AppFixture.findText(roomies, "Carl Ostwind")));

        AppFixture.click(AppFixture.findText(mMain, "Favoriten"));
        View favourites = page(1);
        AppFixture.waitFor("the favourites", () -> AppFixture.findText(favourites, "Dora Lindner") != null
                && AppFixture.findText(favourites, "Bea Kranich") != null);
        // On the favourites tab, the section of boarded favourites shows the region with its
        // count, here 1.
        assertEquals(AppFixture.BOARD_REGION + ": 1 Nutzer", section(AppFixture.findText(favourites, "Bea Kranich")));
        assertEquals("Andere: 1 Nutzer", section(AppFixture.findText(favourites, "Dora Lindner")));
        AppFixture.click(UserScreens.row(AppFixture.findText(favourites, "Dora Lindner")));
        AppFixture.settle();
        assertEquals(dora.id, ((ProfilePagerFragment) AppFixture.currentFragment()).getUserId());
        // not in a train: no last train on the profile
        View root = mMain.getWindow().getDecorView();
        AppFixture.waitFor("the tabs", () -> AppFixture.findText(root, "Profil") != null);
        AppFixture.click(AppFixture.findText(root, "Profil"));
        // This user never boarded, so the profile shows the no-train text.
        assertEquals("Gerade in keinem Zug unterwegs", ((TextView) UserScreens.page(MyProfileFragment.class).getView()
                .findViewById(R.id.fragment_my_profile_train_text)).getText().toString());
    }

    @Test
    public void theActivityNewestFirstEachOpensWhatItTellsOfAndIsThenGone() throws InterruptedException {
        // The chat the posting is sent to; the partner searches it and comments in it.
        String dialog = QuickbloxManager.getInstance().getCurrentDialogId();
        Partner berta = Partner.signUp(login("b"), BERTA);
        berta.board(AppFixture.BOARD_REGION, TimelineManager.getInstance().getTrainName());
        // Entries are counted per partner because other tests' users may share the chat.
        AppFixture.waitFor("Berta entering", () -> entries(berta) == 1);

        // Berta likes the posting before this phone shows it (the timeline keeps like counts for 30 s)
        QuickbloxManager.getInstance().sendMessageToCurrentRoom(QBMessageHelper.createPublic("Wer sitzt im Bordbistro?"));
        String posting = null;
        // Polls up to 200 times at 50 ms, which is about 10 s, until the partner sees the posting.
        for (int i = 0; i < 200 && posting == null; i++) {
            Thread.sleep(50);
            posting = berta.find(dialog, "Wer sitzt im Bordbistro?");
        }
        berta.like(posting);
        String id = posting;
        AppFixture.waitFor("the posting", () -> TimelineManager.getInstance().getMessageWithId(id) != null);
        ListView timeline = (ListView) AppFixture.currentFragment().getView().findViewById(R.id.timeline_list);
        // Selects the posting's row so the timeline shows it; items are compared by identity with
        // the manager's message.
        for (int i = 0; i < timeline.getAdapter().getCount(); i++) {
            if (timeline.getAdapter().getItem(i) == TimelineManager.getInstance().getMessageWithId(id)) {
                timeline.setSelection(i);
            }
        }
        AppFixture.waitFor("the like", () -> entries(berta) == 2);
        // comments have times of whole seconds
        Thread.sleep(1100);
        berta.comment(dialog, posting, "Ich!");
        AppFixture.waitFor("the comment", () -> entries(berta) == 3);

        String like = "mag Deinen Beitrag \"Wer sitzt im Bordbistro?\".";
        String comment = "hat Deinen Beitrag \"Wer sitzt im Bordbistro?\" kommentiert.";
        String entered = "betritt Deinen Zug-Chat.";
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.NUTZER);
        // Newest first: comment, like, then entering.
        assertEquals(Arrays.asList(comment, like, entered), texts(activity()));

        // Opening an entry removes it, so the list shrinks from three rows to two.
        AppFixture.click(activity().get(0));
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof PostingDetailFragment);
        AppFixture.back(mMain);
        assertEquals(Arrays.asList(like, entered), texts(activity()));

        AppFixture.click(activity().get(1));
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof TimelineFragment);
        // Going to the timeline leaves the screen, so the menu item is opened again to see the
        // list.
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.NUTZER);
        assertEquals(Arrays.asList(like), texts(activity()));

        AppFixture.click(activity().get(0));
        UserScreens.page(MyProfileFragment.class);
        assertEquals(berta.id, ((ProfilePagerFragment) AppFixture.currentFragment()).getUserId());
        AppFixture.settle();
        // Opening from the like entry shows the profile's page at index 1.
        assertEquals("the profile page", 1, ((ViewPager) AppFixture.currentFragment().getView()
                .findViewById(R.id.fragment_profile_viewPager)).getCurrentItem());
        // Every one of the partner's entries has been opened and removed.
        assertEquals(0, entries(berta));
    }

    /** The activity entries of the user (other tests' users may be boarded in the same chat). */
    private static int entries(Partner user) {
        int count = 0;
        for (Event event : UserActivityManager.getInstance().getMapList().values()) {
            // Adds 1 only for events whose sender id equals the partner's id.
            count += event.getFromUser().getId() == user.id ? 1 : 0;
        }
        return count;
    }

    private ViewPager pager() {
        return (ViewPager) AppFixture.currentFragment().getView().findViewById(R.id.fragment_user_viewPager);
    }

    /** The view of the page of "Nutzer" at that position. */
    private View page(int position) {
        // Goes through the adapter's getItem to reach the page fragment and its view.
        return ((BaseFragmentStatePagerAdapter) pager().getAdapter()).getItem(position).getView();
    }

    /** Berta's rows on the page shown, "Aktivität", top down. */
    private List<View> activity() {
        // Fails unless the current tab is "Aktivität".
        assertEquals("Aktivität", pager().getAdapter().getPageTitle(pager().getCurrentItem()));
        View page = page(pager().getCurrentItem());
        AppFixture.waitFor("the activity", () -> AppFixture.findText(page, BERTA) != null);
        ViewGroup list = (ViewGroup) page.findViewById(R.id.user_listView);
        List<View> rows = new ArrayList<>();
        // Only the list's current child views are searched, and rows stay in list order.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppFixture.findText(list.getChildAt(i), BERTA) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static List<String> texts(List<View> rows) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            // Each activity row's message text; its order follows the rows.
            texts.add(((TextView) row.findViewById(R.id.user_list_state_msg)).getText().toString());
        }
        return texts;
    }

    /**
     * The heading of the section the user's name is in, with the count when it shows one
     * ("heading: count"). The count must be the number of rows of the section.
     */
    private static String section(View name) {
        View row = name;
        // Climbs until the grandparent is the user list, so list is one entry of that list and row
        // is a child of it.
        while (((View) row.getParent().getParent()).getId() != R.id.user_listView) {
            row = (View) row.getParent();
        }
        ViewGroup list = (ViewGroup) row.getParent();
        ViewGroup container = (ViewGroup) list.getParent();
        int rows = 0;
        View head = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // A child with a headline is the section's head; a child with a name is a user row,
            // and only those are counted.
            if (list.getChildAt(i).findViewById(R.id.user_list_headline) != null) {
                head = list.getChildAt(i);
            } else if (list.getChildAt(i).findViewById(R.id.user_list_name) != null) {
                rows++;
            }
        }
        // When the entry has no head of its own, the heading is the sibling just before it in the
        // user list.
        if (head == null) {
            head = container.getChildAt(container.indexOfChild(list) - 1);
        }
        String count = ((TextView) head.findViewById(R.id.user_list_count)).getText().toString();
        assertEquals(rows + " Nutzer", count);
        String headline = ((TextView) head.findViewById(R.id.user_list_headline)).getText().toString();
        // The count is added only when the head sits inside the entry: a head and one row give
        // "Andere: 1 Nutzer", and a head outside gives the bare headline.
        return head.getParent() == list ? headline + ": " + count : headline;
    }

    private String login(String user) {
        // For example, test "x" and user "b" give "u14u-x-b".
        return "u14u-" + mTest.getMethodName() + "-" + user;
    }
}
