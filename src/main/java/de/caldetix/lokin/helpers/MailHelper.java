/*
 * Builds mailto intents for feedback, user reports, post reports and account-deletion requests,
 * and passes each one to a system chooser so the user picks a mail app and sends the message. Each
 * method fills the subject and body from its arguments. send also appends app version, device
 * model and OS release. The two report methods read the recipient from the config singleton. No
 * method sends mail itself; the user confirms in the chosen client.
 */
package de.caldetix.lokin.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import de.caldetix.lokin.R;
import de.caldetix.lokin.managers.ConfigManager;

public class MailHelper {
    /**
     * The installed package's versionName is looked up first. If that lookup throws, the stack
     * trace is printed and the method returns before any intent is built, so nothing opens.
     */
    public static void send(Context context, String mailAddress, String subject) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailAddress));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body has three lines of localized labels followed by versionName, Build.MODEL and
        // the Android release string. It ends with a blank line so the user's own text starts
        // below that block.
        emailIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.feedback_version) + " " + pInfo.versionName + "\n" +
                context.getString(R.string.feedback_device) + " " + Build.MODEL + "\n" +
                context.getString(R.string.feedback_os) + " Android " + Build.VERSION.RELEASE + "\n\n");

        context.startActivity(
                Intent.createChooser(emailIntent, context.getString(R.string.feedback_share)));
    }

    public static void reportProfile(final Activity context, final String reason, final int userID, final String userName, final String fromUserName) {
        // The recipient is read from the config at call time, so ConfigManager must already hold a
        // loaded config when a report is made.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ConfigManager.getInstance().getConfig().getReportMail()));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, fromUserName + " meldet Nutzer " + userName);
        // The body lists reason, user ID and user name with German labels, one field per line.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Grund: " + reason + "\nGemeldete UserID: " + userID + "\nGemeldeter UserName: "+ userName + "\n");

        context.startActivity(
                Intent.createChooser(emailIntent, context.getString(R.string.feedback_share)));
    }

    public static void reportPost(final Activity context, final String reason, final String postID, final int uid, final String time, final String fromRoom, final String fromUserName) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ConfigManager.getInstance().getConfig().getReportMail()));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, fromUserName + " meldet Beitrag");
        // The body lists reason, post ID, author ID, time and chat room, one per line, with German
        // labels.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Grund: " + reason + "\nGemeldete Beitrags-ID: " + postID + "\nVerfasser-ID: "+ uid + "\nUhrzeit: "+ time + "\nChatraum: "+ fromRoom + "\n");

        context.startActivity(
                Intent.createChooser(emailIntent, context.getString(R.string.feedback_share)));
    }

    /**
     * The recipient is fixed. userName is put into the body as the account's mail address, and the
     * subject is a fixed German request text.
     */
    public static void requestMyPassDelete(final Activity context, final String userName) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:privacy@accounts.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bitte löschen Sie mein myPass-Konto");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Meine E-Mail bei myPass: " + userName);

        context.startActivity(
                Intent.createChooser(emailIntent, context.getString(R.string.feedback_share)));
    }

}
