/*
 * Stores the chosen sort index through criteria.setSelection and redraws the labels so the sort
 * button shows the new name.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.ChoiceListener;

class SortListener implements ChoiceListener {
	final AutoSearchFragment fragment;

	SortListener (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	public void onChoice(int choice) {
		fragment.criteria.setSelection(choice);
		fragment.refreshLabels();
	}
}
