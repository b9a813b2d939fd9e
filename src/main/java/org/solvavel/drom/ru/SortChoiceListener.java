/*
 * Applies a pick in the sort dialog to one results fragment, storing the picked index in its
 * current search.
 */
package org.solvavel.drom.ru;

import android.content.DialogInterface;

class SortChoiceListener implements DialogInterface.OnClickListener {
	
	final MainActivity activity;
	/**
	 * The results fragment whose current search takes the picked sort index and is then restarted.
	 */
	final BaseResultsFragment choice;
	
	SortChoiceListener(MainActivity parent, BaseResultsFragment c) {
		activity = parent;
		choice = c;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The picked list position becomes the selection. The search then reruns before the dialog
		// closes and the action bar refreshes.
		choice.getCurrentSearch().setSelection(which);
		choice.startSearch(choice.getCurrentSearch());
		dialog.cancel();
		// Runs last, after the search has restarted with the new selection, so the action bar
		// shows the updated state.
		activity.updateActionBar();
	}
	
}
