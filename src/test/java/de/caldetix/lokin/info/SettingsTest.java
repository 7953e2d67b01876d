/*
 * Robolectric tests of the settings screen, each starting from a reset app launched fresh. The
 * first signs in, checks the version label and that all four switches start on, turns two off and
 * leaves the screen. It then polls the user's data in the chat backend until the enabled push
 * types match, relaunches and checks the switches again. The second checks that the GPS row starts
 * the system location settings.
 */
package de.caldetix.lokin.info;

import android.content.Intent;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.QuickbloxWrapper;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.wrapper.WQueryMap;
import de.caldetix.lokin.models.wrapper.WUserData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Einstellungen" with the app version, the four push switches (kept across starts, saved
 * to the user's data in the chat backend on leaving) and the way to the location settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Reassigned on relaunch, so isOn always reads the views of the activity currently running.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        // Reset runs before launch so the activity starts on the reset state.
        AppFixture.reset();
        mMain = AppFixture.launch();
    }

    @Test
    public void theSwitchesAreSavedOnLeavingAndKeptAcrossStarts() throws Exception {
        AppFixture.signIn(mMain, "settings-user");
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.EINSTELLUNGEN);
        // Flags 0 suffice for versionName, so the expected label follows whatever version the
        // build declares.
        String version = mMain.getPackageManager().getPackageInfo(mMain.getPackageName(), 0).versionName;
        assertEquals("AppVersion: " + version,
                ((TextView) mMain.findViewById(R.id.settings_version)).getText().toString());
        // All four must start on for a fresh user, so the two clicks below turn them off rather
        // than on.
        assertTrue(isOn(R.id.settings_switch_like) && isOn(R.id.settings_switch_comment)
                && isOn(R.id.settings_switch_comment_foreign) && isOn(R.id.settings_switch_private));

        AppFixture.click(mMain, R.id.settings_switch_like);
        AppFixture.click(mMain, R.id.settings_switch_private);
        // Saving happens on leaving, so the backend check must come after back.
        AppFixture.back(mMain);

        // the user's data in the chat backend: the pushes still wanted
        List<Integer> wanted = Arrays.asList(QuickbloxManager.PushType.POSTING.getType(),
                QuickbloxManager.PushType.COMMENT.getType(), QuickbloxManager.PushType.COMMENT_INVOLVED.getType());
        // The user's data is filtered by the current user's id, passed as a string.
        WQueryMap query = new WQueryMap();
        query.put(QuickbloxManager.DataKey.USER_ID.toString(), "" + UserManager.getInstance().getCurrentUserId());
        // The check is retried by waitFor rather than asserted once; List.equals means the backend
        // must report exactly these three types in this order.
        AppFixture.waitFor("the saved settings", () -> {
            WUserData data = QuickbloxWrapper.getInstance().getUserData(QuickbloxManager.getInstance().getToken(), query);
            return wanted.equals(Arrays.asList(data.getEnabledNotifications()));
        });

        // the next start shows them as left
        mMain.finish();
        // No sign-in after the relaunch: the switch states must come back from what the app kept.
        mMain = AppFixture.launch();
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.EINSTELLUNGEN);
        // Like and private stay off, the two comment switches stay on, matching the two clicks
        // above.
        assertFalse(isOn(R.id.settings_switch_like));
        assertTrue(isOn(R.id.settings_switch_comment));
        assertTrue(isOn(R.id.settings_switch_comment_foreign));
        assertFalse(isOn(R.id.settings_switch_private));
    }

    @Test
    public void theGpsRowOpensTheLocationSettings() {
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.EINSTELLUNGEN);
        AppFixture.click(mMain, R.id.settings_gps);
        // getNextStartedActivity returns null if nothing was started, and getAction would then
        // throw.
        Intent opened = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened.getAction());
    }

    /**
     * Works only for ids whose view in the current activity is a Switch.
     */
    private boolean isOn(int id) {
        return ((Switch) mMain.findViewById(id)).isChecked();
    }
}
