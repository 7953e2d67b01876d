/*
 * Onboarding screen with one button that opens the login fragment and hands on the target, the
 * migration flag and the old login. The migration flag is read from the arguments before
 * super.onCreate. It decides whether the base class runs onMigrateCreate or onCreate, and how the
 * login fragment is added. After a click the screen removes itself from the fragment stack.
 */
package de.caldetix.lokin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.models.FragmentUI;

public class UserOnBoardingScreen extends BaseFragment implements View.OnClickListener {

    private static final String MIGRATE = "MIGRATE";

    /**
     * Held only in this field, not in the arguments bundle.
     */
    private FragmentUI target;

    private boolean mMigrate;
    private String mOldLogin;

    public UserOnBoardingScreen() {
    }

    public static BaseFragment newInstance(FragmentUI target) {
        return newInstance(target, false, null);
    }

    /**
     * The migration flag and old login go into the arguments under MIGRATE and "LOGIN". Only
     * target is set directly on the instance.
     */
    public static BaseFragment newInstance(FragmentUI target, boolean migrate, String oldLogin) {
        UserOnBoardingScreen fragment = new UserOnBoardingScreen();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        fragment.target = target;
        bundle.putBoolean(MIGRATE, migrate);
        bundle.putString("LOGIN", oldLogin);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Missing arguments leave mMigrate false and mOldLogin null, so the normal create path
        // runs.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mMigrate = bundle.getBoolean(MIGRATE, false);
            mOldLogin = bundle.getString("LOGIN", null);
        }

        if (mMigrate)
            super.onMigrateCreate(savedInstanceState);
        else
            super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_on_boarding_screen, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.fragment_user_on_boarding_create_device_user).setOnClickListener(this);
        // The screen is tracked each time its view is created.
        TrackingManager.trackScreen(mActivity, "REGISTRIERUNG_WEICHE");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_user_on_boarding_create_device_user:
                // During migration the login fragment goes straight into login_fragment_container
                // on the back stack. Otherwise FragmentHelper adds it under the "Anmelden" title.
                if (mMigrate) {
                    getFragmentManager().beginTransaction()
                            .add(R.id.login_fragment_container, LoginFragment.newInstance(target, mMigrate, mOldLogin))
                            .addToBackStack(null).commit();
                } else {
                    FragmentHelper.getInstance().addFragment(mActivity, LoginFragment.newInstance(target, mMigrate, mOldLogin), "Anmelden");
                }
                break;
        }
        // Runs after any click, and this screen removes itself once login is opened.
        FragmentHelper.getInstance().removeFragmentFromStack(this);
    }
}
