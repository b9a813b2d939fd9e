/*
 * Stores the kpp index chosen in the dialog in criteria.transmission and redraws the labels so the
 * button shows the new choice.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.ChoiceListener;

class KppListener implements ChoiceListener {
	final AutoSearchFragment fragment;

	KppListener (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	public void onChoice(int choice) {
		fragment.criteria.transmission= choice;
		fragment.refreshLabels();
	}
}
