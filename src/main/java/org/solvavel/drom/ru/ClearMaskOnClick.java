/*
 * Dialog button handler that resets the editor's bitmask to zero, tells its listener if one is
 * set, then redraws the editor.
 */
package org.solvavel.drom.ru;

import android.content.DialogInterface;

class ClearMaskOnClick implements DialogInterface.OnClickListener {
	
	final MaskEditor editor;

	ClearMaskOnClick(MaskEditor parent) {
		editor = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		editor.mValue = 0;
		if (editor.mListener != null)
			editor.mListener.onValueSelected(editor.mValue);
		editor.render();
	}
	
}
