/*
 * Stand-in for the Google Play Store's billing service and its purchase screen. It answers unpaid:
 * no purchase goes through until a caller hands it the private key to sign purchases with
 * (sellWith); then the purchase screen sells and the item stays owned until it is consumed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
	static PlayBillingStandIn current;
	private final Context mContext;
	private PrivateKey mKey;
	private int mOrders = 0;
	// sku -> {purchase data, signature, purchase token}
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

	public PlayBillingStandIn(Context context) {
		mContext = context;
		current = this;
	}

	public void sellWith(PrivateKey key) {
		mKey = key;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		if (mOwned.containsKey(sku)) {
			b.putInt("RESPONSE_CODE", 7);
			return b;
		}
		Intent screen = new Intent(mContext, PurchaseScreen.class);
		screen.putExtra("sku", sku);
		screen.putExtra("payload", developerPayload);
		b.putInt("RESPONSE_CODE", 0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return b;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
			skus.add(e.getKey());
			data.add(e.getValue()[0]);
			signatures.add(e.getValue()[1]);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
			if (e.getValue()[2].equals(purchaseToken)) {
				mOwned.remove(e.getKey());
				return 0;
			}
		}
		return 8;
	}

	/** Sells sku to the player, or returns null when no key was handed in (unpaid). */
	Intent buy(String sku, String payload) throws Exception {
		if (mKey == null) {
			return null;
		}
		mOrders++;
		JSONObject json = new JSONObject();
		json.put("orderId", "GPA.0000-" + mOrders);
		json.put("packageName", mContext.getPackageName());
		json.put("productId", sku);
		json.put("purchaseTime", System.currentTimeMillis());
		json.put("purchaseState", 0);
		json.put("developerPayload", payload);
		json.put("purchaseToken", "token-" + mOrders);
		String data = json.toString();
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(mKey);
		s.update(data.getBytes("UTF-8"));
		String signature = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
		mOwned.put(sku, new String[] { data, signature, "token-" + mOrders });
		Intent result = new Intent();
		result.putExtra("RESPONSE_CODE", 0);
		result.putExtra("INAPP_PURCHASE_DATA", data);
		result.putExtra("INAPP_DATA_SIGNATURE", signature);
		return result;
	}

	/** The store's purchase screen: sells at once when it may, else the player backs out. */
	public static class PurchaseScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				Intent data = current.buy(getIntent().getStringExtra("sku"), getIntent().getStringExtra("payload"));
				if (data == null) {
					setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
				} else {
					setResult(RESULT_OK, data);
				}
			} catch (Exception e) {
				setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 6));
			}
			finish();
		}
	}
}
