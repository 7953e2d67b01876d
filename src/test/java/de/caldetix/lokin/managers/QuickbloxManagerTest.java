package de.caldetix.lokin.managers;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.adapters.TimelineBaseAdapter;
import de.caldetix.lokin.helpers.LoginHelper;
import de.caldetix.lokin.helpers.QBMessageHelper;
import de.caldetix.lokin.models.Ranking;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;
import de.caldetix.lokin.models.wrapper.WQueryMap;
import de.caldetix.lokin.webservices.QuickbloxWebservice;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The chat jobs through QuickbloxManager and UserManager, called as the screens call them, against
 * the replacement chat backend. Each test signs in users of its own through the DB sign-in and uses
 * a room of its own (the server lives as long as the JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class QuickbloxManagerTest {
    private static final QuickbloxManager.DataKey MESSAGES = QuickbloxManager.DataKey.RANKING_MESSAGE_COUNT;

    @Rule
    public final TestName mTest = new TestName();

    private MainActivity mActivity;
    private QuickbloxManager mManager;

    @Before
    public void startSignedIn() {
        AppFixture.reset();
        mActivity = AppFixture.launch();
        AppFixture.signIn(mActivity, token("a"));
        mManager = QuickbloxManager.getInstance();
    }

    @Test
    public void aPostingComesBackOntoTheTimelineAndInTheHistory() {
        enterRoom();
        mManager.sendMessageToCurrentRoom(QBMessageHelper.createPublic("Wer hat Kaffee?", "Bordbistro"));
        AppFixture.waitFor("the posting", () -> posting("Wer hat Kaffee?") != null);
        TimelinePostingUser posting = posting("Wer hat Kaffee?");
        assertEquals(UserManager.getInstance().getCurrentUserId(), posting.getUserId());
        assertEquals("Bordbistro", posting.getTopic());
        assertEquals(mManager.getCurrentDialogId(), posting.getDialogId());

        // a new timeline reloads the room's history up to now (no poll brings the posting back
        // meanwhile: none is on its way and the clock stands)
        AppFixture.waitForRequests();
        TimelineManager.getInstance().reset();
        int[] count = {-1};
        mManager.loadHistory(loaded -> count[0] = loaded, new Date(System.currentTimeMillis() + 2000));
        AppFixture.waitForRequests();
        assertEquals(1, count[0]);
        assertEquals(posting.getMessageId(), posting("Wer hat Kaffee?").getMessageId());
    }

    @Test
    public void aLikeCountsOncePerUserAndCanBeTakenBack() {
        enterRoom();
        mManager.sendMessageToCurrentRoom(QBMessageHelper.createPublic("Schöne Aussicht"));
        AppFixture.waitFor("the posting", () -> posting("Schöne Aussicht") != null);
        TimelinePostingUser posting = posting("Schöne Aussicht");
        // the author's app creates the posting's like record
        waitForLikes(posting, 0, false);

        mManager.likeMessage(posting, true);
        waitForLikes(posting, 1, true);
        mManager.likeMessage(posting, true);
        waitForLikes(posting, 1, true);

        signOut();
        AppFixture.signIn(mActivity, token("b"));
        mManager.likeMessage(posting, true);
        waitForLikes(posting, 2, true);
        mManager.likeMessage(posting, false);
        waitForLikes(posting, 1, false);
    }

    @Test
    public void favoritesSurviveANewSession() {
        // as on a profile: mark the user as a favorite, then sync
        UserManager.getInstance().addFavorite(42, true);
        mManager.syncFavorites();
        AppFixture.waitFor("the favorites sent", () -> !UserManager.getInstance().isFavoritesChanged());

        signOut();
        assertFalse(UserManager.getInstance().isUserFavorite(42));
        AppFixture.signIn(mActivity, token("a"));
        assertTrue(UserManager.getInstance().isUserFavorite(42));
    }

    @Test
    public void theRankingWindowAroundTheCurrentUser() {
        // values no other test gives, so only these users rank next to the current one; other
        // tests' users may rank above them all, so ranks are checked relative to the own one
        int me = UserManager.getInstance().getCurrentUserId();
        int[][] others = {{900001, 100050}, {900002, 100040}, {900003, 100030}, {900004, 100025}, {900005, 100020}};
        for (int[] other : others) {
            mManager.changeRankingValue(other[0], MESSAGES, other[1]);
        }
        mManager.changeRankingValue(me, MESSAGES, 100025);
        Ranking[] mine = new Ranking[1];
        // each value is sent by a request of its own
        AppFixture.waitFor("the rankings", () -> {
            for (int[] other : others) {
                if (ranking(other[0]).getValue(MESSAGES) != other[1]) {
                    return false;
                }
            }
            Ranking ranking = ranking(me);
            mine[0] = ranking;
            return ranking.getValue(MESSAGES) == 100025;
        });
        int rank = mine[0].getRank(MESSAGES);

        // above: the nearest first; below: the ones with as much or less, the nearest first
        assertEquals("900003:" + (rank - 1) + ":100030 900002:" + (rank - 2) + ":100040 900001:" + (rank - 3) + ":100050",
                ranks(mine[0], true, 3));
        assertEquals("900004:" + rank + ":100025 900005:" + (rank + 2) + ":100020", ranks(mine[0], false, 2));
    }

    @Test
    public void offlineStopsTheRoomAndBackOnlineBringsWhatWasMissed() {
        enterRoom();
        AppFixture.dropConnection(mActivity);
        assertTrue(mManager.isOffline());
        // a poll still on its way ends first
        sleep(300);
        AppFixture.idle();
        postAs(token("b"), "Verspätung in Fulda");
        AppFixture.advance(20000);
        sleep(300);
        AppFixture.idle();
        assertNull(posting("Verspätung in Fulda"));

        AppFixture.restoreConnection(mActivity);
        assertFalse(mManager.isOffline());
        AppFixture.waitFor("the missed posting", () -> posting("Verspätung in Fulda") != null);
        assertNotEquals(UserManager.getInstance().getCurrentUserId(), posting("Verspätung in Fulda").getUserId());
    }

    /*
     * Helpers
     */

    /** The DB sign-in token of this test's user a or b. */
    private String token(String user) {
        return "chat-" + mTest.getMethodName() + "-" + user;
    }

    /** Logs out as "Abmelden" on the profile does. */
    private void signOut() {
        DbSsoManager.getInstance().logout();
        mActivity.mNavigationDrawerFragment.resetUserMenuItem();
        AppFixture.waitFor("the anonymous user", () -> mManager.isChatLoggedIn()
                && UserManager.getInstance().getUserState() == UserManager.UserState.UNREGISTERED);
    }

    /** Enters this test's train room as LoadChatFragment does. */
    private void enterRoom() {
        Boolean[] ready = new Boolean[1];
        mManager.enterRoomByName("ICE " + mTest.getMethodName(), successful -> ready[0] = successful);
        AppFixture.waitFor("the room", () -> ready[0] != null);
        assertTrue(ready[0]);
    }

    /** The user posting with that text the timeline shows, or null. */
    private static TimelinePostingUser posting(String text) {
        TimelineBaseAdapter adapter = TimelineManager.getInstance().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof TimelinePostingUser
                    && text.equals(((TimelinePostingUser) adapter.getItem(i)).getText())) {
                return (TimelinePostingUser) adapter.getItem(i);
            }
        }
        return null;
    }

    /** Asks for the like count, as the timeline does, until it is the expected one. */
    private void waitForLikes(TimelinePostingUser posting, int count, boolean liked) {
        AppFixture.waitFor(count + " likes", () -> {
            String[] answer = new String[1];
            mManager.getLikeCount(posting.getMessageId(), (c, l) -> answer[0] = c + "/" + l);
            for (int i = 0; i < 50 && answer[0] == null; i++) {
                sleep(10);
                AppFixture.idle();
            }
            return (count + "/" + liked).equals(answer[0]);
        });
    }

    private Ranking ranking(int userId) {
        Ranking[] ranking = new Ranking[1];
        mManager.getRanking(userId, loaded -> ranking[0] = loaded);
        AppFixture.waitFor("the ranking", () -> ranking[0] != null);
        return ranking[0];
    }

    /** "userId:rank:value" of the first n users of the first page above (up) or below the user. */
    private String ranks(Ranking mine, boolean up, int n) {
        ArrayList<Ranking.UserRank> list = new ArrayList<>();
        boolean[] loaded = {false};
        mManager.getRankingPart(MESSAGES, mine, 1, up, false, (ranks, page) -> {
            list.addAll(ranks);
            loaded[0] = true;
        });
        AppFixture.waitFor("the ranking part", () -> loaded[0]);
        StringBuilder text = new StringBuilder();
        for (Ranking.UserRank rank : list.subList(0, Math.min(n, list.size()))) {
            text.append(text.length() > 0 ? " " : "").append(rank.getUserId()).append(':').append(rank.getRank())
                    .append(':').append(rank.getValue());
        }
        return text.toString();
    }

    /** Another user's phone: signs up and posts to the current room through the chat backend's API. */
    private void postAs(String login, String text) {
        QuickbloxWebservice service = QuickbloxWrapper.getInstance().getService();
        String password = LoginHelper.md5(login + mActivity.getString(R.string.password_salt));
        try {
            WQueryMap user = new WQueryMap();
            user.put("user[login]", login);
            user.put("user[password]", password);
            service.signUp(service.createSession(null, null).execute().body().getSession().getToken(), user).execute();
            WQueryMap message = new WQueryMap();
            message.put("chat_dialog_id", mManager.getCurrentDialogId());
            message.put("message", text);
            message.put(QuickbloxManager.DataKey.TYPE.toString(), QuickbloxManager.MessageType.PUBLIC.toString());
            String token = service.createSession(login, password).execute().body().getSession().getToken();
            assertTrue(service.injectMessage(token, message).execute().isSuccessful());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
