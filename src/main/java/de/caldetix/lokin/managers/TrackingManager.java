/*
 * Sends usage analytics, one screen view and a fixed set of named user events, to a single
 * analytics tracker held in static state, and forwards each one to GlobalTrackingManager with the
 * same arguments. Every public method first checks whether the shared tracker exists and builds it
 * through init if not, so any of them may be the first call. Each then stamps the shortened app
 * version onto the tracker and sends its hit. The event methods differ only in action, category
 * and optional label, so adding an event means copying one of them and changing those strings.
 */
package de.caldetix.lokin.managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TrackingManager {

    /**
     * Property id handed to newTracker in init; every hit this class sends goes to the property it
     * names.
     */
    private static final String PROPERTY_ID = "UA-00000000-0";

    /**
     * Shared by all methods and created lazily by whichever method runs first; nothing here sets
     * it back to null, so init runs once per process in the normal case.
     */
    private static Tracker mTracker = null;
    /**
     * Holds the "major.minor" form of versionName built in init; it stays null if the package
     * lookup fails, and that null is then what setAppVersion receives on every hit.
     */
    private static String mAppVersion = null;

    /**
     * Unlike the event methods, this one hands the Activity itself to init rather than its base
     * context. The screen name set on the tracker stays there for later hits until the next
     * trackScreen call.
     */
    public static void trackScreen(Activity context, String screen) {
        if (mTracker == null) {
            init(context);
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.setScreenName(screen);
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        // The global tracker is called after the local hit, with the original Activity and screen
        // name.
        GlobalTrackingManager.trackScreen(context, screen);
    }

    /**
     * The message id goes into the hit twice: as the label in decimal text and as the numeric
     * value, so id 42 gives label "42" and value 42.
     */
    public static void sendActionOpenWELT(Activity context, long messageId) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("weltonline_waehlen")
                .setCategory("NEWS")
                .setLabel(messageId + "")
                .setValue(messageId)
                .build());

        GlobalTrackingManager.sendActionOpenWELT(context, messageId);
    }

    /**
     * Template for the plain event methods below: lazy init, version stamp, one event with fixed
     * action and category and no label, then the matching GlobalTrackingManager call.
     */
    public static void sendActionClickNewDeviceUser(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("neuer_gastnutzer")
                .setCategory("NUTZER")
                .build());

        GlobalTrackingManager.sendActionClickNewDeviceUser(context);
    }

    public static void sendActionClickRegMyPass(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("mit_mypass_registrieren")
                .setCategory("NUTZER")
                .build());

        GlobalTrackingManager.sendActionClickRegMyPass(context);
    }

    public static void sendActionDelMyPass(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("profil_loeschen_mypass")
                .setCategory("NUTZER")
                .build());

        GlobalTrackingManager.sendActionDelMyPass(context);
    }

    public static void sendActionDelDevice(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("profil_loeschen_gastnutzer")
                .setCategory("NUTZER")
                .build());

        GlobalTrackingManager.sendActionDelDevice(context);
    }

    public static void sendActionMigrate(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("gastnutzer_migrieren")
                .setCategory("NUTZER")
                .build());

        GlobalTrackingManager.sendActionMigrate(context);
    }

    public static void sendActionAddFav(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("zu_favoriten_hinzufuegen")
                .setCategory("NUTZER")
                .build());

        GlobalTrackingManager.sendActionAddFav(context);
    }

    /**
     * The caller's name becomes the event label and is passed unchanged to the global tracker; the
     * train-chat and comment variants below follow the same shape.
     */
    public static void sendActionNewLoungePost(Activity context, String name) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("beitrag_senden_lounge")
                .setCategory("LOUNGE")
                .setLabel(name)
                .build());

        GlobalTrackingManager.sendActionNewLoungePost(context, name);
    }

    public static void sendActionNewTrainPost(Activity context, String name) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("beitrag_senden_zugchat")
                .setCategory("ZUGCHAT")
                .setLabel(name)
                .build());

        GlobalTrackingManager.sendActionNewTrainPost(context, name);
    }

    public static void sendActionNewLoungeComment(Activity context, String name) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("kommentar_senden_lounge")
                .setCategory("LOUNGE")
                .setLabel(name)
                .build());

        GlobalTrackingManager.sendActionNewLoungeComment(context, name);
    }

    public static void sendActionNewPrivateMsg(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("privatchat_nachricht_senden")
                .setCategory("PRIVATCHAT")
                .build());

        GlobalTrackingManager.sendActionNewPrivateMsg(context);
    }

    public static void sendActionNewTrainComment(Activity context, String name) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("kommentar_senden_zugchat")
                .setCategory("ZUGCHAT")
                .setLabel(name)
                .build());

        GlobalTrackingManager.sendActionNewTrainComment(context, name);
    }

    /**
     * Builds and configures the shared tracker, then derives the app version. The tracker is
     * assigned before the package lookup, so a failed lookup still leaves a usable tracker and
     * later calls skip init.
     */
    private static void init(Context context) {
        mTracker = GoogleAnalytics.getInstance(context).newTracker(PROPERTY_ID);

        // Exception reports are off and automatic activity tracking is off, so screen hits come
        // only from trackScreen; advertising-id collection is on and sender IPs are anonymized.
        mTracker.enableExceptionReporting(false);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableAutoActivityTracking(false);
        mTracker.setAnonymizeIp(true);

        PackageInfo manager = null;
        try {
            manager = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // split takes a regex, so the dot is escaped; versionName must have at least two
        // dot-separated parts, e.g. "2.7.13" splits into ["2","7","13"] and yields "2.7".
        String[] vers = manager.versionName.split("\\.");
        mAppVersion = vers[0] + "." + vers[1];
    }

    /**
     * First of three events for the SSO dialog, shown, declined and accepted, all in the NUTZER
     * category and built like the other unlabeled events.
     */
    public static void sendSsoDialogShown(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("sso_dialog_angezeigt")
                .setCategory("NUTZER")
                .build());

        GlobalTrackingManager.sendSsoDialogShown(context);
    }

    public static void sendSsoDialogCancel(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("sso_dialog_abgelehnt")
                .setCategory("NUTZER")
                .build());

        GlobalTrackingManager.sendSsoDialogCancel(context);
    }

    public static void sendSsoDialogAccept(Activity context) {
        if (mTracker == null) {
            init(context.getBaseContext());
        }
        mTracker.setAppVersion(mAppVersion);
        mTracker.send(new HitBuilders.EventBuilder()
                .setAction("sso_dialog_bestätigt")
                .setCategory("NUTZER")
                .build());

        GlobalTrackingManager.sendSsoDialogAccept(context);
    }

}
