/*
 * Drives the sign-in flows through a freshly launched MainActivity: signing in from the drawer,
 * resuming an action that needs an account, refusing a bad callback, and signing in again after a
 * restart. setUp calls AppFixture.reset and then launch, so every test starts from a new activity.
 * The assertions read shared singletons: UserManager for the current user and its state, and
 * QuickbloxManager for the chat login. Several tests wait for the first chat sign-in before they
 * navigate.
 */
package de.caldetix.lokin.auth;

import android.app.ProgressDialog;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.InputFragment;
import de.caldetix.lokin.fragments.LoginFragment;
import de.caldetix.lokin.fragments.LoungeFragment;
import de.caldetix.lokin.fragments.ProfilePagerFragment;
import de.caldetix.lokin.fragments.UserOnBoardingScreen;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The DB sign-in (drawer item or an action that needs an account, the sign-in page's
 * callback, the customer data, the chat sign-in under the customer number), the refused callback
 * and the automatic sign-in at a later start.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Assigned in setUp, and assigned again in aLaterStartSignsTheUserInAgain from the second
     * launch.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        // Reset comes before launch, so the new activity starts without the state an earlier test
        // left behind. aCallbackWithAWrongHssoIsRefused expects UNREGISTERED.
        AppFixture.reset();
        mMain = AppFixture.launch();
    }

    @Test
    public void signInFromTheDrawerSignsInUnderTheCustomerNumberAndShowsTheUserThere() {
        AppFixture.signIn(mMain, "sign-in-drawer");

        // The latest dialog is the sign-in progress dialog. It must carry the sign-in message but
        // must already be dismissed when signIn returns.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Du wirst eingeloggt...", shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
        User user = UserManager.getInstance().getCurrentUser();
        // The chat login must be exactly ten digits, the customer number. The login itself serves
        // as the failure message.
        assertTrue(user.getLogin(), user.getLogin().matches("\\d{10}"));
        // After signing in, the app shows the station search title.
        assertEquals("Bahnhof suchen", AppFixture.title(mMain));

        // the drawer's user item now leads to the user's profile
        AppFixture.waitFor("the drawer's user item", () -> "Profil anzeigen".equals(userItemText(R.id.part_user_state_subtext)));
        // The username row of the same item shows the signed-in user's name.
        assertEquals(user.getName(), userItemText(R.id.part_user_state_username));
        // Once signed in, the drawer's user item opens the profile pager for the current user's id
        // instead of the sign-in screen.
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.USER_STATE);
        ProfilePagerFragment profile = (ProfilePagerFragment) AppFixture.currentFragment();
        assertEquals(user.getId(), profile.getUserId());
    }

    @Test
    public void anActionThatNeedsAnAccountGoesOnAfterTheSignIn() {
        AppFixture.waitFor("the first chat sign-in", () -> QuickbloxManager.getInstance().isChatLoggedIn());
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.LOUNGE);
        // The lounge list is a plain LinearLayout, so its first child is the first lounge.
        LinearLayout lounges = (LinearLayout) AppFixture.currentFragment().getView()
                .findViewById(R.id.fragment_lounge_container);
        AppFixture.click(lounges.getChildAt(0));
        AppFixture.waitFor("the lounge", () -> AppFixture.currentFragment() instanceof LoungeFragment);
        AppFixture.settle();

        // a new posting needs an account
        AppFixture.click(mMain, R.id.timeline_add);
        AppFixture.settle();
        assertTrue(AppFixture.currentFragment() instanceof UserOnBoardingScreen);
        AppFixture.click(AppFixture.findText(mMain, "Jetzt anmelden"));
        AppFixture.settle();
        // The sign-in page is fed a callback built for this test's label. The flag is true here,
        // while the refused test passes false.
        assertTrue(AppFixture.openInLoginPage(AppFixture.currentFragment(), AppFixture.ssoCallback("sign-in-lounge", true)));
        AppFixture.settle();

        // The interrupted action goes on after the sign-in: the posting input opens with its title
        // instead of returning to the lounge.
        assertTrue(AppFixture.currentFragment() instanceof InputFragment);
        assertEquals("Neuer Beitrag", AppFixture.title(mMain));
        // The sign-in counts as finished only when both the chat login and the REGISTERED state
        // hold.
        AppFixture.waitFor("the sign-in", () -> QuickbloxManager.getInstance().isChatLoggedIn()
                && UserManager.getInstance().getUserState() == UserManager.UserState.REGISTERED);
    }

    @Test
    public void aCallbackWithAWrongHssoIsRefused() {
        AppFixture.waitFor("the first chat sign-in", () -> QuickbloxManager.getInstance().isChatLoggedIn());
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.USER_STATE);
        AppFixture.click(AppFixture.findText(mMain, "Jetzt anmelden"));
        AppFixture.settle();

        // the web view does not go to the callback page, and nothing else happens
        assertTrue(AppFixture.openInLoginPage(AppFixture.currentFragment(), AppFixture.ssoCallback("sign-in-refused", false)));
        // Advancing 3000 ms of simulated time gives any late dialog or screen change the chance to
        // appear before the checks.
        AppFixture.advance(3000);
        // No dialog was ever opened, so the refused callback started no sign-in at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(AppFixture.currentFragment() instanceof LoginFragment);
        assertEquals(UserManager.UserState.UNREGISTERED, UserManager.getInstance().getUserState());
    }

    @Test
    public void aLaterStartSignsTheUserInAgain() {
        AppFixture.signIn(mMain, "sign-in-later");
        // Kept so that it can be compared with the user the second launch restores.
        User user = UserManager.getInstance().getCurrentUser();

        // a new process
        AppFixture.reset();
        mMain = AppFixture.launch();

        AppFixture.waitFor("the automatic sign-in", () -> QuickbloxManager.getInstance().isChatLoggedIn()
                && UserManager.getInstance().getUserState() == UserManager.UserState.REGISTERED);
        assertEquals(user.getLogin(), UserManager.getInstance().getCurrentUser().getLogin());
        assertEquals(user.getId(), UserManager.getInstance().getCurrentUserId());
    }

    /** A text of the drawer's user item. */
    private String userItemText(int id) {
        // The drawer fragment's view is the menu list, and its first child is the user item.
        ListView menu = (ListView) mMain.mNavigationDrawerFragment.getView();
        // getChildAt only returns rows that have been laid out, so the test waits for the subtext
        // before it reads the username.
        return ((TextView) menu.getChildAt(0).findViewById(id)).getText().toString();
    }
}
