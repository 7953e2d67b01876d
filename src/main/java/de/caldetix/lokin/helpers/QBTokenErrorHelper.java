/*
 * Decides whether a failed QuickBlox call should refresh the current user's session and then run
 * reTryTask. It does so for error code 401, or for a non-null error list containing "Required
 * session does not exist". Any other error is ignored without notice to the caller.
 */
package de.caldetix.lokin.helpers;

import de.caldetix.lokin.managers.QuickbloxManager;

import java.util.List;

public class QBTokenErrorHelper {

    public static void handleError(List<String> errors, int errorCode, Runnable reTryTask) {
        if (errors != null) {
            if (errorCode == 401 || errors.contains("Required session does not exist")) {
                QuickbloxManager.getInstance().refreshTokenForCurrentUser(reTryTask);
            }
        } else {
            if (errorCode == 401)
                QuickbloxManager.getInstance().refreshTokenForCurrentUser(reTryTask);
        }
    }
}
