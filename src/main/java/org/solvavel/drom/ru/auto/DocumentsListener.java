/*
 * Stores the pts index chosen in the dialog in criteria.ptsType and redraws the labels so the
 * button shows the new choice.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.ChoiceListener;

class DocumentsListener implements ChoiceListener {
	final AutoSearchFragment fragment;

	DocumentsListener (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	public void onChoice(int choice) {
		fragment.criteria.ptsType = choice;
		fragment.refreshLabels();
	}
}
