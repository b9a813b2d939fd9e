/*
 * Stores the picked subsection value in the owner's criteria but, unlike SubsectionListener, does
 * not refresh views.
 */
package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.ValueListener;

class SubsectionValueListener implements ValueListener {
	final MotoFilterFragment owner;

	SubsectionValueListener(MotoFilterFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onValueSelected(int value) {
		this.owner.criteria.subsection = value;
	}
}
