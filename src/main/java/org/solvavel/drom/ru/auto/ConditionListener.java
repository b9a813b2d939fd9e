/*
 * Stores the condition index chosen in the dialog in criteria.condition and redraws the labels so
 * the button shows the new choice.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.ChoiceListener;

class ConditionListener implements ChoiceListener {
	final AutoSearchFragment fragment;

	ConditionListener (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	public void onChoice(int choice) {
		fragment.criteria.condition = choice;
		fragment.refreshLabels();
	}
}
