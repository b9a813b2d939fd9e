/*
 * Keeps the activity it was built with, and calls startPurchase for any dialog button whatever its
 * index.
 */
package org.solvavel.drom.ru;

import android.content.DialogInterface;

/**
 * Dialog button handler that starts the activity's purchase flow.
 */
class PurchaseOnClick implements DialogInterface.OnClickListener {

	final MainActivity activity;
	
	PurchaseOnClick(MainActivity parent) {
		activity = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startPurchase();
	}
	
}
