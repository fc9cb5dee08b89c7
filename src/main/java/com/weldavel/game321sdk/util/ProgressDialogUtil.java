/*
 * Two dialog helpers for the login flow: a modal wait that its caller has to cancel, and a
 * one-button notice.
 */
package com.weldavel.game321sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogUtil {

    /** Shows a modal wait with the given text; the caller cancels it. */
    public static ProgressDialog showProgressView(Context context, int messageId) {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(context.getString(messageId));
        // Back cannot close the wait, so every path that shows it needs its own cancel.
        progress.setCancelable(false);
        progress.show();
        return progress;
    }

    /**
     * Passing a null listener means the button only dismisses the notice.
     */
    public static void showDialog(Activity activity, int titleId, String message, int buttonId) {
        new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(buttonId, null)
                .show();
    }
}
