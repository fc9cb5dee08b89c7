package com.weldavel.game321sdk.util;

import android.view.View;

public class Util {

    /** Disables the view for the given time, so a second tap does not send the request twice. */
    public static void preventDoubleClick(final View view, long millis) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            public void run() {
                view.setEnabled(true);
            }
        }, millis);
    }
}
