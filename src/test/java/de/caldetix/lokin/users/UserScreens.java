package de.caldetix.lokin.users;

import android.support.v4.app.Fragment;
import android.view.View;

import de.caldetix.lokin.AppFixture;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.ProfilePagerFragment;
import de.caldetix.lokin.helpers.FragmentHelper;

/**
 * Test helpers for the user screens: a profile's pages and list rows.
 */
final class UserScreens {

    private UserScreens() {
    }

    /** Opens the user's profile as a tap on a user in a list does. */
    static void openProfile(MainActivity main, int userId, String name) {
        FragmentHelper.getInstance().addFragment(main, ProfilePagerFragment.newInstance(userId), name);
        AppFixture.settle();
    }

    /** The page of that class of the profile shown now, once it is there with its view. */
    static <T extends Fragment> T page(Class<T> type) {
        Object[] found = new Object[1];
        AppFixture.waitFor("the profile page", () -> {
            Fragment current = AppFixture.currentFragment();
            if (current instanceof ProfilePagerFragment) {
                for (Fragment page : current.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(page) && page.getView() != null) {
                        found[0] = page;
                    }
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The row a text of it is in: the nearest view around it that reacts to a tap. */
    static View row(View text) {
        View row = text;
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        return row;
    }
}
