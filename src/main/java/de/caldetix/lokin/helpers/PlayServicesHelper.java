/*
 * Checks for Google Play services, then obtains a GCM registration ID and caches it in
 * SharedPreferences together with the app version it was issued for. When no valid cached ID
 * exists, it registers in the background. The check and registration start as soon as an instance
 * is constructed, and getInstance builds the shared instance from MainActivity.getInstance().
 * subscribeToPushNotifications later hands the cached ID and the device's ANDROID_ID to QuickBlox.
 * Reading and storing the ID both depend on MainActivity.getInstance().getAppVersion().
 */
package de.caldetix.lokin.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.messages.QBMessages;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBSubscription;

import de.caldetix.lokin.activities.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlayServicesHelper {

	private static final String TAG = "PlayServicesHelper";

	private GoogleCloudMessaging gcm;
	private String regid;
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

	private static PlayServicesHelper instance;

	private Activity activity;

	/**
	 * The instance is created lazily on the first call and bound to whatever
	 * MainActivity.getInstance() returns then. Every later call returns that same object and
	 * activity.
	 */
	public static PlayServicesHelper getInstance() {
		if (instance == null)
			instance = new PlayServicesHelper(MainActivity.getInstance());

		return instance;
	}

	/**
	 * The constructor is public, so any directly built instance also runs the Play services check
	 * and may start a registration.
	 */
	public PlayServicesHelper(Activity act) {
		this.activity = act;

		checkPlayService();

	}

	private void checkPlayService() {
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(activity);
			// An empty string means no ID was stored, or the stored one belongs to another app
			// version. Either way a new background registration starts.
			regid = getRegistrationId();

			LogHelper.d(TAG, "regId present = " + !regid.isEmpty());

			if (regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			LogHelper.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Returns true only on SUCCESS. A user-recoverable error shows the Play services dialog with
	 * request code 9000. Any other error finishes the activity. Both failure paths return false.
	 */
	public boolean checkPlayServices() {
		final int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				LogHelper.i(TAG, "This device is not supported.");
				activity.finish();
			}
			return false;
		}
		return true;
	}

	private String getRegistrationId() {
		final SharedPreferences prefs = getGCMPreferences();
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");

		if (registrationId.isEmpty()) {
			LogHelper.i(TAG, "Registration not found.");
			return "";
		}

		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = MainActivity.getInstance().getAppVersion();
		if (registeredVersion != currentVersion) {
			LogHelper.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	private void registerInBackground() {

		// gcm.register performs blocking network I/O, so it runs off the main thread. On
		// IOException nothing is stored, so the next construction tries again.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(activity);
					}
					regid = gcm.register(PROJECT_NUMBER);
					msg = "Device registered";

					// Persist the regID - no need to register again.
					storeRegistrationId(regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				LogHelper.i(TAG, msg + "\n");
			}
		}.execute(null, null, null);
	}

	private SharedPreferences getGCMPreferences() {
		return activity.getSharedPreferences(activity.getPackageName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Uses whatever getRegistrationId returns at call time. That value is the empty string until
	 * the background registration has stored an ID for the current app version.
	 */
	public void subscribeToPushNotifications() {
		String regId = getRegistrationId();

		LogHelper.d(TAG, "subscribing...");

		String deviceId = Settings.Secure.getString(activity.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		LogHelper.d("subscribeToPushNotifications", "try to subscribed");

		// Subscribes in the PRODUCTION environment. Success and each error string are only logged,
		// and no retry or state change follows.
		QBMessages
				.subscribeToPushNotificationsTask(
						regId,
						deviceId,
						QBEnvironment.PRODUCTION,
						new QBEntityCallbackImpl<ArrayList<QBSubscription>>() {
							@Override
							public void onSuccess(
									ArrayList<QBSubscription> subscriptions,
									Bundle args) {
								LogHelper.d("subscribeToPushNotifications",
										"subscribed");
							}

							@Override
							public void onError(List<String> errors) {
								for (String s : errors)
									LogHelper.d("subscribeToPushNotifications",
											"error: " + s);
							}
						});
	}

	/**
	 * Saving the app version next to the ID lets getRegistrationId discard the ID after an
	 * upgrade. apply() writes the preferences asynchronously.
	 */
	private void storeRegistrationId(String regId) {
		final SharedPreferences prefs = getGCMPreferences();
		int appVersion = MainActivity.getInstance().getAppVersion();
		LogHelper.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.apply();
	}

}
