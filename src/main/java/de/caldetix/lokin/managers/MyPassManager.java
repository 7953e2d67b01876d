/*
 * Wraps the MyPassSdk singleton in an app-wide singleton. init must run first: it configures the
 * SDK session with app, service, device, push and login settings, and registers this object as
 * connector listener. Login then proceeds through connector events: a finished device registration
 * starts the user login, a DATA_INFO result for a logged-in user requests the SSO id, and the
 * GET_SSOID result either logs out or signs in to the chat backend. A shared progress dialog in
 * mProgressDialog is finished or failed by these events. Its error dialog schedules a retry of
 * startLogin through mRelogHandler.
 */
package de.caldetix.lokin.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.helpers.LoginHelper;
import de.caldetix.lokin.helpers.LoginProgressHelper;
import de.caldetix.lokin.helpers.ShadowLoginHelper;
import de.caldetix.lokin.webservices.WebserviceFactory;
import de.altaro.android.connector.event.BaseEvent;
import de.altaro.android.connector.event.ConnectorEvent;
import de.altaro.android.connector.event.ConnectorListener;
import de.altaro.android.sdk.MyPassSdk;
import de.altaro.android.sdk.event.SdkListener;
import de.altaro.android.sdk.model.Session;
import de.altaro.android.sdk.model.UserInfoModel;
import de.altaro.android.sdk.util.AndroidUtil;

import java.util.HashMap;
import java.util.Map;

public class MyPassManager implements ConnectorListener {

    public static final String TAG = MyPassManager.class.getSimpleName();

    /**
     * Delay in milliseconds before a retry chosen in the error dialog runs startLogin.
     */
    private static final int LOGIN_TIMEOUT = 3000;

    private static final String MY_PASS_BASE_URL = "https://secure.altaro.de/appconnect-3.0";
    private static final String APP_ID = "YOUR_MYPASS_APP_ID";
    private static final String SERVICE_ID = "YOUR_MYPASS_SERVICE_ID";

    /**
     * Created lazily on the first getInstance call.
     */
    private static MyPassManager instance;
    private MyPassSdk mMyPassSdk;
    private Activity mContext;
    /**
     * Replaced each time prepareUserData runs and null before that, which is why the event
     * handlers check it before use.
     */
    private LoginProgressHelper.ProgressDialogHolder mProgressDialog;
    private Handler mRelogHandler;
    private Runnable mRelogRunnable;
    /**
     * Set by autoLogin. While true, a finished login does not pop the current fragment; it is
     * reset to false only in init.
     */
    private boolean mAutoLogin;

    public static MyPassManager getInstance() {
        if (instance == null) {
            instance = new MyPassManager();
        }
        return instance;
    }

    public void init(final Activity context) {
        mContext = context;

        // new Handler() binds to the Looper of the calling thread, so init has to run on a thread
        // that has one, typically the main thread.
        mRelogHandler = new Handler();
        mRelogRunnable = new Runnable() {

            @Override
            public void run() {
                startLogin();
            }
        };

        mMyPassSdk = MyPassSdk.getInstance();

        mMyPassSdk.initSdk(mContext);

        final Session session = mMyPassSdk.getSession();

        // The shadow UDID is used both as the session udid and, hashed with the "m-" prefix by
        // generateDeviceIdMd5, as the device id.
        final String udid = ShadowLoginHelper.getShadowUDID(mContext);

        session.setOsType("android");
        session.setOsName("Android");
        session.setAppId(APP_ID);

        session.setBaseURL(WebserviceFactory.backendUrl(MY_PASS_BASE_URL));
        session.setServiceId(SERVICE_ID);
        session.setUdid(udid);
        session.setDeviceId(AndroidUtil.generateDeviceIdMd5("m-", udid));

        // p4s
        session.setP4sUrl(WebserviceFactory.backendUrl("http://p4s-live.wefind.de/iphone-push/v2"));
        session.setP4sCustomerId("YOUR_P4S_CUSTOMER_ID");

        // One map holding cp=no serves as both the registration parameters and the login
        // parameters.
        final Map<String, String> loginParams = new HashMap<String, String>();
        loginParams.put("cp", "no");
        session.setRegisterParameters(loginParams);
        session.setLoginParameters(loginParams);

        // The configured session is persisted before this object starts listening for events.
        mMyPassSdk.saveSdk();

        // From here on, onPreExecute and onPostExecute receive the connector's events.
        mMyPassSdk.getConnector().add(this);
        mAutoLogin = false;
    }

    /**
     * A stored logged-in session loads user data with mAutoLogin set. Otherwise migration is
     * marked done with no new login, and auto-login is handed to DbSsoManager.
     */
    public void autoLogin() {
        Session session = mMyPassSdk.getSession();
        if (session.isUserLoggedIn()) {

            mAutoLogin = true;
            prepareUserData();

        } else {

            MigrationManager.finishMigration(mContext, null);
            DbSsoManager.getInstance().autoLogin();
        }
    }

    public void startLogin() {

        LogHelper.d(TAG, "logging in to mypass...");
        Session session = mMyPassSdk.getSession();
        // When registration is needed, onPostExecute on REGISTER_DEVICE also calls callLoginUser
        // after it completes.
        if (!session.isDeviceRegistered()) {
            mMyPassSdk.callRegisterDevice();
        }
        if (!session.isUserLoggedIn()) {
            mMyPassSdk.callLoginUser();
        } else {
            // Already logged in, so the flow skips straight to fetching user data.
            prepareUserData();
        }

    }

    /**
     * Uses the same device-registration check as startLogin, then registers a new user only when
     * nobody is logged in; otherwise it does nothing.
     */
    public void startRegisterUser() {
        Session session = mMyPassSdk.getSession();
        if (!session.isDeviceRegistered()) {
            mMyPassSdk.callRegisterDevice();
        }
        if (!session.isUserLoggedIn()) {
            mMyPassSdk.callRegisterUser();
        }
    }

    /**
     * These listeners go to the SDK's listener execution, separately from the connector listener
     * registered in init.
     */
    public void addListener(SdkListener listener) {
        mMyPassSdk.getSdkListenerExecution().add(listener);
    }

    public void removeListener(SdkListener listener) {
        mMyPassSdk.getSdkListenerExecution().remove(listener);
    }

    /**
     * Opens a 25-second progress dialog and requests data info. The result arrives in
     * onPostExecute as DATA_INFO, which continues the chain to GET_SSOID.
     */
    public void prepareUserData() {

        mProgressDialog = LoginProgressHelper.startPrograssDialog("Du wirst eingeloggt...", mContext, 25000, new LoginProgressHelper.LoginCallback() {
            @Override
            public void onFinish() {
                // After a manual login, leaves the login screen by popping the top fragment,
                // unless the base fragment is already showing.
                if (!mAutoLogin && !FragmentHelper.getInstance().isBaseFrgmentOnUi()) {
                    MainActivity.getInstance().popFragment();
                }
            }

            @Override
            public void onTimeOut() {
                onError();
            }

            @Override
            public void onError() {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(MainActivity.getInstance())
                                .setTitle(mContext.getString(R.string.login_error))
                                .setMessage("Es ist ein Fehler aufgetreten.\nBitte überprüfe Deine Internetverbindung.")
                                .setPositiveButton("Erneut versuchen",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                try {
                                                    dialog.cancel();

                                                    // Removing pending callbacks first means repeated
                                                    // retry taps queue at most one delayed startLogin.
                                                    mRelogHandler.removeCallbacks(mRelogRunnable);
                                                    mRelogHandler.postDelayed(mRelogRunnable, LOGIN_TIMEOUT);
                                                } catch (final Exception e) {
                                                    LogHelper.e(TAG, "", e);
                                                }
                                            }
                                        })
                                .setNegativeButton("Abbrechen",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                });

            }
        });

        mMyPassSdk.callDataInfo();
    }

    /**
     * User activity and the cached chat user are cleared before the user and chat managers are
     * reset, and the SDK logout runs last.
     */
    public void logout() {
        UserActivityManager.getInstance().reset();

        QuickbloxManager.getInstance().deleteCachedUser();
        UserManager.getInstance().reset();
        QuickbloxManager.getInstance().reset();

        mMyPassSdk.callLogoutUser();
    }

    @Override
    public void onProgress() {
    }

    @Override
    public void onPreExecute(final BaseEvent baseEvent) {
        // Errors are reported through the dialog on the UI thread; nothing happens if no dialog
        // has been started yet.
        if (baseEvent.isError()) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null) {
                        mProgressDialog.postError();
                    }
                }
            });
        }
    }

    @Override
    public void onPostExecute(ConnectorEvent connectorEvent) {

        // A completed device registration chains the initial subscription and then the user login.
        if (connectorEvent.getForm().equals("REGISTER_DEVICE")) {
            mMyPassSdk.callInitialSubscription();
            mMyPassSdk.callLoginUser();
        }

        // DATA_INFO advances only while the session reports a logged-in user. Otherwise the dialog
        // stays open until its timeout.
        if (connectorEvent.getForm().equals("DATA_INFO") && mMyPassSdk.getSession().isUserLoggedIn()) {
            LogHelper.d(TAG, "MyPass login successful.");
            MyPassSdk.getInstance().callGetSsoId();
        }

        if ("GET_SSOID".equals(connectorEvent.getForm())) {
            try {
                // The SSO id is read from the event's type parameters. A NullPointerException
                // anywhere in this branch is caught below and reported as an error.
                final String ssoId = (String) connectorEvent.getTypeParams().get("ssoId");
                if (!connectorEvent.isError() && ssoId != null) {

                    final Session session = mMyPassSdk.getSession();
                    final UserInfoModel userInfo = session.getUserInfo();
                    // The dialog is finished before the chat login starts.
                    mProgressDialog.postFinish();

                    // The display name is first and last name joined by one space; a null part
                    // shows up as the text "null".
                    overAndOut(ssoId, userInfo.email, userInfo.firstName + " " + userInfo.lastName);
                    LogHelper.d(TAG, "retrieved ssoid.");

                } else {
                    LogHelper.e(TAG, "error while retrieving ssoid: " + connectorEvent.getErrorMessage());
                    if (mProgressDialog != null) {
                        mProgressDialog.postError();
                    }
                }
            } catch (NullPointerException e) {
                if (mProgressDialog != null) {
                    mProgressDialog.postError();
                }
            }
        }
    }

    /**
     * The runnable is run directly, so all of this happens synchronously on the calling thread.
     */
    private void overAndOut(final String login, final String email, final String name) {

        final QuickbloxManager manager = QuickbloxManager.getInstance();

        Runnable loginRunnable = new Runnable() {
            @Override
            public void run() {

                final String qbToken = QuickbloxManager.getInstance().getToken();

                // When a chat token exists and UserManager reports the current user's device,
                // migration is marked done with no new login and logout runs.
                if (qbToken != null && UserManager.getInstance().isCurrenUserDevice()) {
                    MigrationManager.finishMigration(mContext, null);
                    logout();
                } else {
                    // The password is the md5 helper applied to the SSO id followed by the salt
                    // string, so the same SSO id always yields the same password.
                    final String password = LoginHelper.md5(login + mContext.getString(R.string.password_salt));
                    manager.loginUserAfterReset(login, password, name, email, true);
                    // reset(true) is called right after loginUserAfterReset.
                    manager.reset(true);
                }

            }
        };

        loginRunnable.run();
    }
}
