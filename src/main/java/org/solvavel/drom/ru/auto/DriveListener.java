/*
 * Stores the privod index chosen in the dialog in criteria.drivetype and redraws the labels so the
 * button shows the new choice.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.ChoiceListener;

class DriveListener implements ChoiceListener {
	final AutoSearchFragment fragment;

	DriveListener (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	public void onChoice(int choice) {
		fragment.criteria.drivetype = choice;
		fragment.refreshLabels();
	}
}
