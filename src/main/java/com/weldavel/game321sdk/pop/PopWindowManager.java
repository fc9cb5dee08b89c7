/*
 * Adds a button labelled with com_weldavel_account_center to the top corner of an Activity's
 * window, finds it again later by its view tag, and removes it on request. Pressing it opens
 * SelectBindActivity with needCheckBind set, so a bound guest sees no binding options.
 */
package com.weldavel.game321sdk.pop;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.weldavel.game321sdk.R;
import com.weldavel.game321sdk.SelectBindActivity;

/**
 * The SDK's button over the game, which opens the account binding choices.
 */
public class PopWindowManager {
    private static final String TAG = "com_weldavel_pop_view";

    public static void createPopView(final Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The tag lookup means a repeat call adds no second button.
        if (decor.findViewWithTag(TAG) != null) {
            return;
        }
        Button button = new Button(activity);
        button.setTag(TAG);
        button.setText(R.string.com_weldavel_account_center);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SelectBindActivity.class);
                intent.putExtra("needCheckBind", true);
                activity.startActivity(intent);
            }
        });
        // FrameLayout params because the decor view lays its children out as a frame; TOP|START
        // pins the button to the top corner.
        decor.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }

    public static void removePopView(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View button = decor.findViewWithTag(TAG);
        if (button != null) {
            decor.removeView(button);
        }
    }
}
