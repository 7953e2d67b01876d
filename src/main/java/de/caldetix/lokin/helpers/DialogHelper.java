package de.caldetix.lokin.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.fragments.PagerTrainSelectFragment;
import de.caldetix.lokin.managers.LoungeManager;
import de.caldetix.lokin.managers.QuickbloxManager;
import de.caldetix.lokin.managers.TimelineManager;
import de.caldetix.lokin.managers.UserManager;
import de.caldetix.lokin.models.FragmentUI;
import de.caldetix.lokin.models.User;
import de.caldetix.lokin.models.timeline.Comment;
import de.caldetix.lokin.models.timeline.TimelinePostingUser;
import de.caldetix.lokin.models.timeline.TimelineStation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's recurring dialogs: hints and errors, leaving the train chat, and reporting a user,
 * a posting or a comment.
 */
public class DialogHelper {

    /**
     * Shows a message with an OK button.
     */
    public static void errorDialog(String message) {
        errorDialog(message, null);
    }

    /**
     * Shows a message with an OK button, on MainActivity. May be called from any thread.
     *
     * @param onOk run when OK is tapped, may be null
     */
    public static void errorDialog(final String message, final Runnable onOk) {
        final MainActivity activity = MainActivity.getInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle("Hinweis")
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (onOk != null) {
                                    onOk.run();
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Asks whether the user wants to leave the current train chat; if so, unboards and shows the
     * station choice, at the final station when it is given.
     *
     * @param finalStation the station to choose the next train at, or null for the boarding screen
     */
    public static void changeTrainDialog(final MainActivity activity, final TimelineStation finalStation) {
        new AlertDialog.Builder(activity)
                .setTitle("Zug-Chat wechseln")
                .setMessage("Möchtest du den Zug-Chat wirklich verlassen?")
                .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        FragmentUI loadAfter = null;
                        if (finalStation != null) {
                            loadAfter = new FragmentUI(PagerTrainSelectFragment.newInstance(
                                    Integer.parseInt(finalStation.getId()), finalStation.getName(), false),
                                    "Zug-Chat wählen");
                        }
                        NavigationHelper.unboard(activity, loadAfter);
                    }
                })
                .show();
    }

    /**
     * Asks for the reason and then opens the report mail about the user.
     */
    public static void reportUserDialog(final MainActivity activity, final User user) {
        reasonDialog(activity, "Nutzer melden", new ReasonChosen() {
            @Override
            public void onReasonChosen(String reason) {
                MailHelper.reportProfile(activity, reason, user.getId(), user.getName(), currentUserName());
            }
        });
    }

    /**
     * Asks for the reason and then opens the report mail about the posting.
     */
    public static void reportPostDialog(final MainActivity activity, final TimelinePostingUser posting) {
        reasonDialog(activity, "Beitrag melden", new ReasonChosen() {
            @Override
            public void onReasonChosen(String reason) {
                MailHelper.reportPost(activity, reason, posting.getMessageId(), posting.getUserId(),
                        formatTime(posting.getTime()), posting.getDialogId(), currentUserName());
            }
        });
    }

    /**
     * Asks for the reason and then opens the report mail about the comment.
     */
    public static void reportCommentDialog(final MainActivity activity, final Comment comment) {
        reasonDialog(activity, "Kommentar melden", new ReasonChosen() {
            @Override
            public void onReasonChosen(String reason) {
                MailHelper.reportPost(activity, reason, comment.getMessageId(), comment.getUserId(),
                        formatTime(comment.getTime()), roomOfComment(comment), currentUserName());
            }
        });
    }

    private interface ReasonChosen {
        void onReasonChosen(String reason);
    }

    private static void reasonDialog(MainActivity activity, String title, final ReasonChosen callback) {
        final String[] reasons = activity.getResources().getStringArray(R.array.report_reasons);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(reasons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onReasonChosen(reasons[which]);
                    }
                })
                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * The dialog of the posting the comment belongs to (train chat or lounge), else the current
     * train chat.
     */
    private static String roomOfComment(Comment comment) {
        TimelinePostingUser parent = TimelineManager.getInstance().getMessageWithId(comment.getParentMessage());
        if (parent == null) {
            parent = LoungeManager.getInstance().getMessageWithId(comment.getParentMessage());
        }
        return parent != null ? parent.getDialogId() : QuickbloxManager.getInstance().getCurrentDialogId();
    }

    private static String currentUserName() {
        return UserManager.getInstance().getCurrentUser().getName();
    }

    private static String formatTime(Date time) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(time);
    }
}
