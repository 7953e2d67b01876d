/*
 * Shows the confirmation screen after registration, with an optional info text taken from the
 * arguments or from setMigrationText. When the view is created it tracks the screen unless
 * migration text was set, and it pushes an optional target fragment onto the stack through
 * FragmentHelper. The OK button pops this fragment through MainActivity. setMigrationText must be
 * called before onViewCreated for its text and its tracking switch to take effect.
 */
package de.caldetix.lokin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.models.FragmentUI;

/**
 * Class for RegistraionFinished.
 * Shows a info and note about the sucessful registrayion.
 *
 */
public class RegistrationFinishedFragment extends BaseFragment{
    private static final String ARG_INFO = "args.info";
    private String mInfoTxt;
    /**
     * Kept only in a field and not in the arguments, so an instance recreated by the system has a
     * null target and pushes nothing.
     */
    private FragmentUI mTarget;
    private boolean mTrackScreen = true;

    public static RegistrationFinishedFragment newInstance(String info, FragmentUI target) {
        RegistrationFinishedFragment f = new RegistrationFinishedFragment();
        Bundle args = new Bundle();
        args.putString(ARG_INFO, info);
        f.mTarget = target;
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The null check keeps text already set by setMigrationText from being replaced by the
        // argument.
        if (args != null && mInfoTxt == null) {
            mInfoTxt = args.getString(ARG_INFO, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration_finished, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mTrackScreen)
        {
            TrackingManager.trackScreen(mActivity, "NEUREGISTRIERUNG");
        }
        TextView info = (TextView) view.findViewById(R.id.registration_finished_info);
        if (mInfoTxt != null)
        {
            info.setVisibility(View.VISIBLE);
            info.setText(mInfoTxt);
        }
        if (mTarget != null)
        {
            // Runs every time the view is created, so a recreated view pushes the target again.
            FragmentHelper.getInstance().pushFragmentToStack(mTarget);
        }
        view.findViewById(R.id.registration_finished_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().popFragment();
            }
        });

    }

    /**
     * Sets the migration text.
     *
     * @param context the context
     */
    public void setMigrationText(Context context) {
        // Also turns tracking off, so the migration case is not counted as a new registration.
        mInfoTxt = context.getString(R.string.reg_finish_migrate);
        mTrackScreen = false;
    }
}
