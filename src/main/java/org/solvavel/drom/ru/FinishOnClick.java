package org.solvavel.drom.ru;

import android.content.DialogInterface;

/**
 * Dialog button handler that closes the owning MainActivity by calling finish on it.
 */
class FinishOnClick implements DialogInterface.OnClickListener {

	final MainActivity activity;
	
	FinishOnClick(MainActivity parent) {
		activity = parent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
	
}
