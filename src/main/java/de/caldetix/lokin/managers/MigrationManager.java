/*
 * Runs a flow that moves an existing login to a new account. startMigration opens MigrateActivity
 * and passes the old login along. prepareUserData sends the token in an XML request, reads the
 * customer number from the reply and passes it, with the old login and the callback, to
 * QuickbloxManager.doMigrateMyPassUser. While the request runs, a progress dialog with a 25-second
 * timeout is shown, and any error offers a retry. finishMigration stores in shared preferences
 * that migration is done and can also store the new login.
 */
package de.caldetix.lokin.managers;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.activities.MigrateActivity;
import de.caldetix.lokin.helpers.LogHelper;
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

public class MigrationManager {

    public static final String TAG = MigrationManager.class.getSimpleName();
    /**
     * Intent extra key under which startMigration passes the old login to MigrateActivity.
     */
    public static final String LOGIN = "LOGIN";

    public interface IMigrateCallback {
        void onSuccess();
    }

    /**
     * The result of MigrateActivity comes back to this activity's onActivityResult with request
     * code 500, which is why an Activity rather than a plain Context is required.
     */
    public static void startMigration(final Activity context, String login) {
        Intent intent = new Intent(context, MigrateActivity.class);
        intent.putExtra(LOGIN, login);
        context.startActivityForResult(intent, 500);
    }

    /**
     * The progress dialog is started before the request is enqueued, so its timeout and error
     * handlers are in place when the call runs. The callback is only forwarded to the migration
     * call and is not invoked here.
     */
    public static void prepareUserData(final Activity context, final String token, final String oldLogin, final IMigrateCallback callback) {

        final LoginProgressHelper.ProgressDialogHolder mProgressDialog = LoginProgressHelper.startPrograssDialog("Du wirst eingeloggt...", context, 25000, new LoginProgressHelper.LoginCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onTimeOut() {
                // A timeout shows the same retry dialog as an error.
                onError();
            }

            @Override
            public void onError() {

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The alert is attached to the activity returned by
                        // MainActivity.getInstance(), not to context.
                        new android.app.AlertDialog.Builder(MainActivity.getInstance())
                                .setTitle(context.getString(R.string.login_error))
                                .setMessage("Es ist ein Fehler aufgetreten.\nBitte überprüfe Deine Internetverbindung.")
                                .setPositiveButton("Erneut versuchen",
                                        new android.content.DialogInterface.OnClickListener() {
                                            public void onClick(android.content.DialogInterface dialog, int id) {
                                                try {
                                                    dialog.cancel();
                                                    // A retry re-runs the whole method with the same
                                                    // arguments, which opens a new progress dialog and
                                                    // sends a new request.
                                                    prepareUserData(context, token, oldLogin, callback);
                                                } catch (final Exception e) {
                                                    LogHelper.e(TAG, "", e);
                                                }
                                            }
                                        })
                                .setNegativeButton("Abbrechen",
                                        new android.content.DialogInterface.OnClickListener() {
                                            public void onClick(android.content.DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }).setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });

            }
        });

        // The Format prolog sets the XML declaration written in front of each serialized request.
        Serializer serializer = new Persister(new Format("<?xml version=\"1.0\" encoding= \"UTF-8\" ?>"));
        Retrofit retrofit = WebserviceFactory.createRetrofit("https://fahrkarten.bahn.de/webservices/singlesignon/",
                SimpleXmlConverterFactory.create(serializer));

        // CdReq wraps the token. The call is asynchronous, so the method returns before any
        // response arrives.
        Call<CdResp> call = retrofit.create(DbSsoWebService.class).requestStateInfo(new CdReq(token));
        call.enqueue(new Callback<CdResp>() {
            @Override
            public void onResponse(Call<CdResp> call, Response<CdResp> response) {
                try {
                    // Retrofit gives a null body for unsuccessful responses. A null body,
                    // cdcontent or cd therefore throws NullPointerException, which the catch below
                    // reports as an error.
                    String kundennr = response.body().cdcontent.cd.kundennr;
                    overAndOut(kundennr, oldLogin, callback);
                    // The dialog is marked finished only after the migration call has been
                    // started.
                    mProgressDialog.postFinish();
                } catch (final NullPointerException e) {
                    LogHelper.e(TAG, "requestStateInfo : ", e);
                    mProgressDialog.postError();
                }
            }

            @Override
            public void onFailure(Call<CdResp> call, Throwable t) {
                // Network and conversion failures end up here and show the retry dialog through
                // postError.
                Log.e("onFailure", "requestStateInfo : ", t);
                mProgressDialog.postError();
            }
        });
    }


    /**
     * The customer number becomes the new login for the QuickbloxManager singleton.
     */
    private static void overAndOut(final String login, final String oldLogin, final IMigrateCallback callback) {
        final QuickbloxManager manager = QuickbloxManager.getInstance();
        manager.doMigrateMyPassUser(login, oldLogin, callback);
    }

    /**
     * With a null newLogin only the flag is written. Both preference file names are built from the
     * package name plus a suffix, and mode 0 is MODE_PRIVATE.
     */
    static void finishMigration(final Activity context, String newLogin) {

        context.getSharedPreferences(context.getPackageName() + "dbsso_migrade", 0)
                .edit().putBoolean("isMigraded", true).apply();

        // The stored "kundennr" is overwritten only when a new login is given.
        if (newLogin != null)
            context.getSharedPreferences(context.getPackageName() + ".db", 0).edit().putString("kundennr", newLogin).apply();

    }

}
