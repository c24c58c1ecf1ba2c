// Stand-in for the in-app billing sample's Inventory: the purchases the store says the user owns.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private final List<Purchase> mPurchases;

	/**
	 * Filled from a list here, while the sample's Inventory starts empty and gets its purchases
	 * added one at a time.
	 */
	Inventory(List<Purchase> purchases) {
		mPurchases = new ArrayList<Purchase>(purchases);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}
}
