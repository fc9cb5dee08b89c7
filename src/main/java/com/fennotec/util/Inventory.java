package com.fennotec.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases Google Play still holds for the player (bought and not yet consumed).
 */
public class Inventory {
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addPurchase(Purchase p) {
		mPurchases.add(p);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}
}
