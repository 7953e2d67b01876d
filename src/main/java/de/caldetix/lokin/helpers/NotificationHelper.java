/*
 * Turns an incoming push payload bundle into a system notification that opens MainActivity. The
 * numeric "type" extra is mapped through QuickbloxManager.PushType to pick a case. Each case
 * checks its user setting in SettingsManager and adds DEEP_LINK plus linked IDs to the
 * MainActivity intent. The method returns without notifying when a setting is off, a required user
 * id is not numeric, or the target chat or post is already open on screen. Otherwise it builds a
 * custom RemoteViews notification whose request code and notification id are both the push code,
 * so a newer push of the same type replaces the older one.
 */
package de.caldetix.lokin.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.ChatOneToOneFragment;
import de.caldetix.lokin.fragments.PostingDetailFragment;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.SettingsManager;

public class NotificationHelper {

    /**
     * DEEP_LINK and the LINKED_* names are intent extra keys read by the opened activity. NEWS,
     * POSTING, PRIVATE_MSG, COMMENT and LIKE are the values stored under DEEP_LINK.
     */
    public static final String NEWS = "NEWS";
    public static final String POSTING = "POSTING";
    public static final String PRIVATE_MSG = "PRIVATE_MSG";
    public static final String COMMENT = "COMMENT";
    public static final String LIKE = "LIKE";
    public static final String DEEP_LINK = "DEEP_LINK";
    public static final String LINKED_POST = "LINKED_POST";
    public static final String LINKED_USER = "LINKED_USER";
    public static final String LINKED_DIALOG = "LINKED_DIALOG";



    public static void processNotification(Context appContext, Bundle extras) {

        final NotificationManager notificationManager = (NotificationManager)
                appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
        // so a missing "type" also leaves pushCode at -1. That -1 is then used as the switch
        // input, the PendingIntent request code and the notification id.
        int pushCode = -1;
        try {
            pushCode = Integer.parseInt(extras.getString("type"));
        } catch (NumberFormatException ignore) {
            // just ignore - pushCode already = -1
        }

        // The intent is created before the switch so each case only adds extras. In the default
        // branch it carries no DEEP_LINK, and MainActivity just opens.
        Intent intent = new Intent(appContext, MainActivity.class);
        switch (QuickbloxManager.PushType.fromInt(pushCode)) {

            case PRIVATE:
                if (SettingsManager.getInstance().isPushPrivate()) {
                    int uid = -1;
                    try {
                        uid = Integer.parseInt(extras.getString("uid"));
                    } catch (NumberFormatException ignore) {
                        return;
                    }

                    // A private message from the user whose one-to-one chat is currently open is
                    // dropped, because the chat already shows it.
                    if (uid != ChatOneToOneFragment.ACTIVE_CHAT_USER_ID) {
                        intent.putExtra(DEEP_LINK, PRIVATE_MSG);
                        intent.putExtra(LINKED_USER, uid);
                    } else
                        return;
                } else
                    return;
                break;

            case POSTING:
                if (SettingsManager.getInstance().isPushFriendPost()) {
                    intent.putExtra(DEEP_LINK, POSTING);
                    intent.putExtra(LINKED_POST, extras.getString("mid"));
                } else
                    return;
                break;

            case COMMENT:
                if (SettingsManager.getInstance().isPushComment()) {
                    String postId = extras.getString("mid");
                    String dialogId = extras.getString(QuickbloxManager.DataKey.PUSH_DID.toString());

                    // The comment is suppressed when its post's detail screen is open, unless
                    // PostingDetailFragment.SEND_PUSH_FOR_COMMENT asks for pushes anyway.
                    if (PostingDetailFragment.ACTIVE_MESSAGE_ID.equals(postId)
                            && !PostingDetailFragment.SEND_PUSH_FOR_COMMENT)
                        return;

                    intent.putExtra(DEEP_LINK, COMMENT);
                    intent.putExtra(LINKED_POST, postId);
                    intent.putExtra(LINKED_DIALOG, dialogId);
                } else
                    return;
                break;

            case LIKE:
                if (SettingsManager.getInstance().isPushLike()) {
                    intent.putExtra(DEEP_LINK, LIKE);
                    try {
                        // DEEP_LINK is set before the uid is parsed, but on a parse failure the
                        // method returns and the intent is discarded, so no half-filled
                        // notification is shown.
                        intent.putExtra(LINKED_USER, Integer.parseInt(extras.getString("uid")));
                    } catch (NumberFormatException ignore) {
                        return;
                    }
                } else
                    return;
				break;

            case NEWS:
                // News pushes are the only kind shown without a settings check.
                intent.putExtra(DEEP_LINK, NEWS);
                break;

            case COMMENT_INVOLVED:
                if (SettingsManager.getInstance().isPushCommentForeign()) {
                    String postId = extras.getString("mid");
                    String dialogId = extras.getString(QuickbloxManager.DataKey.PUSH_DID.toString());

                    if (PostingDetailFragment.ACTIVE_MESSAGE_ID.equals(postId)
                            && !PostingDetailFragment.SEND_PUSH_FOR_COMMENT)
                        return;

                    // Foreign-comment pushes reuse the COMMENT deep link, so MainActivity handles
                    // them exactly like comments on one's own post. Only the setting checked above
                    // differs.
                    intent.putExtra(DEEP_LINK, COMMENT);
                    intent.putExtra(LINKED_POST, postId);
                    intent.putExtra(LINKED_DIALOG, dialogId);
                } else
                    return;
                break;

            default:
                break;
        }

        // ACTION_MAIN with LAUNCHER matches the app's launch entry. NEW_TASK is required to start
        // an activity from a non-Activity context. CLEAR_TOP with SINGLE_TOP reuses an existing
        // MainActivity on top and delivers the deep link to it instead of stacking a new copy.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        RemoteViews contentView = new RemoteViews(appContext.getPackageName(),
                R.layout.push_layout);
        contentView.setImageViewResource(R.id.image, R.drawable.app_icon);
        contentView.setTextViewText(R.id.title, "Lokin");
        contentView.setTextViewText(R.id.text, extras.getString("message"));

        // PendingIntent matching ignores extras, so with the same request code FLAG_UPDATE_CURRENT
        // overwrites them. For example, two private-message pushes from users 5 and 7 share the
        // same code, and tapping the notification then opens user 7.
        PendingIntent contentIntent = PendingIntent.getActivity(appContext,
                pushCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext)
                .setSmallIcon(R.drawable.push_logo)
                .setContent(contentView)
                .setVibrate(new long[] { 0, 350, 70, 900, 0 })
                .setLights(appContext.getResources().getColor(R.color.cyan), 3000, 3000)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);
        // Because the id is the push code, each push type keeps at most one visible notification,
        // and it is replaced by the next push of that type.
        notificationManager.notify(pushCode, mBuilder.build());
    }
}
