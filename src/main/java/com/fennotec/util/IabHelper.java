/*
 * Wraps the billing service's binder interface so callers get listener callbacks instead of
 * Bundles. startSetup binds the service and keeps its stub in mService, which launchPurchaseFlow,
 * queryInventoryAsync and consumeAsyncInternal call directly, so they need setup to have connected
 * first and dispose not to have run. A purchase spans two calls: launchPurchaseFlow stores the
 * request code and listener, and the host Activity passes its onActivityResult to
 * handleActivityResult, which matches them, checks the signature with verifyPurchase and reports.
 * Inventory and consume work each run on a new thread and post their result back through
 * mMainHandler, and mAsyncInProgress is lowered by flagEndAsync just before each listener is
 * called.
 */
package com.fennotec.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing (v3) through the Play Store's billing service: setup, the purchase
 * flow with its signature check, the inventory and consumption. Async work runs on its own thread
 * and its listeners are called on the main thread.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Each negative code marks a failure found on the device rather than reported by Play: a
	 * binder error, a missing or unparsable result, a failed signature, an intent that could not
	 * be sent, a cancel, or an unknown activity result code.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	private static final String TAG = "IabHelper";
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int API_VERSION = 3;

	private final Context mContext;
	private final String mSignatureBase64;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Package-private flag, set true when a purchase, inventory query or consume starts and reset
	 * by flagEndAsync.
	 */
	boolean mAsyncInProgress = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * mRequestCode and mPurchaseListener are set together when the buy screen is launched and let
	 * handleActivityResult recognise that screen's result; the listener is cleared after one
	 * delivery.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so the binding and later package lookups do not hold on
		// to the Activity that created the helper.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds Play's billing service; the listener hears whether in-app billing is supported. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// The support check's answer becomes the setup result as is, so 0 is a success
					// in IabResult and any other Play code reaches the listener unchanged.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				logDebug("Billing supported: " + response);
				listener.onIabSetupFinished(new IabResult(response, "Setup finished."));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When no service matches, bindService is not tried; either failure reports code 3
		// synchronously and leaves mServiceConn null, so dispose has nothing to unbind.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (mServiceConn != null) {
			// Only a connection that was actually bound is unbound; clearing the listener makes a
			// late activity result return false from handleActivityResult.
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
	}

	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	/** Opens Play's purchase screen; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Raised before the remote call, so every failure path below clears it with flagEndAsync
		// before calling the listener.
		mAsyncInProgress = true;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the screen starts, because its result arrives later through the
			// Activity's onActivityResult, which must forward it to handleActivityResult.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/** Returns false when the result is not the purchase flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so the same result delivered twice is handled once and the
		// second call returns false.
		mPurchaseListener = null;
		flagEndAsync();
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null && signature != null) {
			try {
				// Parsed before the check so that a failed signature can still name the sku and
				// hand the listener the unverified purchase with code -1003.
				Purchase purchase = new Purchase(purchaseData, signature);
				if (!verifyPurchase(purchaseData, signature)) {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
							"Signature verification failed for sku " + purchase.getSku()), purchase);
					return true;
				}
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/** Lists the owned purchases whose signature verifies. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		mAsyncInProgress = true;
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					// Passes a null continuation token, so only the first page of owned items Play
					// returns is read.
					Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt("RESPONSE_CODE");
					if (response == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The two lists are parallel: entry i of the data is signed by entry i of
						// the signatures. An entry whose signature fails is logged and skipped
						// without failing the query.
						for (int i = 0; i < data.size(); i++) {
							if (verifyPurchase(data.get(i), signatures.get(i))) {
								// Purchase's constructor throws on malformed JSON, which stops the
								// loop; items already added stay in inv, but the result becomes
								// -1002.
								inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
							} else {
								logDebug("Purchase signature verification failed, not added: " + data.get(i));
							}
						}
					}
					result = new IabResult(response, "Inventory refresh finished.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				// The listener gets the same non-null Inventory on every path, empty when
				// getPurchases answered with a non-zero code.
				mMainHandler.post(new Runnable() {
					public void run() {
						flagEndAsync();
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		consumeAsyncInternal(purchases, null, listener);
	}

	private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
			final OnConsumeMultiFinishedListener multiListener) {
		mAsyncInProgress = true;
		new Thread(new Runnable() {
			public void run() {
				// One result per purchase, in list order, so results.get(i) belongs to
				// purchases.get(i).
				final List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases) {
					try {
						// Each consume is its own remote call; a RemoteException records -1001 for
						// that purchase and the loop goes on with the next.
						int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
						results.add(new IabResult(response, "Consume of sku " + purchase.getSku()));
					} catch (RemoteException e) {
						results.add(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku()));
					}
				}
				mMainHandler.post(new Runnable() {
					public void run() {
						flagEndAsync();
						if (singleListener != null) {
							singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						}
						if (multiListener != null) {
							multiListener.onConsumeMultiFinished(purchases, results);
						}
					}
				});
			}
		}).start();
	}

	/** SHA1withRSA over the purchase data, with the app's public key. */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded from base64 and rebuilt on every call; a bad key, bad base64 or
			// an unknown algorithm lands in the catch and returns false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact JSON text Play sent, as UTF-8 bytes, so the string
			// must reach this check unchanged.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
