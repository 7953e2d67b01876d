package de.caldetix.lokin.models;

import android.support.v4.app.Fragment;

/**
 * A fragment together with the title the action bar shows for it. Two FragmentUIs are equal only
 * when they are the same object.
 */
public class FragmentUI {

    private Fragment mFragment;

    private String mTitle;

    public FragmentUI(Fragment fragment, String title) {
        mFragment = fragment;
        mTitle = title;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
