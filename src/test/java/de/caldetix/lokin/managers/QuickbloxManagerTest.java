package de.caldetix.lokin.managers;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.LoginHelper;
import de.caldetix.lokin.helpers.QBMessageHelper;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;
import de.caldetix.lokin.models.wrapper.WQueryMap;
import de.caldetix.lokin.webservices.QuickbloxWebservice;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    public void aLikeCountsOncePerUserAndCanBeTakenBack() {
        enterRoom();
        mManager.sendMessageToCurrentRoom(QBMessageHelper.createPublic("Schöne Aussicht"));
        AppFixture.waitFor("the posting", () -> posting("Schöne Aussicht") != null);
        TimelinePostingUser posting = posting("Schöne Aussicht");
        // the author's app creates the posting's like record
        AppFixture.waitForLikes(posting.getMessageId(), "0/false");

        mManager.likeMessage(posting, true);
        AppFixture.waitForLikes(posting.getMessageId(), "1/true");
        mManager.likeMessage(posting, true);
        AppFixture.waitForLikes(posting.getMessageId(), "1/true");

        signOut();
        AppFixture.signIn(mActivity, token("b"));
        mManager.likeMessage(posting, true);
        AppFixture.waitForLikes(posting.getMessageId(), "2/true");
        mManager.likeMessage(posting, false);
        AppFixture.waitForLikes(posting.getMessageId(), "1/false");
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
        return AppFixture.posting(TimelineManager.getInstance(), text);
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
