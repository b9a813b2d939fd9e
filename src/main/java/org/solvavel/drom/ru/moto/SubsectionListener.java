/*
 * Stores the chosen subsection index in the owner's criteria and then refreshes the owner's views.
 */
package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.ChoiceListener;

class SubsectionListener implements ChoiceListener {
	final MotoFilterFragment owner;

	SubsectionListener(MotoFilterFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onChoice(int value) {
		this.owner.criteria.subsection = value;
		this.owner.refreshViews();
	}
}
