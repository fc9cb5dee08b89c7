package com.weldavel.game321sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

/**
 * The SDK screens' base: their layouts include the title bar, whose back button calls
 * onTitleBack (android:onClick).
 */
public class BaseActivity extends Activity {

    protected void setViewTitle(String title) {
        ((TextView) findViewById(R.id.title_tv)).setText(title);
    }

    public void onTitleBack(View view) {
        finish();
    }

    /** Tells the player the account is bound; its button closes the screen. */
    public static void showBindSuccessDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.com_weldavel_hint)
                .setMessage(R.string.com_weldavel_bind_success)
                .setCancelable(false)
                .setPositiveButton(R.string.com_weldavel_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}
