/*
 * Robolectric tests that drive MainActivity through the profile screens: another user's profile
 * with its counts, rankings, favourite toggle and report, a deleted or quickly left profile,
 * logging out, editing the own name, status and avatar, and deleting the account. Each test starts
 * from a reset fixture with a freshly launched activity and a signed-in account. Partner accounts
 * are made on the backend, and then the UI is tapped. Backend state is polled through the session
 * token, because saving runs asynchronously. The private helpers open the edit screen, read
 * TextViews, write test pictures and build logins that are unique per test.
 */
package de.caldetix.lokin.users;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.Gallery;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.BoardingFragment;
import de.caldetix.lokin.fragments.DeleteUserCompletedFragment;
import de.caldetix.lokin.fragments.EditProfileFragment;
import de.caldetix.lokin.fragments.MyProfileFragment;
import de.caldetix.lokin.fragments.ProfilePagerFragment;
import de.caldetix.lokin.fragments.RankingFragment;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.wrapper.WQueryMap;
import de.caldetix.lokin.models.wrapper.WUser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profiles of other users and the own one, editing it, logging out and deleting the
 * account.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Gives login() the running test's method name, so each test signs up its own accounts.
     */
    @Rule
    public final TestName mTest = new TestName();

    private MainActivity mMain;

    /**
     * Order matters: the fixture is reset before launching, and signing in needs the launched
     * activity.
     */
    @Before
    public void setUp() {
        AppFixture.reset();
        mMain = AppFixture.launch();
        AppFixture.signIn(mMain, login("a"));
    }

    @Test
    public void anotherUsersProfileWithRankingsFavouriteAndReport() {
        // Read after setUp's sign-in, so it is this test's own account id, used later to query its
        // favourites.
        int me = UserManager.getInstance().getCurrentUserId();
        Partner bea = Partner.signUp(login("b"), "Bea");
        WQueryMap inTrain = new WQueryMap();
        // A value in epoch seconds one hour ahead: for example, 1,700,000,000,000 ms becomes
        // 1,700,000,000 s, plus 3600 gives 1,700,003,600.
        inTrain.put("user[external_user_id]", "" + (System.currentTimeMillis() / 1000 + 3600));
        inTrain.put("user[website]", "ICE 597");
        bea.update(inTrain);
        // A message-count ranking of 3, which the profile shows below as "3 Beiträge".
        bea.rank(QuickbloxManager.DataKey.RANKING_MESSAGE_COUNT, 3);

        UserScreens.openProfile(mMain, bea.id, "Bea");
        View root = mMain.getWindow().getDecorView();
        AppFixture.waitFor("the tabs", () -> AppFixture.findText(root, "Profil") != null);
        AppFixture.click(AppFixture.findText(root, "Profil"));
        View page = UserScreens.page(MyProfileFragment.class).getView();
        // The rankings count as loaded once the progress bar is GONE; settle then lets the texts
        // be filled in.
        AppFixture.waitFor("the rankings", () -> page.findViewById(R.id.my_profile_progressBar).getVisibility() == View.GONE);
        AppFixture.settle();
        assertEquals("Unterwegs nach Norden", text(page, R.id.fragment_my_profile_state_text));
        assertEquals("ICE 597", text(page, R.id.fragment_my_profile_train_text));
        assertEquals("3 Beiträge", text(page, R.id.fragment_my_profile_state_text_posts));
        // Only the pattern "Platz <digits>." is checked, because the actual place depends on other
        // accounts on the backend.
        assertTrue(text(page, R.id.fragment_my_profile_state_text_posts_rank).matches("Platz \\d+\\."));
        // No likes ranking was set, so the place shows a dash.
        assertEquals("Platz -", text(page, R.id.fragment_my_profile_state_text_likes_rank));
        View favourite = page.findViewById(R.id.fragment_profile_add_favorites);
        // The same view toggles: the first click adds the favourite and the second removes it, and
        // the label follows each click at once.
        AppFixture.click(favourite);
        assertEquals("Aus Favoriten entfernen", text(page, R.id.fragment_profile_fav_text));
        String token = QuickbloxManager.getInstance().getToken();
        // The label changes immediately, but the backend write lags, so this polls until the list
        // holds the id.
        AppFixture.waitFor("the favourite stored", () -> Partner.favorites(token, me).contains(bea.id));
        AppFixture.click(favourite);
        assertEquals("Zu Favoriten hinzufügen", text(page, R.id.fragment_profile_fav_text));
        AppFixture.waitFor("the favourite removed", () -> !Partner.favorites(token, me).contains(bea.id));

        AppFixture.click(page.findViewById(R.id.fragment_profile_report_user));
        // Item 0 of the report dialog leads to the mail that is checked below.
        shadowOf(AppFixture.latestAlertDialog()).clickOnItem(0);
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so the mail
        // is read from that extra.
        Intent mail = shadowOf(mMain).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Gemeldete UserID: " + bea.id));

        // each count opens its ranking
        AppFixture.click(page.findViewById(R.id.my_profile_click_posts));
        assertTrue(AppFixture.currentFragment() instanceof RankingFragment);
    }

    @Test
    public void aDeletedUserGivesTheErrorDialog() {
        Partner bea = Partner.signUp(login("b"), "Bea");
        // Deleted on the backend before the profile is opened, so the lookup finds no user.
        bea.delete();
        UserScreens.openProfile(mMain, bea.id, "Bea");
        AppFixture.waitFor("the error", () -> AppFixture.dialogMessage() != null);
        // The expected text comes from the string resource rather than a literal.
        assertEquals(mMain.getString(R.string.del_user_dialog_txt), AppFixture.dialogMessage());
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppFixture.settle();
        // Confirming the error leaves the app on the boarding screen.
        assertTrue(AppFixture.currentFragment() instanceof BoardingFragment);
    }

    @Test
    public void leavingAProfileBeforeItsUserHasLoaded() {
        Partner bea = Partner.signUp(login("b"), "Bea");
        // back as soon as the profile has slid in, before the main thread has run the lookup's answer
        FragmentHelper.getInstance().addFragment(mMain, ProfilePagerFragment.newInstance(bea.id), "Bea");
        // Runs the add right away, so currentFragment below is the profile and not the screen
        // before it.
        mMain.getSupportFragmentManager().executePendingTransactions();
        Fragment profile = AppFixture.currentFragment();
        // Without this, onBackPressed might be held back and the profile would stay.
        mMain.setBackPressBlocking(false);
        mMain.onBackPressed();
        mMain.getSupportFragmentManager().executePendingTransactions();
        // Waits for the lookup started by the profile to finish after the profile was already
        // removed; the asserts then check that its answer did not bring the profile back.
        AppFixture.waitFor("the lookup", () -> UserManager.getInstance().getUser(bea.id) != null);
        AppFixture.settle();
        assertFalse(profile.isAdded());
        assertTrue(AppFixture.currentFragment() instanceof BoardingFragment);
    }

    @Test
    public void logOut() {
        NotificationManager notifications = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted before logout, so the check below shows that logout clears
        // notifications.
        notifications.notify(3, new Notification());
        openOwnProfile();
        View page = UserScreens.page(MyProfileFragment.class).getView();
        AppFixture.click(page.findViewById(R.id.fragment_profile_logout));
        assertEquals("Möchtest du dich wirklich abmelden?", AppFixture.dialogMessage());
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppFixture.settle();

        assertEquals(UserManager.UserState.UNREGISTERED, UserManager.getInstance().getUserState());
        assertTrue(AppFixture.currentFragment() instanceof BoardingFragment);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The drawer fragment's root view is the ListView; row 0 is built through the adapter with
        // a null convertView to read its subtext.
        ListView menu = (ListView) mMain.mNavigationDrawerFragment.getView();
        assertEquals("Jetzt anmelden", text(menu.getAdapter().getView(0, null, menu), R.id.part_user_state_subtext));
    }

    @Test
    public void editProfileNameStatusAndAvatarFromTheCamera() throws IOException {
        int me = UserManager.getInstance().getCurrentUserId();
        View edit = openEditProfile();
        EditText name = (EditText) edit.findViewById(R.id.fragment_change_profile_name_edit);
        // Two characters, one below the three-character minimum, so submitting only shows the
        // dialog.
        name.setText("ab");
        AppFixture.click(mMain, R.id.custom_action_bar_submit);
        assertEquals("Bitte gib einen Benutzernamen mit mindestens drei Zeichen Länge ein.", AppFixture.dialogMessage());
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // a camera app takes the photo into the file the app names
        shadowOf(mMain.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera());
        AppFixture.click(edit.findViewById(R.id.fragment_change_profile_foto_edit));
        AppFixture.click(AppFixture.showingDialog().findViewById(R.id.dialog_take_photo));
        ShadowActivity.IntentForResult shot = shadowOf(mMain).getNextStartedActivityForResult();
        // Writes a 640 x 480 PNG at the path the app put in EXTRA_OUTPUT, as the camera app would.
        photo(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The result intent is empty because the photo already sits in the file.
        shadowOf(mMain).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());

        name.setText("Anna Reisende");
        ((EditText) edit.findViewById(R.id.fragment_change_profile_status_edit)).setText("Im Speisewagen");
        AppFixture.click(mMain, R.id.custom_action_bar_submit);
        AppFixture.settle();
        View page = UserScreens.page(MyProfileFragment.class).getView();
        assertEquals("Im Speisewagen", text(page, R.id.fragment_my_profile_state_text));
        assertEquals("Anna Reisende", AppFixture.title(mMain));
        // the new photo, cut to 300 x 300
        assertEquals(300, ((ImageView) page.findViewById(R.id.profile_avatar)).getDrawable().getIntrinsicWidth());
        String token = QuickbloxManager.getInstance().getToken();
        AppFixture.waitFor("the profile saved", () -> {
            WUser saved = Partner.user(token, me);
            // All three fields must be saved; a non-null avatar id shows that the photo was
            // uploaded.
            return saved.getName().equals("Anna Reisende") && saved.getStatus().equals("Im Speisewagen")
                    && saved.getAvatarId() != null;
        });
    }

    @Test
    public void avatarFromTheGalleryThenRemoved() throws IOException {
        int me = UserManager.getInstance().getCurrentUserId();
        // The picture lives under the app's files dir; Gallery.holding is given its path for the
        // pick below.
        File picture = new File(mMain.getFilesDir(), "urlaub.png");
        photo(picture);
        Gallery.holding(picture.getPath());

        View edit = openEditProfile();
        AppFixture.click(edit.findViewById(R.id.fragment_change_profile_foto_edit));
        AppFixture.click(AppFixture.showingDialog().findViewById(R.id.dialog_select_photo));
        // the app may read the gallery: yes
        ShadowActivity.PermissionsRequest request = shadowOf(mMain).getLastRequestedPermission();
        shadowOf(mMain.getApplication()).grantPermissions(request.requestedPermissions);
        mMain.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick returns a media content URI with "7" appended as its id.
        shadowOf(mMain).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        // a new account has no name yet
        ((EditText) edit.findViewById(R.id.fragment_change_profile_name_edit)).setText("Bert");
        AppFixture.click(mMain, R.id.custom_action_bar_submit);
        AppFixture.settle();
        String token = QuickbloxManager.getInstance().getToken();
        AppFixture.waitFor("the avatar saved", () -> Partner.user(token, me).getAvatarId() != null);

        edit = openEditProfile();
        AppFixture.click(edit.findViewById(R.id.fragment_change_profile_foto_edit));
        // Removing the photo in the dialog and submitting should clear the avatar id on the
        // backend.
        AppFixture.click(AppFixture.showingDialog().findViewById(R.id.dialog_delete_photo));
        AppFixture.click(mMain, R.id.custom_action_bar_submit);
        AppFixture.waitFor("the avatar removed", () -> Partner.user(token, me).getAvatarId() == null);
    }

    @Test
    public void deleteAccount() {
        int me = UserManager.getInstance().getCurrentUserId();
        View edit = openEditProfile();
        AppFixture.click(edit.findViewById(R.id.fragment_change_profile_delete));
        assertEquals("Möchtest du dein Lokin-Konto wirklich löschen?", AppFixture.dialogMessage());
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The progress dialog shows while the deletion runs.
        assertEquals("Lösche Benutzerdaten...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

        AppFixture.waitFor("the account deleted", () -> AppFixture.currentFragment() instanceof DeleteUserCompletedFragment);
        // Queried with Partner.appToken rather than this account's token, and expected to find no
        // user.
        assertNull(Partner.user(Partner.appToken(), me));
        AppFixture.settle();
        AppFixture.click(mMain, R.id.delete_user_completed_ok);
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof BoardingFragment);
    }


    /** The own profile from the drawer, then "Profil bearbeiten": the edit screen's view. */
    private View openEditProfile() {
        openOwnProfile();
        View page = UserScreens.page(MyProfileFragment.class).getView();
        // The change-profile button becomes visible only after the own profile has loaded, so this
        // waits before clicking it.
        AppFixture.waitFor("the own profile", () -> page.findViewById(R.id.fragment_profile_change_profile)
                .getVisibility() == View.VISIBLE);
        AppFixture.click(page.findViewById(R.id.fragment_profile_change_profile));
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof EditProfileFragment);
        return AppFixture.currentFragment().getView();
    }

    private void openOwnProfile() {
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.USER_STATE);
    }

    /**
     * A ResolveInfo with only a package and class name, which is enough for the package manager to
     * match the capture intent.
     */
    private static ResolveInfo camera() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "com.example.camera.Camera";
        return info;
    }

    /** Writes a picture of 640 x 480 as PNG. */
    private static void photo(File file) throws IOException {
        // Creates missing parent directories so that ImageIO can write the file.
        file.getParentFile().mkdirs();
        // A new BufferedImage has all pixels zero, so the picture is plain black.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    private static String text(View root, int id) {
        // Assumes the id is found under root and is a TextView; otherwise the cast or the getText
        // call throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String login(String user) {
        // For example, test "logOut" and user "a" give "u14p-logOut-a".
        return "u14p-" + mTest.getMethodName() + "-" + user;
    }
}
