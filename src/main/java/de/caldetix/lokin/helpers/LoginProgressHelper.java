/*
 * Shows a modal progress dialog and ends it in one of three ways. A background timer thread
 * dismisses it after timeOut milliseconds and reports onTimeOut, or the returned holder's
 * postError or postFinish dismisses it and reports that outcome. Each path first checks that the
 * dialog is still showing, so a path that runs after the dialog was dismissed does nothing.
 */
package de.caldetix.lokin.helpers;

import android.app.Activity;
import android.app.ProgressDialog;

public class LoginProgressHelper {

  public static ProgressDialogHolder startPrograssDialog(String msg, final Activity ac,
      final long timeOut,
      final LoginCallback callback) {
    final ProgressDialog dialog = ProgressDialog.show(ac, null, msg);

    final ProgressDialogHolder result = new ProgressDialogHolder(dialog, callback);

    // An interrupt cuts the wait short and falls through to the check. onTimeOut is called on this
    // background thread, not the UI thread.
    new Thread() {

      @Override
      public void run() {
        try {
          sleep(timeOut);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        if (dialog.isShowing()) {
          dialog.dismiss();
          callback.onTimeOut();
        }
      }
    }.start();

    return result;
  }

  public interface LoginCallback {
    public void onError();

    public void onTimeOut();

    public void onFinish();
  }

  /**
   * Pairs the dialog with its callback so the login code can end the wait through one object.
   */
  public static class ProgressDialogHolder {
    private LoginCallback mCallback;
    private ProgressDialog mProgressDialog;

    public ProgressDialogHolder(ProgressDialog progressDialog, LoginCallback callback) {
      mProgressDialog = progressDialog;
      mCallback = callback;
    }

    /**
     * Exceptions from dismissing or from the callback are swallowed here and in postFinish.
     */
    public void postError() {
      try {
        if (mProgressDialog.isShowing()) {
          mProgressDialog.dismiss();
          mCallback.onError();
        }
      } catch (Exception ex) {
      }
    }

    public void postFinish() {
      try {
        if (mProgressDialog.isShowing()) {
          mProgressDialog.dismiss();
          mCallback.onFinish();
        }
      } catch (Exception ex) {
      }
    }
  }
}
