/*
 * Copies the selected integer into the owner fragment's criteria condition field, and does not
 * refresh views.
 */
package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.ValueListener;

class ConditionListener implements ValueListener {
	final MotoFilterFragment owner;

	ConditionListener(MotoFilterFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onValueSelected(int value) {
		this.owner.criteria.condition = value;
	}
}
