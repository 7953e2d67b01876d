/*
 * Shows a waiting screen until the chat session reports it is logged in, then swaps itself for a
 * target screen. Once the view exists, a main-thread Handler runs the checker. While
 * QuickbloxManager is not logged in, the checker re-posts itself every 200 ms. When login is seen,
 * it adds target through FragmentHelper and removes this fragment from the stack. Tearing down the
 * view cancels any pending check.
 */
package de.caldetix.lokin.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.models.FragmentUI;

public class ConnectFragment extends BaseFragment {

    private Handler mHandler;
    private FragmentUI target;

    private Fragment instance;

    /**
     * target is set only here, as a field, before the fragment is shown.
     */
    public static ConnectFragment newInstance(FragmentUI f) {
        ConnectFragment fragment = new ConnectFragment();
        fragment.target = f;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHandler = new Handler();

        // Kept because inside the anonymous Runnable, this refers to the Runnable, not the
        // fragment.
        instance = this;

        // Posting instead of calling run directly makes the first check happen on the next pass of
        // the main loop, after view setup has finished.
        mHandler.post(checker);
    }

    @Override
    public void onDestroyView() {
        if (mHandler != null) {
            // Stops the polling loop so no check fires after the view is gone.
            mHandler.removeCallbacks(checker);
        }
        super.onDestroyView();
    }

    Runnable checker = new Runnable() {

        @Override
        public void run() {

            if (QuickbloxManager.getInstance().isChatLoggedIn()) {

                FragmentHelper.getInstance().addFragment(mActivity, target);
                FragmentHelper.getInstance().removeFragmentFromStack(instance);

            } else {

                mHandler.postDelayed(checker, 200);

            }
        }
    };

}
