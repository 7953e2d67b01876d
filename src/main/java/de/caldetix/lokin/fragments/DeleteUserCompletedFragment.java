package de.caldetix.lokin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.caldetix.lokin.R;

/**
 * Tells the user that the account was deleted. It is shown as base fragment with the boarding
 * screen inserted under it, so OK (or back) leads there.
 */
public class DeleteUserCompletedFragment extends BaseFragment {

    public static DeleteUserCompletedFragment newInstance() {
        return new DeleteUserCompletedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_delete_user_completed, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // the account is gone: the drawer's user item leads to the sign-in again
        mActivity.mNavigationDrawerFragment.resetUserMenuItem();

        view.findViewById(R.id.delete_user_completed_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.popFragment();
            }
        });
    }
}
