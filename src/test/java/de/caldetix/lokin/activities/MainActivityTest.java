/*
 * Tests MainActivity under Robolectric, each test starting from a reset fixture and a freshly
 * launched activity. The first test covers the custom action bar, the boarding screen shown first,
 * the drawer's row labels in order and the quit dialog. The second drops and restores the
 * connection and advances the clock to watch the offline indicator. The third opens every drawer
 * item in FragmentHelper's order and checks, through assertShown, the screen it lands on and that
 * back returns to the very first fragment.
 */
package de.caldetix.lokin.activities;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.R;
import de.caldetix.lokin.fragments.BoardingFragment;
import de.caldetix.lokin.fragments.UserFragment;
import de.caldetix.lokin.fragments.UserOnBoardingScreen;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.models.menu.BaseMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's shell (drawer, first screen, action bar, offline indicator, quitting); every
 * screen of the drawer opens from it and back returns.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Launched anew in setUp for each test; the tests read its action bar, drawer fragment and
     * views.
     */
    private MainActivity mMain;

    @Before
    public void setUp() {
        // The reset comes before the launch, so the launched activity starts from the fixture's
        // base state and not from what an earlier test left.
        AppFixture.reset();
        mMain = AppFixture.launch();
    }

    @Test
    public void theShellShowsTheMenuBoardingFirstAndAsksBeforeQuitting() {
        ActionBar bar = mMain.getSupportActionBar();
        // A bit test on the display options: the custom-view flag must be set, whatever the other
        // bits are.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
        assertNotNull(bar.getCustomView().findViewById(R.id.custom_action_bar_title));
        assertTrue(AppFixture.currentFragment() instanceof BoardingFragment);
        assertEquals("Bahnhof suchen", AppFixture.title(mMain));

        // The drawer fragment's root view is the ListView itself, so its adapter gives the rows.
        ListView menu = (ListView) mMain.mNavigationDrawerFragment.getView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row fresh instead of reusing one.
            View row = menu.getAdapter().getView(i, null, menu);
            // Row 0 is the user-state row, whose label sits in part_user_state_username; every
            // other row uses item_menu_text, so "Mein Profil" comes from the user row.
            TextView text = (TextView) row.findViewById(i == 0 ? R.id.part_user_state_username : R.id.item_menu_text);
            rows.add(text.getText().toString());
        }
        // List equality, so both the labels and their order must match.
        assertEquals(Arrays.asList("Mein Profil", "Zug-Chat wählen", "Lokin-Lounge", "Bahnhofshopping", "News",
                "Meine Beiträge", "Nutzer", "Rankings", "Einstellungen", "FAQ", "Feedback", "Impressum",
                "Datenschutz", "AGB", "Netiquette"), rows);

        // Back on the first screen asks before quitting: the negative button keeps the activity,
        // and a second back asks again before the positive button finishes it.
        AppFixture.back(mMain);
        assertEquals("Möchtest du Lokin wirklich beenden?", AppFixture.dialogMessage());
        AppFixture.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(mMain.isFinishing());
        AppFixture.back(mMain);
        AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(mMain.isFinishing());
    }

    @Test
    public void theOfflineIndicatorSlidesInAndOut() {
        View indicator = mMain.findViewById(R.id.main_offline_indicator);
        assertEquals(View.GONE, indicator.getVisibility());

        AppFixture.dropConnection(mMain);
        // polled every 2 s
        AppFixture.advance(2000);
        // One poll interval after the drop the indicator is shown, and its first recorded
        // animation is the slide in.
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertTrue(shadowOf(indicator).getAnimations().get(0) instanceof TranslateAnimation);
        // the first time ever, a hint says what offline means
        assertEquals(mMain.getString(R.string.ofline_hint), AppFixture.dialogMessage());

        AppFixture.restoreConnection(mMain);
        AppFixture.advance(2000);
        // The second recorded animation is the slide out; the view stays visible while it runs,
        // hence the extra 1000 ms before GONE is checked.
        assertEquals("slides out", 2, shadowOf(indicator).getAnimations().size());
        AppFixture.advance(1000);
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void everyDrawerScreenOpensAndBackReturns() {
        // Every item must lead back to this same instance (assertSame), not just to a fragment of
        // the same class.
        Fragment base = AppFixture.currentFragment();
        List<FragmentHelper.mFragments> items = new ArrayList<>();
        for (BaseMenuItem item : FragmentHelper.getInstance().getMenuItems()) {
            items.add(item.getIdentifier());
        }
        // Items come in the order of FragmentHelper's menu, so each one starts from the base
        // screen the previous one returned to.
        for (FragmentHelper.mFragments item : items) {
            AppFixture.openMenuItem(mMain, item);
            if (item == FragmentHelper.mFragments.NUTZER) {
                // not signed in and not in a train chat: the sign-in question first
                assertEquals(mMain.getString(R.string.txt_please_reg), AppFixture.dialogMessage());
                AppFixture.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
                AppFixture.settle();
                assertShown(UserOnBoardingScreen.class, "Anmelden");
            } else if (item == FragmentHelper.mFragments.USER_STATE) {
                // The profile item, while signed out, goes straight to the sign-in screen without
                // the question NUTZER asks.
                assertShown(UserOnBoardingScreen.class, "Anmelden");
            } else {
                // Other items take their expected class and title from the item's linked fragment,
                // so this check follows the menu's own configuration.
                BaseMenuItem menuItem = FragmentHelper.getInstance().getMenuItemByIdentifier(item);
                assertShown(menuItem.getLinkedFragment().getFragment().getClass(), menuItem.getLinkedFragment().getTitle());
            }
            if (item == FragmentHelper.mFragments.NEWS) {
                // the feed's answer needs the screen it was asked for
                AppFixture.waitFor("the news", () -> AppFixture.currentFragment().getView()
                        .findViewById(R.id.news_lookup).getVisibility() == View.GONE);
            }
            // MEIN_ZUGCHAT gets no back press, yet the check below still needs the base fragment,
            // so that item must return to it by itself.
            if (item != FragmentHelper.mFragments.MEIN_ZUGCHAT) {
                AppFixture.back(mMain);
            }
            // The message starts with the item, naming which screen failed to return.
            assertSame(item + ": back", base, AppFixture.currentFragment());
            assertEquals("Bahnhof suchen", AppFixture.title(mMain));
        }

        // signed in, "Nutzer" opens at once
        AppFixture.signIn(mMain, "drawer-user");
        // The same item as in the loop, now with no sign-in question, because the user is signed
        // in.
        AppFixture.openMenuItem(mMain, FragmentHelper.mFragments.NUTZER);
        assertShown(UserFragment.class, "Nutzer");
        AppFixture.back(mMain);
        assertSame(base, AppFixture.currentFragment());
    }

    /** The current screen is of that class, on screen with its view, under that title (null: any). */
    private void assertShown(Class<?> screen, String title) {
        Fragment current = AppFixture.currentFragment();
        assertEquals(screen, current.getClass());
        assertTrue(screen.getSimpleName() + " resumed", current.isResumed());
        assertNotNull(current.getView());
        if (title != null) {
            assertEquals(title, AppFixture.title(mMain));
        }
    }
}
