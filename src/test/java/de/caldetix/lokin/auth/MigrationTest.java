/*
 * Tests the move from the old MyPass sign-in. setUp drives that sign-in through SdkFixture,
 * launches MainActivity, waits for the chat user whose login is the SSO id, then picks
 * MigrateActivity out of the activities Main started for a result and builds it from that intent.
 * The consent test walks through the checkboxes and the login page, hands result 501 back to Main,
 * then relaunches and compares the signed-in user with the old one. The refusal test expects
 * result 601, and then the old login with its salted MD5 password is refused a session with 401.
 */
package de.caldetix.lokin.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;

import de.altaro.android.sdk.SdkFixture;
import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.activities.MigrateActivity;
import de.caldetix.lokin.fragments.LoginFragment;
import de.caldetix.lokin.helpers.LoginHelper;
import de.caldetix.lokin.managers.MigrationManager;
import de.caldetix.lokin.managers.MyPassManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.QuickbloxWrapper;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user of the old sign-in (MyPass) is led to MigrateActivity, which wants one of its
 * two answers; consent moves the old account to the DB sign-in, refusal deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /**
     * Closed in tearDown after every test.
     */
    private SdkFixture mSdk;
    private MainActivity mMain;
    /**
     * Kept from before the migration, so the account after it can be compared by id and the old
     * login reused.
     */
    private User mOldUser;
    private MigrateActivity mMigrate;

    /** The app starts for a user signed in to MyPass by an earlier version and shows MigrateActivity. */
    @Before
    public void setUp() throws Exception {
        AppFixture.reset();
        // MyPassManager is initialised on a plain activity, before any MainActivity exists.
        MyPassManager.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get());
        mSdk = new SdkFixture();
        // Order matters: the login starts, INIT_SUB is awaited, and only then is the web view
        // signed in.
        MyPassManager.getInstance().startLogin();
        mSdk.await("INIT_SUB");
        mSdk.signInWebView(SdkFixture.DEMO_EMAIL, SdkFixture.DEMO_PASSWORD);
        mMain = AppFixture.launch();
        // The SSO id is read from the parameters of the GET_SSOID message.
        String ssoId = mSdk.await("GET_SSOID").getTypeParams().get("ssoId");
        // The chat sign-in comes later, so the test polls until the current user's login equals
        // the SSO id.
        AppFixture.waitFor("the chat sign-in under the SSO id", () -> UserManager.getInstance().getCurrentUser() != null
                && ssoId.equals(UserManager.getInstance().getCurrentUser().getLogin()));
        mOldUser = UserManager.getInstance().getCurrentUser();
        // Intents are taken in start order, and any that are not for MigrateActivity are skipped;
        // the loop relies on MigrateActivity being among them.
        Intent intent = shadowOf(mMain).getNextStartedActivityForResult().intent;
        while (!intent.getComponent().getClassName().equals(MigrateActivity.class.getName())) {
            intent = shadowOf(mMain).getNextStartedActivityForResult().intent;
        }
        // The LOGIN extra carries the SSO id into MigrateActivity.
        assertEquals(ssoId, intent.getStringExtra(MigrationManager.LOGIN));
        // Built from Main's own intent so that its extras reach the activity.
        mMigrate = Robolectric.buildActivity(MigrateActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        mSdk.close();
    }

    @Test
    public void consentMovesTheOldAccountToTheDbSignIn() {
        CheckBox consent = (CheckBox) mMigrate.findViewById(R.id.check_1);
        CheckBox refusal = (CheckBox) mMigrate.findViewById(R.id.check_2);
        // no answer: the hint
        AppFixture.click(mMigrate, R.id.button);
        assertEquals("Bitte stimme der Speicherung und Nutzung Deiner Daten durch Musterfirma zu oder lehne dieses ab.",
                AppFixture.dialogMessage());
        AppFixture.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        // only one answer at a time
        AppFixture.click(refusal);
        AppFixture.click(consent);
        assertFalse(refusal.isChecked());

        AppFixture.click(mMigrate, R.id.button);
        AppFixture.click(AppFixture.findText(mMigrate, "Jetzt anmelden"));
        LoginFragment login = (LoginFragment) mMigrate.getSupportFragmentManager()
                .findFragmentById(R.id.login_fragment_container);
        // The login page gets a callback for the consent case, and the assertion requires
        // openInLoginPage to return true for it.
        assertTrue(AppFixture.openInLoginPage(login, AppFixture.ssoCallback("migration-consent", true)));
        AppFixture.waitFor("the migration", mMigrate::isFinishing);

        // MainActivity closes; the next start signs in through DB SSO into the old account
        assertEquals(501, shadowOf(mMigrate).getResultCode());
        // The result is delivered to Main by hand, and Main finishes on receiving 501.
        shadowOf(mMain).receiveResult(mMigrate.getIntent(), 501, null);
        assertTrue(mMain.isFinishing());
        // The SDK is closed and the fixture reset before the relaunch, so the next start signs in
        // through DB SSO.
        mSdk.close();
        AppFixture.reset();
        AppFixture.launch();
        AppFixture.waitFor("the DB sign-in", () -> QuickbloxManager.getInstance().isChatLoggedIn()
                && UserManager.getInstance().getUserState() == UserManager.UserState.REGISTERED);
        User user = UserManager.getInstance().getCurrentUser();
        // The same id proves the old account was moved rather than a new one made, while the login
        // is now ten digits instead of the SSO id.
        assertEquals(mOldUser.getId(), user.getId());
        assertEquals("Anna Berger", user.getName());
        assertTrue(user.getLogin().matches("\\d{10}"));
    }

    @Test
    public void refusalDeletesTheOldAccountAndCloses() throws Exception {
        // Refusal is checked, and the button then asks for confirmation before deleting.
        AppFixture.click(mMigrate.findViewById(R.id.check_2));
        AppFixture.click(mMigrate, R.id.button);
        assertTrue(AppFixture.dialogMessage().startsWith("Bist Du sicher"));
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppFixture.waitFor("the deletion", mMigrate::isFinishing);

        assertEquals(601, shadowOf(mMigrate).getResultCode());
        // The password is rebuilt as the MD5 of the old login plus the salt string; the
        // synchronous call answering 401 shows the old account no longer opens a session.
        String password = LoginHelper.md5(mOldUser.getLogin() + mMain.getString(R.string.password_salt));
        assertEquals(401, QuickbloxWrapper.getInstance().getService()
                .createSession(mOldUser.getLogin(), password).execute().code());
    }
}
