/*
 * Settings screen that shows the app version, four push notification switches and an entry to the
 * system location settings. Each switch is seeded from the SettingsManager singleton and writes
 * every toggle straight back to it in memory. Persisting happens only in onPause, which saves the
 * settings to preferences and then saves user data through QuickbloxManager. Changes made here
 * reach storage when the screen leaves the foreground.
 */
package de.caldetix.lokin.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.SettingsManager;
import de.caldetix.lokin.managers.TrackingManager;

public class SettingsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);

        // set version
        try {
            // Reads the installed package's versionName; if the lookup throws, the version view
            // keeps the text the layout gives it.
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            ((TextView)view.findViewById(R.id.settings_version)).setText("AppVersion: " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        TrackingManager.trackScreen(mActivity, "EINSTELLUNGEN");

        // cast views
        Switch swithLike = (Switch) view.findViewById(R.id.settings_switch_like);
        Switch switchComm = (Switch) view.findViewById(R.id.settings_switch_comment);
        Switch switchCommForeign = (Switch) view.findViewById(R.id.settings_switch_comment_foreign);
        Switch switchPrivate = (Switch) view.findViewById(R.id.settings_switch_private);
        LinearLayout buttonGPS = (LinearLayout) view.findViewById(R.id.settings_gps);

        // set data on views
        swithLike.setChecked(SettingsManager.getInstance().isPushLike());
        // All four states are loaded before the listeners below are attached, so seeding them does
        // not fire onCheckedChanged and write the same values back.
        switchComm.setChecked(SettingsManager.getInstance().isPushComment());
        switchCommForeign.setChecked(SettingsManager.getInstance().isPushCommentForeign());
        switchPrivate.setChecked(SettingsManager.getInstance().isPushPrivate());

        // setting listeners for user interactions

        // like
        swithLike.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Like the three listeners after it, this only updates the in-memory singleton; the
            // value is written to preferences in onPause.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager.getInstance().setPushLike(isChecked);
            }
        });
        // comment
        switchComm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager.getInstance().setPushComment(isChecked);
            }
        });
        // foreign comment
        switchCommForeign.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager.getInstance().setPushCommentForeign(isChecked);
            }
        });
        // private
        switchPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsManager.getInstance().setPushPrivate(isChecked);
            }
        });

        // gps settings
        buttonGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends the user to the system location settings screen; nothing in the app
                // changes here.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);


            }
        });

    }

    @Override
    public void onPause() {
        // Saving runs before super.onPause, so settings changed here are written each time the
        // fragment pauses, including when the app goes to the background.
        SettingsManager.getInstance().saveToPrefs(mActivity);
        QuickbloxManager.getInstance().saveUserData();

        super.onPause();
    }
}
