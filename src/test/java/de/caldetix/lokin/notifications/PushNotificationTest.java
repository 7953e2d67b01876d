/*
 * Robolectric tests that simulate a push by broadcasting an intent shaped like the push service's
 * delivery to the application. They then read the posted notification from the shadow
 * NotificationManager, whose id is the push type's number. A tap is simulated by taking the
 * notification's contentIntent and either passing it to the running MainActivity's onNewIntent or
 * using it to create a new MainActivity. setUp signs in a user named after the test method. The
 * private-message test takes the real push event stored by the chat backend instead of building
 * one. Other users are created through the backend's REST service and never through the app's UI.
 */
package de.caldetix.lokin.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.ChatOneToOneFragment;
import de.caldetix.lokin.fragments.ConnectFragment;
import de.caldetix.lokin.fragments.NewsFragment;
import de.caldetix.lokin.fragments.PostingDetailFragment;
import de.caldetix.lokin.fragments.ProfilePagerFragment;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.QBMessageHelper;
import de.caldetix.lokin.managers.DbSsoManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.QuickbloxManager.PushType;
import de.caldetix.lokin.managers.QuickbloxWrapper;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.PrivateChatMessage;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;
import de.caldetix.lokin.models.wrapper.WQueryMap;
import de.caldetix.lokin.webservices.QuickbloxWebservice;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push of each type reaches the app through the push service's broadcast, shows as a
 * notification, and tapping it opens the matching screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * The action the Google push service uses to broadcast an incoming message; the app's push
     * receiver has to accept it for these tests to pass.
     */
    private static final String PUSH_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Supplies the running method's name, used in the login and in posting texts so each test's
     * data can be told apart in the shared backend.
     */
    @Rule
    public final TestName mTest = new TestName();

    private MainActivity mMain;

    @Before
    public void setUp() {
        AppFixture.reset();
        mMain = AppFixture.launch();
        AppFixture.signIn(mMain, "push-" + mTest.getMethodName());
    }

    @Test
    public void aPrivateMessageOpensTheChatWithTheSenderOnceTheChatIsConnected() throws IOException {
        // another user of the app writes to this one: the chat backend keeps the push event
        int receiver = UserManager.getInstance().getCurrentUserId();
        signOut();
        AppFixture.signIn(mMain, "push-private-sender");
        int sender = UserManager.getInstance().getCurrentUserId();
        QuickbloxManager.getInstance().sendPrivateMessage(receiver,
                new PrivateChatMessage("1", sender, new Date(), "Hallo, sitzt du auch im ICE?"));
        // A one-element array because the waitFor lambda can only capture effectively final
        // locals; the lambda stores the event it finds there.
        JsonObject[] event = new JsonObject[1];
        AppFixture.waitFor("the push event", () -> (event[0] = pushEventFor(receiver)) != null);
        signOut();
        // Signs back in as this test's own user, so the push is received by its addressee.
        AppFixture.signIn(mMain, "push-" + mTest.getMethodName());

        // the push service delivers it
        Intent push = new Intent(PUSH_ACTION).addCategory("de.caldetix.lokin");
        // The event's "message" field is itself a JSON string. Its fields become string extras,
        // and a JSON null becomes a null extra.
        for (Map.Entry<String, JsonElement> field : JsonParser.parseString(
                event[0].get("message").getAsString()).getAsJsonObject().entrySet()) {
            push.putExtra(field.getKey(), field.getValue().isJsonNull() ? null : field.getValue().getAsString());
        }
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        AppFixture.idle();
        Notification notification = notification(PushType.PRIVATE);
        assertEquals("Lokin", text(notification, R.id.title));
        assertEquals("Hallo, sitzt du auch im ICE?", text(notification, R.id.text));

        // the app is started anew from the notification: it waits for the chat
        AppFixture.reset();
        // Only create() runs at first, so the next assertions see the state before start and
        // resume: the connect screen titled "Verbinde...".
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, tap(notification)).create();
        mMain = started.get();
        assertTrue(AppFixture.currentFragment() instanceof ConnectFragment);
        assertEquals("Verbinde...", AppFixture.title(mMain));
        started.start().postCreate(null).resume().visible();
        AppFixture.waitFor("the chat", () -> AppFixture.currentFragment() instanceof ProfilePagerFragment);
        // Page 0 of the sender's profile is the one a private message leads to.
        assertProfile(sender, 0);
    }

    @Test
    public void aLikeOpensTheLikersProfile() throws IOException {
        // A freshly signed-up user, so the profile the notification opens belongs to a real
        // account.
        int liker = signUp("push-liker");
        push(PushType.LIKE, liker, "m1", "d1", "Schöne Aussicht");
        open(notification(PushType.LIKE));

        AppFixture.waitFor("the profile", () -> AppFixture.currentFragment() instanceof ProfilePagerFragment);
        // For a like, the profile opens on page 1.
        assertProfile(liker, 1);
    }

    @Test
    public void aCommentOnTheUsersPostingOrOneTheyCommentedOpensThePosting() {
        TimelinePostingUser posting = postInTrainRoom("Wer hat Kaffee?");
        // Both comment types go to the same posting; going back after each one returns to the
        // screen the next push starts from.
        for (PushType type : new PushType[]{PushType.COMMENT, PushType.COMMENT_INVOLVED}) {
            push(type, 1, posting.getMessageId(), posting.getDialogId(), "Ich!");
            open(notification(type));
            AppFixture.waitFor(type + ": the posting", () -> AppFixture.currentFragment() instanceof PostingDetailFragment);
            assertPostingShown(posting);
            AppFixture.back(mMain);
        }
    }

    @Test
    public void aPostingOpensItWhenTheTrainChatHoldsIt() {
        TimelinePostingUser posting = postInTrainRoom("Verspätung in Fulda");
        push(PushType.POSTING, 1, posting.getMessageId(), posting.getDialogId(), "Verspätung in Fulda");
        open(notification(PushType.POSTING));
        // No wait is needed here: open() has already idled and settled, and assertPostingShown
        // waits for the text itself.
        assertPostingShown(posting);
        AppFixture.back(mMain);

        // a posting the train chat does not hold: the app stays where it is
        Object before = AppFixture.currentFragment();
        // A message id the timeline does not contain.
        push(PushType.POSTING, 1, "unknown-posting", posting.getDialogId(), "Weg");
        open(notification(PushType.POSTING));
        // assertSame compares instances, so even a new fragment of the same class would fail the
        // check.
        assertSame(before, AppFixture.currentFragment());
    }

    @Test
    public void newsOpenTheNews() {
        push(PushType.NEWS, 0, null, null, "Neu bei Inside Bahn");
        open(notification(PushType.NEWS));
        assertTrue(AppFixture.currentFragment() instanceof NewsFragment);
        assertEquals("Inside Bahn", AppFixture.title(mMain));
        // the feed the screen loads arrives within this test
        AppFixture.waitForRequests();
    }

    @Test
    public void pushesTheSettingsSwitchOffOrOfTheOpenChatAreNotShown() throws IOException {
        // "Jemand mag meinen Beitrag" switched off in the settings
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.EINSTELLUNGEN);
        // Toggles the like switch on the settings screen; the like push that follows must then
        // post no notification.
        AppFixture.click(mMain, R.id.settings_switch_like);
        AppFixture.back(mMain);
        push(PushType.LIKE, 1, "m1", "d1", "Like");
        assertNull(notification(PushType.LIKE));

        // the service's other messages are not shown
        Intent deleted = pushIntent(PushType.PRIVATE, 1, null, null, "");
        // "deleted_messages" is the push service's notice that messages were dropped on its side.
        // It carries no content to show, so no notification is expected.
        deleted.putExtra("message_type", "deleted_messages");
        RuntimeEnvironment.getApplication().sendBroadcast(deleted);
        AppFixture.idle();
        assertNull(notification(PushType.PRIVATE));

        // the chat with the sender is on screen
        int sender = signUp("push-open-chat");
        push(PushType.PRIVATE, sender, null, null, "Erste");
        open(notification(PushType.PRIVATE));
        // Waits until the open chat's static active-user id is the sender's.
        AppFixture.waitFor("the chat", () -> ChatOneToOneFragment.ACTIVE_CHAT_USER_ID == sender);
        // Clears the first message's notification, so a null afterwards can only mean the second
        // message was not shown.
        notifications().cancelAll();
        push(PushType.PRIVATE, sender, null, null, "Zweite");
        assertNull(notification(PushType.PRIVATE));
    }

    /*
     * The push service and the notification
     */

    /**
     * The push as the push service broadcasts it, with the fields QuickbloxManager.sendPush sends
     * (the service holds the permission the receiver asks of senders).
     */
    private static Intent pushIntent(PushType type, int from, String messageId, String dialogId, String message) {
        Intent intent = new Intent(PUSH_ACTION).addCategory("de.caldetix.lokin");
        // Every value is sent as a string, e.g. type and uid are turned into strings by
        // concatenation with "".
        intent.putExtra("type", "" + type.getType());
        intent.putExtra("uid", "" + from);
        intent.putExtra("mid", messageId);
        // The dialog id's key comes from the DataKey enum's toString, while the other keys are
        // literals.
        intent.putExtra(QuickbloxManager.DataKey.PUSH_DID.toString(), dialogId);
        intent.putExtra("message", message);
        return intent;
    }

    private static void push(PushType type, int from, String messageId, String dialogId, String message) {
        RuntimeEnvironment.getApplication().sendBroadcast(pushIntent(type, from, messageId, dialogId, message));
        // Idling runs the receiver and whatever it posts before the caller looks for a
        // notification.
        AppFixture.idle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification of that push type, or null. */
    private static Notification notification(PushType type) {
        // Returns the notification posted with this id and no tag, or null if none was posted.
        return shadowOf(notifications()).getNotification(type.getType());
    }

    private static String text(Notification notification, int id) {
        Context app = RuntimeEnvironment.getApplication();
        // Inflated into a throwaway FrameLayout so the layout gets a parent's layout params.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the notification: the intent the system starts. */
    private static Intent tap(Notification notification) {
        // Gives a clear failure message here, where a null notification would otherwise fail with
        // a NullPointerException on the next line.
        assertTrue("no notification", notification != null);
        // The saved intent is the one the system would deliver when the notification's
        // PendingIntent is sent.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Taps the notification while the app runs: the running MainActivity gets the intent. */
    private void open(Notification notification) {
        // onNewIntent is not public, so it is called by reflection with the tapped intent, as the
        // system delivers it to an activity that is already running.
        ReflectionHelpers.callInstanceMethod(mMain, "onNewIntent", ClassParameter.from(Intent.class, tap(notification)));
        AppFixture.idle();
        AppFixture.settle();
    }

    /*
     * Screens and data
     */

    private void assertProfile(int userId, int page) {
        AppFixture.settle();
        ProfilePagerFragment profile = (ProfilePagerFragment) AppFixture.currentFragment();
        assertEquals(userId, profile.getUserId());
        ViewPager pager = (ViewPager) profile.getView().findViewById(R.id.fragment_profile_viewPager);
        // The profile pager gets its adapter later, so the current page is only checked after the
        // adapter is set and the UI has settled.
        AppFixture.waitFor("the pages", () -> pager.getAdapter() != null);
        AppFixture.settle();
        assertEquals(page, pager.getCurrentItem());
    }

    private static void assertPostingShown(TimelinePostingUser posting) {
        PostingDetailFragment detail = (PostingDetailFragment) AppFixture.currentFragment();
        assertEquals(posting.getMessageId(), detail.getParentId());
        // The posting's text is loaded after the screen opens, so the check waits for it to appear
        // rather than reading it at once.
        AppFixture.waitFor("the posting's text", () -> AppFixture.findText(detail.getView(), posting.getText()) != null);
    }

    /** Signs out as "Abmelden" on the profile does. */
    private void signOut() {
        DbSsoManager.getInstance().logout();
        mMain.mNavigationDrawerFragment.resetUserMenuItem();
        // Done once the chat has logged in again and the user state is UNREGISTERED.
        AppFixture.waitFor("the anonymous user", () -> QuickbloxManager.getInstance().isChatLoggedIn()
                && UserManager.getInstance().getUserState() == UserManager.UserState.UNREGISTERED);
    }

    /** The last push event the chat backend keeps for the user, or null. */
    private static JsonObject pushEventFor(int userId) {
        try {
            // The backend's event list on the fixture server, authorized with the signed-in
            // session's token.
            HttpURLConnection connection = (HttpURLConnection) new URL(AppFixture.server() + "/"
                    + "api.chat.example/events.json").openConnection();
            connection.setRequestProperty("QB-Token", QuickbloxManager.getInstance().getToken());
            JsonObject found = null;
            try (Reader answer = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // found is overwritten for every event addressed to the user, so the last one in
                // the list is returned, or null if none matches.
                for (JsonElement item : JsonParser.parseReader(answer).getAsJsonObject().getAsJsonArray("items")) {
                    JsonObject event = item.getAsJsonObject().getAsJsonObject("event");
                    if (event.getAsJsonArray("user_ids").contains(new JsonPrimitive(userId))) {
                        found = event;
                    }
                }
            }
            return found;
        } catch (IOException e) {
            // Wrapped unchecked so the method declares no IOException and the waitFor lambda can
            // call it.
            throw new AssertionError(e);
        }
    }

    /** Another registered user, signed up through the chat backend's API; its id. */
    private static int signUp(String login) throws IOException {
        QuickbloxWebservice service = QuickbloxWrapper.getInstance().getService();
        WQueryMap user = new WQueryMap();
        // The nanoTime suffix makes every call create a distinct login, even with the same name.
        user.put("user[login]", login + "-" + System.nanoTime());
        user.put("user[password]", "password-" + login);
        user.put("user[full_name]", "Berta Schmidt");
        user.put("user[tag_list]", "dbsso");
        // A session created with no login or password gives the token used to authorize the
        // sign-up.
        String appToken = service.createSession(null, null).execute().body().getSession().getToken();
        return service.signUp(appToken, user).execute().body().getUser().getId();
    }

    /** Boards the train and posts there (as InputFragment sends); the posting as the train chat holds it. */
    private TimelinePostingUser postInTrainRoom(String words) {
        AppFixture.board(mMain);
        // the room is shared with other tests
        String text = words + " (" + mTest.getMethodName() + ")";
        QuickbloxManager.getInstance().sendMessageToCurrentRoom(QBMessageHelper.createPublic(text));
        TimelinePostingUser[] posting = new TimelinePostingUser[1];
        // Scans the whole timeline on each poll and keeps the last item with the exact text, whose
        // suffix ties it to this test.
        AppFixture.waitFor("the posting", () -> {
            for (int i = 0; i < TimelineManager.getInstance().getAdapter().getCount(); i++) {
                Object item = TimelineManager.getInstance().getAdapter().getItem(i);
                if (item instanceof TimelinePostingUser && text.equals(((TimelinePostingUser) item).getText())) {
                    posting[0] = (TimelinePostingUser) item;
                }
            }
            return posting[0] != null;
        });
        return posting[0];
    }
}
