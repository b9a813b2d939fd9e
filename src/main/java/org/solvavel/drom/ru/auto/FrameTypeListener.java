/*
 * Stores the body editor's value in criteria.frameTypes. It does not call refreshLabels, which
 * does not draw this button anyway.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.ValueListener;

class FrameTypeListener implements ValueListener {
	final AutoSearchFragment fragment;

	FrameTypeListener (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	public void onValueSelected(int value) {
		fragment.criteria.frameTypes = value;
	}
}
