/*
 * Sends Google Analytics screen views and events through one static Tracker. Each public method
 * first creates the tracker with init if none exists yet, so the context of the first call decides
 * how it is built. Each method then stamps the tracker with the shortened app version and sends a
 * single hit. The event methods use a fixed action and category for one user action, and a few add
 * a label or value taken from their arguments. Because init runs only while mTracker is null, its
 * tracker settings and the computed version apply to every later hit.
 */
package de.caldetix.lokin.managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Special manager for google analytics usage
 *
 * This class is static; the tracker is initialized with the context of the first call
 */
public class GlobalTrackingManager {
    /** Constant for google analytics property id */
    private static final String PROPERTY_ID  = "UA-XXXXXXXX-X";

    /** Cache google analytics tracker */
    private static Tracker mTracker;
    /**
     * Major and minor parts of the app's versionName, set by init and applied to the tracker
     * before every hit.
     */
    private static String mAppVersion;


    /**
     * Unlike the event methods, this passes the Activity itself to init rather than its base
     * context. The screen name set here stays on the tracker, so later hits carry it as well.
     */
    public static void trackScreen(Activity context, String screenName) {
        if (mTracker == null) {
            init(context);
        }

        mTracker.setAppVersion(mAppVersion);
        mTracker.setScreenName(screenName);

        //Send a screen view.
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * The news id is sent twice, as text in the label and as the numeric event value; for example,
     * id 42 gives label "42" and value 42.
     */
    public static void sendActionOpenWELT(Activity context, long newsID) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }

        mTracker.setAppVersion(mAppVersion);

        mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("weltonline_waehlen")
                        .setCategory("NEWS")
                        .setLabel("" + newsID)
                        .setValue(newsID)
                        .build()
        );
    }

    public static void sendActionAddFav(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }

        mTracker.setAppVersion(mAppVersion);

        mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("zu_favoriten_hinzufuegen")
                        .setCategory("NUTZER")
                        .build()
        );
    }

    /**
     * The lounge name becomes the event label, and sendActionNewLoungeComment below uses the same
     * pattern.
     */
    public static void sendActionNewLoungePost(Activity context, String loungeName) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }

        mTracker.setAppVersion(mAppVersion);

        mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("beitrag_senden_lounge")
                        .setCategory("LOUNGE")
                        .setLabel(loungeName)
                        .build()
        );
    }

    /**
     * The train chat id becomes the label, as in sendActionNewTrainComment.
     */
    public static void sendActionNewTrainPost(Activity context, String trainchatId) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }

        mTracker.setAppVersion(mAppVersion);

        mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("beitrag_senden_zugchat")
                        .setCategory("ZUGCHAT")
                        .setLabel(trainchatId)
                        .build()
        );
    }

    public static void sendActionNewLoungeComment(Activity context, String loungeName) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }

        mTracker.setAppVersion(mAppVersion);

        mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("kommentar_senden_lounge")
                        .setCategory("LOUNGE")
                        .setLabel(loungeName)
                        .build()
        );
    }

    public static void sendActionNewPrivateMsg(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }

        mTracker.setAppVersion(mAppVersion);

        mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("privatchat_nachricht_senden")
                        .setCategory("PRIVATCHAT")
                        .build()
        );
    }

    public static void sendActionNewTrainComment(Activity context, String trainchatId) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }

        mTracker.setAppVersion(mAppVersion);

        mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("kommentar_senden_zugchat")
                        .setCategory("ZUGCHAT")
                        .setLabel(trainchatId)
                        .build()
        );
    }

    /**
     * This and the following NUTZER events carry only action and category, with no label or value.
     */
    public static void sendActionClickNewDeviceUser(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }

        mTracker.setAppVersion(mAppVersion);

        mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("neuer_gastnutzer")
                        .setCategory("NUTZER")
                        .build()
        );
    }

    public static void sendActionClickRegMyPass(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }

        mTracker.setAppVersion(mAppVersion);

        mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("mit_mypass_registrieren")
                        .setCategory("NUTZER")
                        .build()
        );
    }

    public static void sendActionDelMyPass(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }

        mTracker.setAppVersion(mAppVersion);

        mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("profil_loeschen_mypass")
                        .setCategory("NUTZER")
                        .build()
        );
    }

    public static void sendActionDelDevice(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }

        mTracker.setAppVersion(mAppVersion);

        mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("profil_loeschen_gastnutzer")
                        .setCategory("NUTZER")
                        .build()
        );
    }


    public static void sendActionMigrate(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }

        mTracker.setAppVersion(mAppVersion);

        mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("gastnutzer_migrieren")
                        .setCategory("NUTZER")
                        .build()
        );
    }

    /**
     * The new tracker has exception reporting and automatic activity tracking off, and advertising
     * id collection and IP anonymization on.
     */
    private static void init(Context context) {
        mTracker = GoogleAnalytics.getInstance(context).newTracker(PROPERTY_ID);

        mTracker.enableExceptionReporting(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableAutoActivityTracking(false);
        mTracker.setAnonymizeIp(true);

        PackageManager manager;
        PackageInfo info;
        // If the package lookup fails, init returns after the tracker already exists. Later calls
        // therefore skip init, and mAppVersion stays null.
        try {
            manager = context.getPackageManager();
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // Keeps only the first two dot-separated parts; for example, versionName "2.5.1" gives
        // "2.5". split takes a regex, which is why the dot is escaped.
        String[] versionSplitted = info.versionName.split("\\.");
        mAppVersion = versionSplitted[0] + "." + versionSplitted[1];
    }

    /**
     * This and the next two methods record the SSO dialog being shown, declined and accepted, all
     * under category NUTZER.
     */
    public static void sendSsoDialogShown(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }

        mTracker.setAppVersion(mAppVersion);

        mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("sso_dialog_angezeigt")
                        .setCategory("NUTZER")
                        .build()
        );
    }

    public static void sendSsoDialogCancel(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }

        mTracker.setAppVersion(mAppVersion);

        mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("sso_dialog_abgelehnt")
                        .setCategory("NUTZER")
                        .build()
        );
    }


    public static void sendSsoDialogAccept(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }

        mTracker.setAppVersion(mAppVersion);

        mTracker.send(new HitBuilders.EventBuilder()
                        .setAction("sso_dialog_best\u00e4tigt")
                        .setCategory("NUTZER")
                        .build()
        );
    }
}
