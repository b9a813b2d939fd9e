/*
 * Shows a single-choice list dialog and reports the tapped index to a ChoiceListener, closing the
 * dialog on the first tap with no confirm button.
 */
package org.solvavel.drom.ru;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ChoiceDialog implements DialogInterface.OnClickListener {
	private ChoiceListener listener = null;
	private AlertDialog dialog;
	
	/**
	 * options is a string-array resource id that is resolved to the item labels.
	 */
	public void show(Activity parent, String title, int options, int selected, ChoiceListener listener) {
		String[] values = parent.getResources().getStringArray(options);
		show(parent, title, values, selected, listener);
	}
	
	public void show(Activity parent, String title, String[] options, int selected, ChoiceListener listener) {
		this.listener = listener;
        AlertDialog.Builder b = new AlertDialog.Builder(parent);
		b.setTitle(title);
		
        b.setNegativeButton("Отмена", null);
        b.setSingleChoiceItems(options, selected, this);
        
        dialog = b.create();
        dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Item taps give an index of 0 or more; button codes are negative and are ignored.
		if (which >= 0) {
			if (listener != null)
				listener.onChoice(which);

			this.dialog.cancel();
		}
	}
}
