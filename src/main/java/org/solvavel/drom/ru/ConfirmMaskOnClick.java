/*
 * Dialog button handler that commits the pending mask built by the per-item toggles as the
 * editor's value, notifies any listener, then redraws.
 */
package org.solvavel.drom.ru;

import android.content.DialogInterface;

class ConfirmMaskOnClick implements DialogInterface.OnClickListener {
	
	final MaskEditor editor;

	ConfirmMaskOnClick(MaskEditor parent) {
		editor = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		editor.mValue = editor.mTempValue;
		if (editor.mListener != null)
			editor.mListener.onValueSelected(editor.mValue);
		editor.render();
	}
}
