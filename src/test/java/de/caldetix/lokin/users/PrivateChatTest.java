/*
 * Robolectric tests drive the app's private one-to-one chat against the live chat backend, with a
 * Partner acting as the other user directly through the backend's API. Before each test, setUp
 * resets the app and launches MainActivity. Each test then signs in (or stays anonymous), creates
 * a Partner under a login unique to the test, and works the screens. It checks what the chat page,
 * the notifications and the backend show afterwards. Messages arrive by polling, so checks that
 * depend on the backend wait with AppFixture.waitFor rather than asserting at once.
 */
package de.caldetix.lokin.users;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.ChatOneToOneFragment;
import de.caldetix.lokin.fragments.ProfilePagerFragment;
import de.caldetix.lokin.fragments.UserOnBoardingScreen;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.NotificationHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.QuickbloxWrapper;
import de.caldetix.lokin.managers.UserActivityManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.wrapper.WQueryMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The private chat between two users, one on this phone and one ({@link Partner})
 * writing through the chat backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {

    /**
     * Supplies the running test's method name to login(), so each test gets logins of its own on
     * the shared backend.
     */
    @Rule
    public final TestName mTest = new TestName();

    private MainActivity mMain;

    @Before
    public void setUp() {
        // Reset comes before launch, so the launched activity starts from cleared app state rather
        // than what an earlier test left.
        AppFixture.reset();
        mMain = AppFixture.launch();
    }

    @Test
    public void twoUsersWriteToEachOther() {
        AppFixture.signIn(mMain, login("a"));
        // Read only after signIn, because the current user id is that of the signed-in user.
        int me = UserManager.getInstance().getCurrentUserId();
        Partner bea = Partner.signUp(login("b"), "Bea");

        // Bea sends through the backend, not through the app, so this phone learns of it only at
        // its next poll.
        bea.write(me, "Hallo, bist du auch im ICE?");
        // the chat backend is polled for private messages every 15 s: an activity entry
        AppFixture.waitFor("the activity entry", () -> UserActivityManager.getInstance().hasNotifications());
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.NUTZER);
        // Clicks the whole row that holds the activity text, which opens Bea's profile pager on
        // the chat page.
        AppFixture.click(UserScreens.row(AppFixture.findText(mMain, "hat Dir eine Nachricht gesendet.")));
        AppFixture.settle();
        ChatOneToOneFragment chat = UserScreens.page(ChatOneToOneFragment.class);
        AppFixture.waitFor("the history", () -> AppFixture.findText(chat.getView(), "Hallo, bist du auch im ICE?") != null);
        // Opening the chat from the entry consumes that entry, so the activity list is left empty.
        assertTrue("the entry is gone", UserActivityManager.getInstance().getMapList().isEmpty());

        ((EditText) chat.getView().findViewById(R.id.chat_1to1_input)).setText("Ja, Wagen 7");
        AppFixture.click(chat.getView().findViewById(R.id.chat_1to1_send_button));
        // shown at once
        assertTrue(AppFixture.findText(chat.getView(), "Ja, Wagen 7") != null);
        // Sending is asynchronous, so this waits until the backend holds both messages: Bea's
        // first and this reply.
        AppFixture.waitFor("the message stored", () -> bea.messagesWith(me).size() == 2);
        assertEquals(Arrays.asList(bea.id + ":Hallo, bist du auch im ICE?", me + ":Ja, Wagen 7"), bea.messagesWith(me));

        bea.write(me, "Bis gleich!");
        // Nothing is clicked here; the message must appear through the app's regular poll alone.
        AppFixture.waitFor("the answer on the next poll", () -> AppFixture.findText(chat.getView(), "Bis gleich!") != null);
    }

    @Test
    public void olderPagesReportAndLeavingMarksRead() {
        AppFixture.signIn(mMain, login("a"));
        int me = UserManager.getInstance().getCurrentUserId();
        Partner bea = Partner.signUp(login("b"), "Bea");
        // Twelve messages exceed the page of ten, so the first load shows messages 3 to 12 and a
        // load-older control.
        for (int i = 1; i <= 12; i++) {
            bea.write(me, "Nachricht " + i);
        }
        UserScreens.openProfile(mMain, bea.id, "Bea");
        ChatOneToOneFragment chat = UserScreens.page(ChatOneToOneFragment.class);
        LinearLayout list = (LinearLayout) chat.getView().findViewById(R.id.fragment_chat_container);
        View loadOlder = chat.getView().findViewById(R.id.fragment_1on1_chat_load_older);
        AppFixture.waitFor("the newest page", () -> list.getChildCount() == 10
                && loadOlder.findViewById(R.id.button_loading_text).getVisibility() == View.VISIBLE);
        AppFixture.click(loadOlder);
        // The older page adds the remaining two (10 + 2 = 12), and with nothing older the control
        // is then hidden.
        AppFixture.waitFor("the older page", () -> list.getChildCount() == 12);
        assertEquals("the last page", View.GONE, loadOlder.getVisibility());

        // a long press on the partner's message: the report of the partner, a reason, then the mail
        UserScreens.row(AppFixture.findText(chat.getView(), "Nachricht 3")).performLongClick();
        // The long press opened the report action; submit brings up the list of reasons.
        AppFixture.click(mMain, R.id.custom_action_bar_submit);
        AlertDialog reasons = AppFixture.latestAlertDialog();
        assertEquals(mMain.getResources().getStringArray(R.array.report_reasons)[0], shadowOf(reasons).getItems()[0]);
        shadowOf(reasons).clickOnItem(0);
        // The started activity is a chooser, and the mail itself travels as its EXTRA_INTENT.
        Intent mail = shadowOf(mMain).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Gemeldete UserID: " + bea.id));

        // Reading the history does not mark it read: all twelve stay unread until the user leaves
        // the chat.
        assertEquals(12, unreadOf(bea.id));
        AppFixture.back(mMain);
        AppFixture.waitFor("the dialog marked read", () -> unreadOf(bea.id) == 0);
    }

    @Test
    public void aPrivateMessageNotificationOpensTheChatWhichOfflineRefusesToSend() {
        AppFixture.signIn(mMain, login("a"));
        Partner bea = Partner.signUp(login("b"), "Bea");
        Bundle push = new Bundle();
        // Builds a push as the backend would deliver a private message: its type, the sender's id
        // and the shown text.
        push.putString("type", "" + QuickbloxManager.PushType.PRIVATE.getType());
        push.putString("uid", "" + bea.id);
        push.putString("message", "Bea: Hallo!");
        NotificationHelper.processNotification(mMain.getApplicationContext(), push);
        NotificationManager notifications = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Delivers the notification's saved intent to onNewIntent, as tapping the notification
        // would.
        ReflectionHelpers.callInstanceMethod(mMain, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(notification.contentIntent).getSavedIntent()));
        AppFixture.settle();
        ChatOneToOneFragment chat = UserScreens.page(ChatOneToOneFragment.class);
        assertEquals(bea.id, ((ProfilePagerFragment) AppFixture.currentFragment()).getUserId());

        AppFixture.dropConnection(mMain);
        // the first time offline, the app says so at its next check; the user takes note
        AppFixture.advance(2000);
        AppFixture.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        ((EditText) chat.getView().findViewById(R.id.chat_1to1_input)).setText("Hallo Bea");
        AppFixture.click(chat.getView().findViewById(R.id.chat_1to1_send_button));
        // With the connection dropped, send shows this dialog.
        assertEquals("Du hast derzeit keine Verbindung zum Chat. Bitte versuche es sp\u00e4ter erneut.",
                AppFixture.dialogMessage());
    }

    @Test
    public void aUserNotSignedInSeesTheSignInHint() {
        // Without signIn the app logs into the chat anonymously; the profile is opened only once
        // that login is done.
        AppFixture.waitFor("the anonymous sign-in", () -> QuickbloxManager.getInstance().isChatLoggedIn());
        Partner bea = Partner.signUp(login("b"), "Bea");
        UserScreens.openProfile(mMain, bea.id, "Bea");
        View page = UserScreens.page(ChatOneToOneFragment.class).getView();
        AppFixture.waitFor("the chat page", () -> page.findViewById(R.id.fragment_1on1_chat_signin_hint_wrapper)
                .getVisibility() == View.VISIBLE);
        // An anonymous user sees the sign-in hint in place of the message input.
        assertEquals(View.GONE, page.findViewById(R.id.fragment_1on1_chat_input).getVisibility());
        AppFixture.click(page.findViewById(R.id.fragment_1on1_chat_signin));
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof UserOnBoardingScreen);
    }

    private String login(String user) {
        // For example, twoUsersWriteToEachOther with "b" gives "u15-twoUsersWriteToEachOther-b".
        return "u15-" + mTest.getMethodName() + "-" + user;
    }

    /** The unread messages of the private dialog with the user, as the current user's backend sees it. */
    private static int unreadOf(int partner) {
        WQueryMap query = new WQueryMap();
        query.put("occupants_ids[all]", "" + partner);
        // Dialog type 3 is the private dialog, as in Partner.write. It uses the app's own token,
        // so the count is what this phone's user has unread. get(0) expects the dialog with the
        // partner to exist.
        return Partner.call(QuickbloxWrapper.getInstance().getService().getDialogs(
                QuickbloxManager.getInstance().getToken(), 3, query)).getItems().get(0).getUnreadMsgCount();
    }
}
