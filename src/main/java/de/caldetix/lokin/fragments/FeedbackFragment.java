/*
 * Builds the feedback screen. Once the view exists, it wires the user button and tracks the
 * screen. Each of the three rows gets a click listener that passes the activity, one mail address
 * from the current Config and a subject from the string resources to MailHelper.send.
 */
package de.caldetix.lokin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.MailHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.ConfigManager;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.models.config.Config;

/**
 * Feedback page: each row opens a mail, with app version, device and OS, to one of the
 * addresses of the config (feedback on Lokin, feedback to the Bahn, support).
 */
public class FeedbackFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // BaseFragment's reset does not touch the user button, so this screen sets its listener
        // itself.
        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);
        TrackingManager.trackScreen(mActivity, "FEEDBACK");

        // Fetched once here and captured by the three listeners, which read their addresses from
        // this object only when clicked.
        final Config config = ConfigManager.getInstance().getConfig();

        view.findViewById(R.id.feedback_lokin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subject is looked up at click time, while the fragment is attached, because
                // getString needs its context.
                MailHelper.send(mActivity, config.getFeedbackMailLokin(), getString(R.string.feedback_subject_lokin));
            }
        });
        view.findViewById(R.id.feedback_bahn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailHelper.send(mActivity, config.getFeedbackMailBahn(), getString(R.string.feedback_subject_bahn));
            }
        });
        view.findViewById(R.id.feedback_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailHelper.send(mActivity, config.getSupportMail(), getString(R.string.feedback_subject_support));
            }
        });
    }
}
