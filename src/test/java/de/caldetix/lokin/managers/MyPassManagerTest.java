package de.caldetix.lokin.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import de.altaro.android.sdk.MyPassSdk;
import de.altaro.android.sdk.SdkFixture;
import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.activities.MigrateActivity;
import de.caldetix.lokin.helpers.ShadowLoginHelper;
import de.caldetix.lokin.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The MyPass part of the app's sign-in: {@link MyPassManager} as MainActivity calls it (init, auto login, logout),
 * against the AppConnect/P4S and chat backend stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPassManagerTest {

    private SdkFixture mSdk;
    private MainActivity mMain;

    @Before
    public void setUp() {
        AppFixture.reset();
    }

    @After
    public void tearDown() {
        if (mSdk != null) {
            mSdk.close();
        }
    }

    /** Signs in to MyPass as an earlier version of the app did (MyPassManager.startLogin and the login web view). */
    private void signInToMyPassEarlier() throws Exception {
        MyPassManager.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get());
        mSdk = new SdkFixture();
        MyPassManager.getInstance().startLogin();
        mSdk.await("INIT_SUB");
        mSdk.signInWebView(SdkFixture.DEMO_EMAIL, SdkFixture.DEMO_PASSWORD);
        mSdk.answers.clear();
    }

    /** Starts the app for a user signed in to MyPass earlier; returns the SSO id the chat signs in with. */
    private String startAppSignedInToMyPass() throws Exception {
        signInToMyPassEarlier();
        mMain = AppFixture.launch();
        // data info, then the SSO id, then the chat sign-in under it
        assertTrue(mSdk.await("DATA_INFO").isSuccess());
        String ssoId = mSdk.await("GET_SSOID").getTypeParams().get("ssoId");
        waitForChatUser(ssoId);
        return ssoId;
    }

    private static void waitForChatUser(String login) {
        AppFixture.waitFor("chat sign-in of " + login, () -> UserManager.getInstance().getCurrentUser() != null
                && login.equals(UserManager.getInstance().getCurrentUser().getLogin()));
    }

    @Test
    public void autoLoginSignsMyPassUserInToChatUnderSsoIdAndLeadsToMigration() throws Exception {
        String ssoId = startAppSignedInToMyPass();

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Du wirst eingeloggt...", shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
        User user = UserManager.getInstance().getCurrentUser();
        assertEquals("Anna Berger", user.getName());
        assertEquals(SdkFixture.DEMO_EMAIL, user.getEMail());
        // the user of the old sign-in is led to the migration screen
        Intent migrate = shadowOf(mMain).getNextStartedActivityForResult().intent;
        assertEquals(MigrateActivity.class.getName(), migrate.getComponent().getClassName());
        assertEquals(ssoId, migrate.getStringExtra(MigrationManager.LOGIN));
    }

    @Test
    public void logoutEndsMyPassSessionAndChatFallsBackToShadowUser() throws Exception {
        startAppSignedInToMyPass();
        String ticket = MyPassSdk.getInstance().getSession().getGrantingTicketId();

        // the migration screen refused the move and deleted the old account (result 601)
        shadowOf(mMain).receiveResult(shadowOf(mMain).getNextStartedActivityForResult().intent, 601, null);

        assertTrue(mSdk.await("LOGOUT_USER").isSuccess());
        assertFalse(MyPassSdk.getInstance().getSession().isUserLoggedIn());
        waitForChatUser(ShadowLoginHelper.getShadowUDID(mMain));
        assertTrue(mMain.isFinishing());
        // the ticket is gone on the server too
        MyPassSdk.getInstance().getSession().setGrantingTicketId(ticket);
        MyPassSdk.getInstance().callAcquiredProducts();
        assertEquals("TICKET_INVALID", mSdk.await("ACQUIRED_PRODUCTS").getErrorMessage());
    }

    @Test
    public void failedSsoIdShowsErrorDialogWhoseRetryAsksAgain() throws Exception {
        signInToMyPassEarlier();
        // P4S does not know the device's subscription user any more
        MyPassSdk.getInstance().getSession().setP4sUserId("0000000000");
        MyPassSdk.getInstance().saveSdk();
        mMain = AppFixture.launch();

        assertEquals("USER_UNKNOWN", mSdk.await("GET_SSOID").getErrorMessage());
        AppFixture.idle();
        assertEquals("Es ist ein Fehler aufgetreten.\nBitte überprüfe Deine Internetverbindung.", AppFixture.dialogMessage());
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        AppFixture.advance(3000);
        assertTrue(mSdk.await("DATA_INFO").isSuccess());
        assertTrue(mSdk.await("GET_SSOID").isError());
    }

    @Test
    public void autoLoginWithoutMyPassUserHandsOverToDbSso() {
        mMain = AppFixture.launch();

        assertEquals(AppFixture.server() + "/secure.altaro.de/appconnect-3.0",
                MyPassSdk.getInstance().getSession().getBaseURL());
        waitForChatUser(ShadowLoginHelper.getShadowUDID(mMain));
        // later starts sign in through DB SSO
        assertTrue(mMain.getSharedPreferences(mMain.getPackageName() + "dbsso_migrade", Context.MODE_PRIVATE)
                .getBoolean("isMigraded", false));
    }
}
