/*
 * Shows a fixed error screen from its layout, logs a screen view through the tracking manager once
 * the view exists, and leaves when the OK button is tapped.
 */
package de.caldetix.lokin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.managers.TrackingManager;

public class MyPassErrorFragment extends BaseFragment {

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is not attached to the container here, because the fragment manager adds it
        // itself.
        return inflater.inflate(R.layout.fragment_mypass_error, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TrackingManager.trackScreen(mActivity, "NEUREGISTRIERUNG");

        // -- events --
        view.findViewById(R.id.registration_finished_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the top fragment through the MainActivity singleton rather than through
                // mActivity.
                MainActivity.getInstance().popFragment();
            }
        });
    }

}
