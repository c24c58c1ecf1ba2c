// Stand-in for the in-app billing sample's IabHelper: a store that answers unpaid unless a test grants a purchase.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers as the store would for a user who pays nothing: setup succeeds for a non-empty key, the
 * inventory owns nothing, a purchase flow ends cancelled and a consume answers that the item is not
 * owned. Listeners are called before the call returns. Only {@link #grantForTest} makes the user own a purchase.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	/** Purchases the user owns and has not consumed; filled only by grantForTest. */
	private static final List<Purchase> sOwned = new ArrayList<Purchase>();

	private final String mSignatureBase64;
	private boolean mSetupDone;
	private boolean mDebugLog;
	private int mRequestCode = -1;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * FOR TESTS ONLY: the user owns this purchase until it is consumed (it outlives the helper, so a
	 * test consumes what it grants). It shows in the inventory, and a purchase flow for its sku ends
	 * with it.
	 */
	public static void grantForTest(Purchase purchase) {
		synchronized (sOwned) {
			sOwned.add(purchase);
		}
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
		if (mSignatureBase64 == null || mSignatureBase64.length() == 0) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No public key to check purchases with."));
			return;
		}
		mSetupDone = true;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void dispose() {
		// Only resets fields, where the sample's dispose also unbinds from the billing service.
		mSetupDone = false;
		mRequestCode = -1;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		Inventory inv;
		synchronized (sOwned) {
			inv = new Inventory(sOwned);
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	/** Ends at once: with the granted purchase of this sku if there is one, else cancelled. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		// act and extraData are ignored and no activity starts, where the sample launches the
		// store's buy intent for a result.
		mRequestCode = requestCode;
		Purchase granted = null;
		synchronized (sOwned) {
			for (Purchase p : sOwned) {
				if (p.mSku.equals(sku)) granted = p;
			}
		}
		if (mDebugLog) Log.d("IabHelper", "Purchase flow for " + sku + (granted != null ? " hands a granted purchase." : " ends unpaid."));
		if (granted != null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), granted);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid."), null);
		}
	}

	/** True when requestCode is the one of the purchase flow launched last; its result is already given. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores resultCode and data, where the sample reads the purchase from data and calls the
		// purchase listener here.
		return mSetupDone && requestCode == mRequestCode;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		listener.onConsumeFinished(purchase, consume(purchase));
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		checkSetupDone("consume");
		List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase p : purchases) results.add(consume(p));
		listener.onConsumeMultiFinished(purchases, results);
	}

	private IabResult consume(Purchase purchase) {
		if (purchase.mToken == null || purchase.mToken.length() == 0) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.mSku);
		}
		boolean owned;
		synchronized (sOwned) {
			owned = sOwned.removeIf(p -> purchase.mToken.equals(p.mToken));
		}
		if (!owned) return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.mSku);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.mSku);
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}
}
