/*
 * Logs a user in through single sign-on. prepareUserData sends the token to the sign-on web
 * service as XML and reads the customer number from the reply. It stores that number in a private
 * preferences file and hands it to overAndOut, which logs in or migrates through QuickbloxManager
 * using a password derived from the number. autoLogin repeats that login from the stored number,
 * and logout removes it and resets the user managers. init must run before any of these, because
 * all of them use the Activity it stores; errors and timeouts end in a dialog that offers a
 * delayed retry through a Handler.
 */
package de.caldetix.lokin.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.RegistrationFinishedFragment;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.LogHelper;
import de.caldetix.lokin.helpers.LoginHelper;
import de.caldetix.lokin.helpers.LoginProgressHelper;
import de.caldetix.lokin.model.xml.dbsso.CdReq;
import de.caldetix.lokin.model.xml.dbsso.CdResp;
import de.caldetix.lokin.webservices.DbSsoWebService;
import de.caldetix.lokin.webservices.WebserviceFactory;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * Manager for all interaction with Single Sign On from db
 *
 * The token is exchanged for the customer number, which is stored and used as login.
 */
public class DbSsoManager {

    public static final String TAG = DbSsoManager.class.getSimpleName();
    /**
     * Key under which the customer number is kept in the package-named ".db" preferences file:
     * prepareUserData writes it, autoLogin reads it and logout removes it.
     */
    public static final String KEY_KUNDENNR = "kundennr";

    /**
     * Delay in milliseconds before a retry chosen in the error dialog runs mRelogRunnable.
     */
    private static final int LOGIN_TIMEOUT = 3000;
    private Activity mContext;
    private String mToken;
    private LoginProgressHelper.ProgressDialogHolder mProgressDialog;
    private Handler mRelogHandler;
    private Runnable mRelogRunnable;

    private static DbSsoManager mInstance;

    public static DbSsoManager getInstance() {
        if (mInstance == null) mInstance = new DbSsoManager();
        return mInstance;
    }

    private DbSsoManager() {
    }

    /**
     * Must be called before prepareUserData, autoLogin or logout, since they all use mContext. The
     * no-argument Handler binds to the calling thread's looper, which is where retries are later
     * posted.
     */
    public void init(Activity context){
        mContext = context;
        mRelogHandler = new Handler();
        mRelogRunnable = new Runnable() {
            @Override
            public void run() {
                startLogin();
            }
        };
    }


    /**
     * Run by the login retry; currently does nothing.
     */
    public void startLogin(){
    }

    /**
     * Returns the token last passed to prepareUserData
     */
    public String getToken() {
        return mToken;
    }

    /**
     * Requests the customer number for the token and logs the user in with it
     *
     * @param token
     */
    public void prepareUserData(final String token){
        mToken = token;
        // The progress dialog has a 25000 ms limit. onTimeOut forwards to onError, so a timeout
        // and a failed request both end in the same retry dialog.
        mProgressDialog = LoginProgressHelper.startPrograssDialog("Du wirst eingeloggt...", mContext,
                25000, new LoginProgressHelper.LoginCallback() {
                    @Override
                    public void onFinish() {  }

                    @Override
                    public void onTimeOut() {
                        onError();
                    }

                    @Override
                    public void onError() {
                        // The dialog is built and shown through runOnUiThread, so onError may be
                        // reached from any thread.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(MainActivity.getInstance())
                                        .setTitle(mContext.getString(R.string.login_error))
                                        .setMessage("Es ist ein Fehler aufgetreten.\nBitte überprüfe Deine Internetverbindung.")
                                        .setPositiveButton("Erneut versuchen", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    dialog.cancel();
                                                    // Clearing pending callbacks first keeps repeated
                                                    // retries from queuing more than one run; the retry
                                                    // then calls startLogin after LOGIN_TIMEOUT ms.
                                                    mRelogHandler.removeCallbacks(mRelogRunnable);
                                                    mRelogHandler.postDelayed(mRelogRunnable, LOGIN_TIMEOUT);
                                                } catch (Exception ex) {
                                                    LogHelper.e(TAG, "", ex);
                                                }
                                            }
                                        })
                                        .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                        });
                    }
                });

        // The Persister writes the given prolog line ahead of every serialized request body.
        Serializer serializer = new Persister(new Format("<?xml version=\"1.0\" encoding= \"UTF-8\" ?>"));

        // Retrofit client for the sign-on service, with SimpleXML converting the CdReq request and
        // the CdResp reply.
        Retrofit ssoAdapter = WebserviceFactory.createRetrofit("https://fahrkarten.bahn.de/webservices/singlesignon/",
                SimpleXmlConverterFactory.create(serializer));

        DbSsoWebService dbSsoService = ssoAdapter.create(DbSsoWebService.class);
        // The token is wrapped in a CdReq, and the call runs asynchronously, reporting through the
        // callback below.
        Call<CdResp> detailsResult = dbSsoService.requestStateInfo(new CdReq(token));
        detailsResult.enqueue(new Callback<CdResp>() {
            @Override
            public void onResponse(Call<CdResp> call, Response<CdResp> response) {
                try{
                    // A missing body or any missing nested element throws NullPointerException,
                    // and so does one raised inside overAndOut; the catch turns each into
                    // postError on the progress dialog.
                    String result = response.body().cdcontent.cd.kundennr;

                    // store the customer number, it is used as login for Quickblox
                    mContext.getSharedPreferences(mContext.getPackageName() + ".db", Context.MODE_PRIVATE)
                            .edit()
                            .putString(KEY_KUNDENNR, result)
                            .apply();
                    // Email and name are passed empty because the reply supplies only the customer
                    // number.
                    overAndOut(result, "", "");

                    mProgressDialog.postFinish();
                }catch(NullPointerException e){
                    mProgressDialog.postError();
                }
            }

            @Override
            public void onFailure(Call<CdResp> call, Throwable t) {
                Log.e("onFailure", "requestStateInfo : ", t);
                mProgressDialog.postError();
            }
        });
    }

    /**
     * The customer number serves as the login, and the password is md5(login + the password_salt
     * string resource). When QuickbloxManager holds a token and the current user is a device user,
     * the login is first looked up with getUserByLogin. On success the user is logged in and
     * QuickbloxManager is reset with true. On failure, a RegistrationFinishedFragment on top gets
     * its migration text, and the device user is migrated to this login. Without a token or a
     * device user, the login and reset happen directly.
     */
    private void overAndOut(final String login, final String email, final String name) {
        final QuickbloxManager manager = QuickbloxManager.getInstance();
        final Runnable loginRunnable = new Runnable() {
            @Override
            public void run() {
                String token = QuickbloxManager.getInstance().getToken();
                if (token != null && UserManager.getInstance().isCurrenUserDevice()) {
                    QuickbloxWrapper.getInstance().getService().getUserByLogin(token, login)
                            .enqueue(new MigrateCallback<Void>() {
                                @Override
                                public void success(Void aVoid, Response response) {
                                    manager.loginUserAfterReset(login, LoginHelper.md5(login + mContext.getString(R.string.password_salt)), name, email);
                                    manager.reset(true);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Fragment f = FragmentHelper.getInstance().getLastFragment().getFragment();
                                    if (f instanceof RegistrationFinishedFragment) {
                                        ((RegistrationFinishedFragment)f).setMigrationText(mContext);
                                    }

                                    manager.doMigrateDeviceUser(login, LoginHelper.md5(login + mContext.getString(R.string.password_salt)), email);
                                }
                            });
                } else {
                    manager.loginUserAfterReset(login, LoginHelper.md5(login + mContext.getString(R.string.password_salt)), name, email);
                    manager.reset(true);
                }
            }
        };
        // The runnable runs at once on the calling thread rather than being posted.
        loginRunnable.run();
    }

    /**
     * Reuses the customer number stored by an earlier prepareUserData; when none is stored, only
     * QuickbloxManager's no-argument reset runs.
     */
    public void autoLogin() {
        String kundennr = mContext
                .getSharedPreferences(mContext.getPackageName() + ".db", Context.MODE_PRIVATE)
                .getString(KEY_KUNDENNR, null);
        if (kundennr != null) {
            overAndOut(kundennr, "", "");
        } else {
            QuickbloxManager.getInstance().reset();
        }
    }

    /**
     * Removing the stored number first means a later autoLogin falls through to the plain reset.
     * After that, user activity, the cached user, the user and the QuickbloxManager state are
     * reset in that order, and a short toast confirms the logout.
     */
    public void logout() {
        mContext.getSharedPreferences(mContext.getPackageName() + ".db", Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_KUNDENNR)
                .apply();

        UserActivityManager.getInstance().reset();
        QuickbloxManager.getInstance().deleteCachedUser();
        UserManager.getInstance().reset();
        QuickbloxManager.getInstance().reset();
        Toast.makeText(mContext, "Logout durchgeführt.", Toast.LENGTH_SHORT).show();
    }
}
