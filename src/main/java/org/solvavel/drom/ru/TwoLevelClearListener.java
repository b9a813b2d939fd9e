/*
 * Clear-button handler for TwoLevelDialog: reports onSelected(null, null) to any callback, then
 * cancels the dialog.
 */
package org.solvavel.drom.ru;

import android.content.DialogInterface;

class TwoLevelClearListener implements DialogInterface.OnClickListener {

	final TwoLevelDialog owner;
	TwoLevelClearListener(TwoLevelDialog owner)
	{
		this.owner = owner;
	}
	
	public void onClick(DialogInterface dialog, int which) {
    	if (owner.callback != null)
    	{
            owner.callback.onSelected(null, null);
    	}	
        owner.dialog.cancel();
	}

}
