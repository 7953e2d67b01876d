/*
 * Drives the train chat of a boarded user under Robolectric: posting with topic and photos,
 * favourites, comments and likes, deleting and reporting, history paging, leaving the train,
 * signing in while boarded, and sending offline. The app's side is read through TimelineManager's
 * adapter and the current fragment's lists. The other side is played by Other, which signs up an
 * account and calls the chat backend's web service directly with its own session token to post,
 * comment, board and read history, boarded users and pushes. Users and texts carry the test's
 * method name, because the room is shared between tests and postings are found by text. Many steps
 * finish asynchronously, so assertions come after waitFor, settle, idle or advance.
 */
package de.caldetix.lokin.timeline;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.quickblox.chat.model.QBDialogType;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.Gallery;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.adapters.TimelineBaseAdapter;
import de.caldetix.lokin.fragments.BoardingFragment;
import de.caldetix.lokin.fragments.InputFragment;
import de.caldetix.lokin.fragments.PagerTrainSelectFragment;
import de.caldetix.lokin.fragments.PostingDetailFragment;
import de.caldetix.lokin.fragments.TimelineFragment;
import de.caldetix.lokin.fragments.TopicFragment;
import de.caldetix.lokin.fragments.UserOnBoardingScreen;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.LoginHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.QuickbloxWrapper;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.Ranking;
import de.caldetix.lokin.models.timeline.TimelineItem;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;
import de.caldetix.lokin.models.wrapper.WChatMessage;
import de.caldetix.lokin.models.wrapper.WDialog;
import de.caldetix.lokin.models.wrapper.WDialogData;
import de.caldetix.lokin.models.wrapper.WQueryMap;
import de.caldetix.lokin.models.wrapper.WSession;
import de.caldetix.lokin.webservices.QuickbloxWebservice;
import de.caldetix.lokin.webservices.WebserviceFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The train chat of a boarded user, driven through the timeline, the input screen,
 * the posting detail and the drawer, against the replacement chat backend. Each test signs in
 * users of its own; the room ({@link AppFixture#BOARD_REGION}) is shared, so postings are found
 * by texts of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainChatTest {

    /**
     * Gives the running test's method name, which token and the posting texts embed so one test's
     * users and postings are not mistaken for another's.
     */
    @Rule
    public final TestName mTest = new TestName();

    private MainActivity mMain;

    @Before
    public void setUp() {
        // Reset comes before launch, so each test starts from the fixture's reset state.
        AppFixture.reset();
        mMain = AppFixture.launch();
    }

    @Test
    public void aPostingWithTopicAndPhotoShowsOnTheTimeline() throws IOException {
        // Here the user signs in before boarding; the not-signed-in test boards first and signs in
        // later.
        signIn("a", "Anna");
        AppFixture.board(mMain);
        AppFixture.click(mMain, R.id.timeline_add);
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof InputFragment);
        assertEquals("Neuer Beitrag", AppFixture.title(mMain));
        EditText text = inputText();
        // The first input filter must be the length filter, capping a posting at 500 characters;
        // the cast fails if another filter is first.
        assertEquals(500, ((InputFilter.LengthFilter) text.getFilters()[0]).getMax());

        // a topic: its placeholder fills the empty text field
        AppFixture.click(mMain, R.id.main_select_topic);
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof TopicFragment);
        // Picks the topic at list position 2, the third row; the placeholder and the "Bordbistro"
        // label asserted below belong to that position.
        shadowOf((ListView) mMain.findViewById(R.id.topic_list)).performItemClick(2);
        AppFixture.settle();
        text = inputText();
        // The placeholder ends with a space, so the method name appended below reads as a separate
        // word.
        assertEquals("Kann jemand das Bistro empfehlen? ", text.getText().toString());
        assertEquals("Thema: Bordbistro", ((TextView) mMain.findViewById(R.id.main_select_topic_text)).getText().toString());
        String message = "Kann jemand das Bistro empfehlen? " + mTest.getMethodName();
        text.setText(message);

        // a photo from the camera
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // An activity with an IMAGE_CAPTURE filter is registered in the shadow package manager, so
        // the capture intent has an activity to resolve to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capturing);
        AppFixture.click(mMain, R.id.custom_action_bar_photo);
        Dialog photoDialog = ShadowDialog.getLatestDialog();
        AppFixture.click(photoDialog.findViewById(R.id.dialog_take_photo));
        // The capture intent is taken from the activities started for a result, keeping the last
        // one with that action.
        Intent capture = startedForResult(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo goes to the file the app named in EXTRA_OUTPUT, as a camera app would write
        // it.
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (OutputStream out = new FileOutputStream(photo)) {
            // A 2048 by 1536 JPEG at quality 80, larger than the 1024-pixel limit checked below,
            // with a 4:3 ratio.
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The result intent is empty because the photo is already in the file; idle then runs the
        // work the result posted.
        shadowOf(mMain).receiveResult(capture, Activity.RESULT_OK, new Intent());
        AppFixture.idle();
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.input_photo_layout).getVisibility());
        // scaled to 1024 pixels at most
        Bitmap preview = ((BitmapDrawable) ((ImageView) mMain.findViewById(R.id.input_photo_image)).getDrawable()).getBitmap();
        // Halving both sides keeps the 4:3 ratio: 2048 to 1024 and 1536 to 768.
        assertEquals("1024x768", preview.getWidth() + "x" + preview.getHeight());

        AppFixture.click(mMain, R.id.custom_action_bar_submit);
        // The posting appears only once it comes back into the timeline, so the test polls for it
        // before reading its topic and blob id.
        AppFixture.waitFor("the posting", () -> posting(message) != null);
        AppFixture.settle();
        TimelinePostingUser posting = posting(message);
        assertEquals("Bordbistro", posting.getTopic());
        assertNotNull("the photo's blob", posting.getImageId());
        View row = row(posting);
        // The row's title may not show the author's name yet when the row is built, so the test
        // polls it until it reads "Anna".
        AppFixture.waitFor("the author", () -> "Anna".contentEquals(((TextView) row.findViewById(R.id.timeline_item_title)).getText()));
        // The row text is the topic followed by the message, separated by one space.
        assertEquals("Bordbistro " + message, ((TextView) row.findViewById(R.id.timeline_item_text)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_message_image).getVisibility());
        // Formatting the posting's own time with HH:mm in the German locale keeps the check
        // independent of when the test runs.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.GERMANY).format(posting.getTime()),
                ((TextView) row.findViewById(R.id.timeline_item_time)).getText().toString());

        // one more posting in the rankings, counted by a request of its own beside the posting's
        AppFixture.waitFor("the posting counted", () -> postingCount() > 0);
        assertEquals(1, postingCount());
    }

    @Test
    public void aPhotoFromTheGalleryGoesWithThePosting() throws IOException {
        signIn("a", "Anna");
        AppFixture.board(mMain);
        AppFixture.click(mMain, R.id.timeline_add);
        AppFixture.settle();
        // A 600 by 800 JPEG in the cache directory plays the gallery image; Gallery.holding
        // receives its path before the pick.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        Gallery.holding(picture.getPath());
        // The storage read permission is granted up front, before the gallery pick is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        AppFixture.click(mMain, R.id.custom_action_bar_photo);
        AppFixture.click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_photo));
        Intent pick = startedForResult(Intent.ACTION_PICK);
        // The pick result carries only a content URI as its data.
        shadowOf(mMain).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        AppFixture.idle();
        String message = "Blick aus dem Fenster " + mTest.getMethodName();
        inputText().setText(message);
        AppFixture.click(mMain, R.id.custom_action_bar_submit);
        AppFixture.waitFor("the posting", () -> posting(message) != null);
        assertNotNull("the photo's blob", posting(message).getImageId());
    }

    @Test
    public void threeFavouritesInTheTrainAreShown() {
        signIn("a", "Anna");
        for (String friend : new String[]{"b", "c", "d", "e"}) {
            // Each friend is a separately signed-up account; its session's user id is what
            // addFavorite receives.
            Other other = new Other(token(friend), "Freund " + friend);
            other.boardTo(AppFixture.BOARD_REGION, AppFixture.BOARD_TRAIN);
            // as the profile's star does
            UserManager.getInstance().addFavorite(other.mId, true);
        }
        AppFixture.board(mMain);
        AppFixture.waitFor("the favourites teaser", () -> timelineTexts().contains("Freund b"));
        // Finds the first posting-type row whose visible texts include "Freund b", the favourites
        // teaser.
        ViewGroup favourites = (ViewGroup) timelineRow(TimelineItem.Type.POSTING, "Freund b")
                .findViewById(R.id.timeline_item_container);
        // a spacer, then three of the four
        assertEquals(4, favourites.getChildCount());
        // The fourth child, the last favourite shown, has its divider gone, so no line follows the
        // last entry.
        assertEquals(View.GONE, favourites.getChildAt(3).findViewById(R.id.timeline_favorite_divider).getVisibility());
    }

    @Test
    public void theDetailShowsTheNewestCommentsTakesAnotherAndALike() {
        signIn("a", "Anna");
        AppFixture.board(mMain);
        Other bernd = new Other(token("b"), "Bernd");
        String question = "Hält der Zug in Neuss? " + mTest.getMethodName();
        // Bernd posts into the room the app is in, so Anna's app has to board first.
        bernd.post(question);
        // Anna's app polls the room
        AppFixture.waitFor("Bernd's posting", () -> posting(question) != null);
        String id = posting(question).getMessageId();
        for (int i = 1; i <= 3; i++) {
            bernd.comment(id, "Kommentar " + i);
            // The three comments are sent at least 1.1 seconds apart, so their send times differ
            // by more than a second.
            sleep(1100);
        }

        openDetail(posting(question));
        // the comments the detail loads tell the app whom to notify of Anna's
        AppFixture.waitFor("Bernd's comments", () -> comments().contains("Kommentar 3"));
        // "Kommentieren" opens the comment input with the title "Kommentar", asserted below.
        AppFixture.click(AppFixture.findText(mMain, "Kommentieren"));
        AppFixture.settle();
        assertEquals("Kommentar", AppFixture.title(mMain));
        inputText().setText("Nein, erst in Köln.");
        AppFixture.click(mMain, R.id.custom_action_bar_submit);
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof PostingDetailFragment);
        // Three rows are expected: Anna's new comment on top, then Bernd's newest two; the oldest
        // waits behind the footer.
        AppFixture.waitFor("the comments", () -> comments().size() == 3
                && comments().get(0).equals("Nein, erst in Köln."));
        // back from the input the detail loads its comments anew; done, it no longer rebuilds the list
        AppFixture.waitForRequests();
        assertEquals(Arrays.asList("Nein, erst in Köln.", "Kommentar 3", "Kommentar 2"), comments());
        View footer = detailFooter();
        // Four comments exist and three are shown, so the footer offers 4 - 3 = 1 more.
        assertEquals("1 weiteren Kommentar anzeigen",
                ((TextView) footer.findViewById(R.id.comments_reload_count)).getText().toString());
        AppFixture.click(footer.findViewById(R.id.comments_reload_button));
        // Asserted right after the click without waiting: all four comments, newest first.
        assertEquals(Arrays.asList("Nein, erst in Köln.", "Kommentar 3", "Kommentar 2", "Kommentar 1"), comments());
        // Bernd, the author, gets a push
        AppFixture.waitFor("the push", () -> bernd.pushes().contains(QuickbloxManager.PushType.COMMENT_INVOLVED));

        // like and unlike
        TextView like = (TextView) footer.findViewById(R.id.posting_button_like_text);
        assertEquals("Gefällt mir", like.getText().toString());
        AppFixture.click(footer.findViewById(R.id.posting_layout_button_like));
        assertEquals("Gefällt mir nicht mehr", like.getText().toString());
        // After each tap the label flips at once, while the backend's like state for the posting
        // is polled: first "1/true" after the like, then "0/false" after the unlike.
        AppFixture.waitForLikes(id, "1/true");
        AppFixture.click(footer.findViewById(R.id.posting_layout_button_like));
        assertEquals("Gefällt mir", like.getText().toString());
        AppFixture.waitForLikes(id, "0/false");
    }

    @Test
    public void ownPostingsCanBeDeletedAndOthersReported() {
        signIn("a", "Anna");
        AppFixture.board(mMain);
        String mine = "Bin gleich da " + mTest.getMethodName();
        post(mine);
        String id = posting(mine).getMessageId();
        openDetail(posting(mine));
        // The delete button sits in the detail's footer, the last adapter row, and asks for
        // confirmation first.
        AppFixture.click(detailFooter().findViewById(R.id.posting_layout_button_delete));
        assertEquals("Bist Du dir sicher, dass Du diesen Beitrag löschen möchtest?", AppFixture.dialogMessage());
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof TimelineFragment);
        // After confirming, the app is back on the timeline and the posting is no longer found
        // there.
        assertNull(posting(mine));
        // gone from the room for everyone
        Other bernd = new Other(token("b"), "Bernd");
        // roomHistory is one string of ids, so contains here checks whether the deleted id appears
        // in it as text.
        AppFixture.waitFor("the deletion", () -> !bernd.roomHistory().contains(id));

        String his = "Schöne Grüße " + mTest.getMethodName();
        bernd.post(his);
        AppFixture.waitFor("Bernd's posting", () -> posting(his) != null);
        TimelinePostingUser posting = posting(his);
        openDetail(posting);
        AppFixture.click(detailFooter().findViewById(R.id.posting_layout_button_report));
        // The reason is chosen by its position in the report_reasons array.
        pickReason("Spam");
        Intent mail = mail();
        assertEquals("Anna meldet Beitrag", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body must begin with the reason, the reported posting's id and the author's user id,
        // one per line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Grund: Spam\nGemeldete Beitrags-ID: "
                + posting.getMessageId() + "\nVerfasser-ID: " + bernd.mId + "\n"));
    }

    @Test
    public void aLongPressOnACommentDeletesOwnAndReportsOthers() {
        signIn("a", "Anna");
        AppFixture.board(mMain);
        String mine = "Wer steigt in Düsseldorf aus? " + mTest.getMethodName();
        post(mine);
        Other bernd = new Other(token("b"), "Bernd");
        bernd.comment(posting(mine).getMessageId(), "Ich!");
        openDetail(posting(mine));
        AppFixture.waitFor("Bernd's comment", () -> comments().contains("Ich!"));
        AppFixture.click(AppFixture.findText(mMain, "Kommentieren"));
        AppFixture.settle();
        inputText().setText("Danke!");
        AppFixture.click(mMain, R.id.custom_action_bar_submit);
        AppFixture.settle();
        AppFixture.waitFor("Anna's comment", () -> comments().contains("Danke!"));

        // another's comment: report
        assertTrue(commentRow("Ich!").performLongClick());
        AppFixture.click(mMain, R.id.custom_action_bar_submit);
        pickReason("Beleidigung");
        assertEquals("Anna meldet Beitrag", mail().getStringExtra(Intent.EXTRA_SUBJECT));

        // one's own comment: delete
        assertTrue(commentRow("Danke!").performLongClick());
        // On one's own comment the same action bar button asks to delete instead of report.
        AppFixture.click(mMain, R.id.custom_action_bar_submit);
        assertEquals("Bist Du dir sicher, dass Du diesen Kommentar löschen möchtest?", AppFixture.dialogMessage());
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppFixture.waitFor("the comment gone", () -> !comments().contains("Danke!"));
        // After the deletion only Bernd's comment is left.
        assertEquals(Arrays.asList("Ich!"), comments());
    }

    @Test
    public void olderPostingsComeFromTheRoomsHistoryAndNewOnesWithThePoll() {
        Other bernd = new Other(token("b"), "Bernd");
        String earlier = "Schon jemand im Zug? " + mTest.getMethodName();
        // Bernd posts by room name before Anna boards, so the posting predates her boarding.
        bernd.postTo(AppFixture.BOARD_REGION, earlier);
        // the RE 1 of the next hour: Bernd's posting was written before Anna's departure
        AppFixture.board(mMain, "Köln Hbf", 1, AppFixture.BOARD_TRAIN, "Düsseldorf Hbf");
        AppFixture.waitFor("the older posting", () -> posting(earlier) != null);
        // The timeline offers a reload row; clicking it loads older postings until the row reports
        // none are left.
        assertTrue(timelineTexts().contains("Ältere Beiträge laden"));
        AppFixture.click(timelineRow(TimelineItem.Type.RELOAD).findViewById(R.id.timeline_item_reload_layout));
        AppFixture.waitFor("no more", () -> timelineTexts().contains("Keine älteren Beiträge vorhanden"));

        String later = "Jetzt ja! " + mTest.getMethodName();
        // This posting comes after boarding and reaches the timeline through polling.
        bernd.post(later);
        AppFixture.waitFor("the polled posting", () -> posting(later) != null);
    }

    @Test
    public void changingTheTrainLeavesTheRoomForTheStationChoice() {
        AppFixture.board(mMain);
        // The boarded user's id is read before leaving, to check later that it was taken out of
        // the room's boarded users.
        int me = UserManager.getInstance().getCurrentUserId();
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.ZUGCHAT_WECHSELN);
        assertEquals("Möchtest du den Zug-Chat wirklich verlassen?", AppFixture.dialogMessage());
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof BoardingFragment);
        // Leaving clears the current room and removes the change-train item from the menu.
        assertNull(QuickbloxManager.getInstance().getCurrentDialogId());
        assertFalse(FragmentHelper.getInstance().getMenuItems().contains(
                FragmentHelper.getInstance().getMenuItemByIdentifier(FragmentHelper.mFragments.ZUGCHAT_WECHSELN)));
        Other bernd = new Other(token("b"), "Bernd");
        // Bernd reads the room's boarded users from the backend and polls until Anna's id is gone.
        AppFixture.waitFor("Anna no longer boarded", () -> !bernd.boarded(AppFixture.BOARD_REGION).contains(me));

        // from the timeline's item: the station choice at the final station
        AppFixture.board(mMain);
        // Boarding again gives a timeline with a change-train item; confirming it opens the train
        // choice, which shows the final station.
        AppFixture.click(timelineRow(TimelineItem.Type.CHANGE_TRAIN).findViewById(R.id.timeline_item_change));
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof PagerTrainSelectFragment);
        assertNotNull(AppFixture.findText(mMain, "Düsseldorf Hbf"));
    }

    @Test
    public void notSignedInLikingAndPostingLeadToTheSignInAfterWhichThePostingGoesIntoTheTrain() {
        AppFixture.board(mMain);
        Other bernd = new Other(token("b"), "Bernd");
        String his = "Gute Fahrt! " + mTest.getMethodName();
        bernd.post(his);
        AppFixture.waitFor("Bernd's posting", () -> posting(his) != null);
        // Liking while not signed in is refused with the please-register dialog; its positive
        // button leads to the onboarding screen.
        AppFixture.click(row(posting(his)).findViewById(R.id.timeline_item_heart_layout));
        assertEquals(mMain.getString(R.string.txt_please_reg), AppFixture.dialogMessage());
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof UserOnBoardingScreen);
        AppFixture.back(mMain);

        // "+", the sign-in, and the input follows: the user is still in the train, boarded under the account
        String room = QuickbloxManager.getInstance().getCurrentDialogId();
        int deviceUser = UserManager.getInstance().getCurrentUserId();
        AppFixture.click(mMain, R.id.timeline_add);
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof UserOnBoardingScreen);
        AppFixture.click(AppFixture.findText(mMain, "Jetzt anmelden"));
        AppFixture.settle();
        // The login page gets an SSO callback for the token of user a, which signs that user in.
        assertTrue(AppFixture.openInLoginPage(AppFixture.currentFragment(), AppFixture.ssoCallback(token("a"), true)));
        AppFixture.waitFor("the sign-in", () -> QuickbloxManager.getInstance().isChatLoggedIn()
                && UserManager.getInstance().getUserState() == UserManager.UserState.REGISTERED);
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof InputFragment);
        assertEquals(room, QuickbloxManager.getInstance().getCurrentDialogId());
        AppFixture.waitFor("boarded under the account", () -> bernd.boarded(AppFixture.BOARD_REGION)
                .contains(UserManager.getInstance().getCurrentUserId()));
        // The id the device used before signing in must no longer be among the room's boarded
        // users.
        assertFalse(bernd.boarded(AppFixture.BOARD_REGION).contains(deviceUser));

        String mine = "Jetzt angemeldet " + mTest.getMethodName();
        inputText().setText(mine);
        AppFixture.click(mMain, R.id.custom_action_bar_submit);
        AppFixture.waitFor("the posting", () -> posting(mine) != null);
        // The posting must carry the signed-in account's id and be in the room's history as the
        // backend keeps it.
        assertEquals(UserManager.getInstance().getCurrentUserId(), posting(mine).getUserId());
        assertTrue(bernd.roomHistory().contains(posting(mine).getMessageId()));
    }

    @Test
    public void offlineAPostingIsNotSent() {
        signIn("a", "Anna");
        AppFixture.board(mMain);
        AppFixture.click(mMain, R.id.timeline_add);
        AppFixture.settle();
        inputText().setText("Funkloch " + mTest.getMethodName());
        // The connection is dropped after the text is typed, so the refusal comes on submit.
        AppFixture.dropConnection(mMain);
        // the first time offline, the app says so at its next check; the user takes note
        AppFixture.advance(2000);
        // The neutral button dismisses the offline notice the app showed at its check.
        AppFixture.clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        AppFixture.click(mMain, R.id.custom_action_bar_submit);
        assertEquals("Du hast derzeit keine Verbindung zum Chat. Bitte versuche es später erneut.", AppFixture.dialogMessage());
        // The refused posting leaves the user on the input screen with the text still there.
        assertTrue(AppFixture.currentFragment() instanceof InputFragment);
    }

    /*
     * Helpers
     */

    /** A DB sign-in token of this test's user a, b, ... */
    private String token(String user) {
        // Combines the test's method name with the user letter, so each test signs in users of its
        // own.
        return "train-chat-" + mTest.getMethodName() + "-" + user;
    }

    /** The last activity started for a result with that action. */
    private Intent startedForResult(String action) {
        Intent found = null;
        // Drains the whole queue of activities started for a result; when several match the
        // action, the last one wins, and all others are consumed too.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult started;
             (started = shadowOf(mMain).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(started.intent.getAction())) {
                found = started.intent;
            }
        }
        assertNotNull("no activity started for " + action, found);
        return found;
    }

    /** Signs this test's user in and names it, as the profile editor does. */
    private void signIn(String user, String name) {
        AppFixture.signIn(mMain, token(user));
        // The name is set on the current user and then saved through QuickbloxManager, so other
        // users see it as the author.
        UserManager.getInstance().getCurrentUser().setName(name);
        QuickbloxManager.getInstance().saveCurrentUser();
    }

    /** Writes a text posting through "+" and waits until the timeline shows it. */
    private void post(String text) {
        AppFixture.click(mMain, R.id.timeline_add);
        AppFixture.settle();
        inputText().setText(text);
        AppFixture.click(mMain, R.id.custom_action_bar_submit);
        // The posting shows on the timeline only after it comes back, so the call waits for it and
        // settles before returning.
        AppFixture.waitFor("the posting", () -> posting(text) != null);
        AppFixture.settle();
    }

    /** Taps the posting's text on the timeline, which opens its detail. */
    private void openDetail(TimelinePostingUser posting) {
        // Tapping the posting's text opens the detail, which the assertion below checks.
        AppFixture.click(row(posting).findViewById(R.id.timeline_item_text));
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof PostingDetailFragment);
    }

    /** The detail's footer: more comments, like, delete or report. */
    private static View detailFooter() {
        ListView list = (ListView) AppFixture.currentFragment().getView().findViewById(R.id.posting_detail_list);
        // The footer is taken as the adapter's last position, built anew with a null convertView.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** The comment texts the detail shows, top down. */
    private List<String> comments() {
        List<String> texts = new ArrayList<>();
        ListView list = (ListView) AppFixture.currentFragment().getView().findViewById(R.id.posting_detail_list);
        // Header and footer views are skipped by starting after the headers and stopping before
        // the footers, so only comment rows are read.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.comment_text)).getText().toString());
        }
        return texts;
    }

    /** The detail's row of the comment, laid out in the list. */
    private View commentRow(String text) {
        ListView list = (ListView) AppFixture.currentFragment().getView().findViewById(R.id.posting_detail_list);
        // Unlike comments, this searches only rows the list has laid out, so the returned view is
        // a child of the list when it is long pressed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView comment = (TextView) list.getChildAt(i).findViewById(R.id.comment_text);
            if (comment != null && text.contentEquals(comment.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no comment row " + text);
    }

    /** Picks the reason in the report dialog. */
    private static void pickReason(String reason) {
        AlertDialog dialog = AppFixture.latestAlertDialog();
        List<String> reasons = Arrays.asList(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.report_reasons));
        // indexOf gives -1 for a reason that is not in the array.
        shadowOf(dialog).clickOnItem(reasons.indexOf(reason));
        AppFixture.idle();
    }

    /** The report mail the app handed to the mail app chooser. */
    private Intent mail() {
        // The report mail is wrapped in a chooser; the SENDTO intent is its EXTRA_INTENT, with the
        // report address as data.
        Intent chooser = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:meldung@lokin.example", mail.getDataString());
        return mail;
    }

    /** The signed-in user's count of postings in the rankings. */
    private static int postingCount() {
        // A one-element array carries the callback's ranking out of the lambda; waitFor polls
        // until the callback has set it.
        Ranking[] ranking = new Ranking[1];
        QuickbloxManager.getInstance().getRanking(UserManager.getInstance().getCurrentUserId(), loaded -> ranking[0] = loaded);
        AppFixture.waitFor("the ranking", () -> ranking[0] != null);
        return ranking[0].getValue(QuickbloxManager.DataKey.RANKING_MESSAGE_COUNT);
    }

    /** The timeline's first row of that kind (and with that text), as the list shows it. */
    private View timelineRow(TimelineItem.Type type, String... text) {
        TimelineBaseAdapter adapter = TimelineManager.getInstance().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((TimelineItem) adapter.getItem(i)).getType() == type) {
                // Only rows of the wanted type are built; the clock is advanced 500 ms before
                // their texts are collected.
                View row = adapter.getView(i, null, (ListView) mMain.findViewById(R.id.timeline_list));
                AppFixture.advance(500);
                List<String> texts = new ArrayList<>();
                collect(row, texts);
                // With no text given, the first row of the type matches; otherwise only the first
                // text argument is compared.
                if (text.length == 0 || texts.contains(text[0])) {
                    return row;
                }
            }
        }
        throw new AssertionError("no " + type + " on the timeline");
    }

    /** The texts of the timeline's rows. */
    private List<String> timelineTexts() {
        List<String> texts = new ArrayList<>();
        TimelineBaseAdapter adapter = TimelineManager.getInstance().getAdapter();
        ListView list = (ListView) mMain.findViewById(R.id.timeline_list);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built anew through the adapter, so items off screen count too.
            collect(adapter.getView(i, null, list), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible is skipped together with its children, so hidden labels never
        // show up in the texts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test as an AssertionError instead of being swallowed.
            throw new AssertionError(e);
        }
    }


    /**
     * Another user, on another phone: signs up and then talks to the chat backend's API
     * directly.
     */
    private static final class Other {
        /**
         * The user session's token, sent with every call, and the user id the backend gave the
         * account.
         */
        final String mToken;
        final int mId;

        Other(String login, String name) {
            QuickbloxWebservice service = service();
            // The password is the MD5 of the login followed by the app's salt string, derived
            // through LoginHelper.
            String password = LoginHelper.md5(login + RuntimeEnvironment.getApplication().getString(R.string.password_salt));
            try {
                WQueryMap user = new WQueryMap();
                user.put("user[login]", login);
                user.put("user[password]", password);
                user.put("user[full_name]", name);
                // Signing up needs a session without a user, created with null login and password;
                // a second session with the new credentials then gives the token and id.
                service.signUp(service.createSession(null, null).execute().body().getSession().getToken(), user).execute();
                WSession session = service.createSession(login, password).execute().body().getSession();
                mToken = session.getToken();
                mId = session.getUserId();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        private static QuickbloxWebservice service() {
            return QuickbloxWrapper.getInstance().getService();
        }

        /** Posts into the room the app is in. */
        void post(String text) {
            // Uses the room the app is in, so this is valid only after the app has boarded.
            send(QuickbloxManager.getInstance().getCurrentDialogId(), text, QuickbloxManager.MessageType.PUBLIC, null);
        }

        /** Posts into the room of that name. */
        void postTo(String room, String text) {
            send(dialogId(room), text, QuickbloxManager.MessageType.PUBLIC, null);
        }

        void comment(String postingId, String text) {
            send(QuickbloxManager.getInstance().getCurrentDialogId(), text, QuickbloxManager.MessageType.COMMENT, postingId);
        }

        private void send(String dialogId, String text, QuickbloxManager.MessageType type, String parentId) {
            WQueryMap message = new WQueryMap();
            message.put("chat_dialog_id", dialogId);
            message.put("message", text);
            message.put(QuickbloxManager.DataKey.TYPE.toString(), type.toString());
            // The message is saved to the room's history, and a comment also carries the id of its
            // posting as parent.
            message.put(QuickbloxManager.DataKey.SAVE_TO_HISTORY.toString(), "1");
            if (parentId != null) {
                message.put(QuickbloxManager.DataKey.PARENT_ID.toString(), parentId);
            }
            try {
                // Messages are injected through the web service as this user; a failed response
                // fails the test.
                assertTrue(service().injectMessage(mToken, message).execute().isSuccessful());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        /** The id of the public room of that name, made if there is none yet. */
        private String dialogId(String room) {
            try {
                WQueryMap query = new WQueryMap();
                query.put("name", room);
                // Looks the public room up by name and takes the first match; only when none
                // exists is a public group room of that name created.
                List<WDialog> dialogs = service().getDialogs(mToken, QBDialogType.PUBLIC_GROUP.getCode(), query).execute().body().getItems();
                if (!dialogs.isEmpty()) {
                    return dialogs.get(0).getId();
                }
                WQueryMap fields = new WQueryMap();
                fields.put("type", "" + QBDialogType.PUBLIC_GROUP.getCode());
                fields.put("name", room);
                return service().createDialog(mToken, fields).execute().body().getId();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        /** Boards the train as the app does: the user's train fields and the room's boarded users. */
        void boardTo(String room, String train) {
            try {
                WQueryMap fields = new WQueryMap();
                // The user's external id is set to the Unix time one hour from now, in seconds,
                // and the website field holds the train.
                fields.put("user[external_user_id]", "" + (System.currentTimeMillis() / 1000 + 3600));
                fields.put("user[website]", train);
                assertTrue(service().updateUserFields(mToken, mId, fields).execute().isSuccessful());
                String key = QuickbloxManager.DataKey.DIALOG_NAME.toString();
                String boarded = QuickbloxManager.DataKey.BOARDED_USER_IDS.toString();
                WQueryMap data = new WQueryMap();
                // Creates the room's LOKDialogData only when there are no boarded users and no
                // object for the room; otherwise add_to_set adds this id to the boarded users of
                // the object matched by the room name.
                if (boarded(room).isEmpty() && !hasDialogData(room)) {
                    data.put(key, room);
                    data.put(boarded, "" + mId);
                    assertTrue(service().createCustomObject(mToken, "LOKDialogData", data).execute().isSuccessful());
                } else {
                    data.put("search_criteria[" + key + "]", room);
                    data.put("add_to_set[" + boarded + "]", "" + mId);
                    assertTrue(service().updateCustomObjects(mToken, "LOKDialogData", data).execute().isSuccessful());
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        private boolean hasDialogData(String room) throws IOException {
            WQueryMap query = new WQueryMap();
            query.put(QuickbloxManager.DataKey.DIALOG_NAME.toString(), room);
            // True when at least one LOKDialogData object exists with this room name.
            return !service().getDialogDataObjects(mToken, "LOKDialogData", query).execute().body().getItems().isEmpty();
        }

        /** The message ids of the app's room. */
        String roomHistory() {
            try {
                WQueryMap query = new WQueryMap();
                query.put("chat_dialog_id", QuickbloxManager.getInstance().getCurrentDialogId());
                StringBuilder ids = new StringBuilder();
                // Ids are joined with a trailing space each, so callers test membership by
                // substring in the string.
                for (WChatMessage message : service().getDialogHistory(mToken, query).execute().body().getItems()) {
                    ids.append(message.getId()).append(' ');
                }
                return ids.toString();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        /** The users boarded in the room of that name. */
        List<Integer> boarded(String room) {
            try {
                WQueryMap query = new WQueryMap();
                query.put(QuickbloxManager.DataKey.DIALOG_NAME.toString(), room);
                List<WDialogData> data = service().getDialogDataObjects(mToken, "LOKDialogData", query).execute().body().getItems();
                // Returns an empty list when the room has no object or the object has no boarded
                // users, and otherwise the first object's list.
                return data.isEmpty() || data.get(0).getBoardedUsers() == null
                        ? new ArrayList<Integer>() : data.get(0).getBoardedUsers();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }

        /** The kinds of the pushes sent to this user. */
        List<QuickbloxManager.PushType> pushes() {
            List<QuickbloxManager.PushType> kinds = new ArrayList<>();
            try {
                // Reads the backend's events with a plain HTTP request, authenticated by the
                // QB-Token header with this user's token.
                HttpURLConnection events = (HttpURLConnection) new URL(WebserviceFactory.backendUrl(
                        QuickbloxWebservice.URL_API + QuickbloxWebservice.PATH_EVENTS)).openConnection();
                events.setRequestProperty("QB-Token", mToken);
                try (InputStream in = events.getInputStream()) {
                    JsonObject list = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (JsonElement item : list.getAsJsonArray("items")) {
                        JsonObject event = item.getAsJsonObject().getAsJsonObject("event");
                        // Only events addressed to this user count; the event's message is itself
                        // a JSON string, whose type field gives the push kind.
                        if (event.getAsJsonArray("user_ids").contains(new JsonPrimitive(mId))) {
                            JsonObject payload = JsonParser.parseString(event.get("message").getAsString()).getAsJsonObject();
                            kinds.add(QuickbloxManager.PushType.fromInt(payload.get("type").getAsInt()));
                        }
                    }
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return kinds;
        }
    }

    /** The text field of the input screen shown now. */
    private static EditText inputText() {
        return (EditText) AppFixture.currentFragment().getView().findViewById(R.id.input_text);
    }

    /** The user posting with that text on the timeline, or null. */
    private static TimelinePostingUser posting(String text) {
        // Looks the posting up by text in TimelineManager's timeline; returns null while it is not
        // there.
        return AppFixture.posting(TimelineManager.getInstance(), text);
    }

    /** The timeline's row of the posting, as the list shows it. */
    private View row(TimelinePostingUser posting) {
        TimelineBaseAdapter adapter = TimelineManager.getInstance().getAdapter();
        ListView list = (ListView) mMain.findViewById(R.id.timeline_list);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches the item by identity, so the posting passed in must be the object the
            // adapter holds, as posting returns it.
            if (adapter.getItem(i) == posting) {
                View row = adapter.getView(i, null, list);
                // Idling after building the row runs the work it posted before the row is
                // returned.
                AppFixture.idle();
                return row;
            }
        }
        throw new AssertionError("no row of " + posting.getText());
    }
}
