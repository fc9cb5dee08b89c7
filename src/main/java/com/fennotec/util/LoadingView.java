package com.fennotec.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal loading dialog with a tip, shown while a purchase is verified.
 */
public class LoadingView extends ProgressDialog {

	public LoadingView(Context context) {
		super(context);
		setCancelable(false);
	}

	public void setTip(String tip) {
		setMessage(tip);
	}
}
