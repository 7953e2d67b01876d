package de.caldetix.lokin.adapters;

import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Base of the app's state pager adapters.
 * <p>
 * A screen that is left is removed from the container and gets a new view (and a new child
 * fragment manager) when the user comes back; its pager then restores the state it saved, whose
 * page fragments belonged to the old child fragment manager. The support adapter throws on such
 * a page it cannot find (an IllegalStateException "Fragment no longer exists", or a
 * NullPointerException while the new child fragment manager has no fragment at all); here the
 * pages are then simply built again through getItem.
 */
public abstract class BaseFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public BaseFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        try {
            super.restoreState(state, loader);
        } catch (IllegalStateException | NullPointerException e) {
            // the saved page fragments are gone, getItem creates the pages
        }
    }
}
