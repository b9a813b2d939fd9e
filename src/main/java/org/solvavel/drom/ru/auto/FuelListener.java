/*
 * Stores the fuel index chosen in the dialog in criteria.fuelType and redraws the labels so the
 * button shows it.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.ChoiceListener;

class FuelListener implements ChoiceListener {
	final AutoSearchFragment fragment;

	FuelListener (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	public void onChoice(int choice) {
		fragment.criteria.fuelType= choice;
		fragment.refreshLabels();
	}
}
