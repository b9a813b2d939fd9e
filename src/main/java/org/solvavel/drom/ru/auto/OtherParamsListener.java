/*
 * Stores the editor's value in criteria.otherParams. It does not call refreshLabels, which does
 * not draw this button anyway.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.ValueListener;

class OtherParamsListener implements ValueListener {
	final AutoSearchFragment fragment;

	OtherParamsListener (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	public void onValueSelected(int value) {
		fragment.criteria.otherParams = value;
	}
}
