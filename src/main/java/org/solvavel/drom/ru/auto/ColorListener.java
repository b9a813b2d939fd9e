/*
 * Stores the color index chosen in the dialog in criteria.colorId and redraws the labels so the
 * button shows the new choice.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.ChoiceListener;

class ColorListener implements ChoiceListener {
	final AutoSearchFragment fragment;

	ColorListener (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	public void onChoice(int choice) {
		fragment.criteria.colorId = choice;
		fragment.refreshLabels();
	}
}
