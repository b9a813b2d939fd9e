package org.solvavel.drom.ru;

import android.content.DialogInterface;

/**
 * Multi-choice handler that sets or clears bit which in the pending mask; e.g. checking item 2 ORs
 * in 4.
 */
class MaskChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	
	final MaskEditor editor;

	MaskChoiceListener(MaskEditor parent) {
		editor = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (isChecked)
			editor.mTempValue |= (1 << which);
		else
			editor.mTempValue &= ~(1 << which);
	}
}
