package org.solvavel.drom.ru;

import android.content.DialogInterface;

/**
 * Dialog button handler that starts the activity's purchase flow.
 */
class ReloadOnClick implements DialogInterface.OnClickListener {

	final MainActivity activity;
	
	ReloadOnClick(MainActivity parent) {
		activity = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startPurchase();
	}
	
}
