/*
 * An append-only list, filled from inside the package by IabHelper.
 */
package com.caldaza.utils.iab;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the billing service reports as owned and whose signatures verified.
 */
public class Inventory {
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addPurchase(Purchase purchase) {
		mPurchases.add(purchase);
	}

	public List<Purchase> getAllPurchases() {
		// Returns a copy, so callers cannot change the stored list.
		return new ArrayList<Purchase>(mPurchases);
	}
}
