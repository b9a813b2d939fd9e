package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.ValueListener;

class ConditionListener implements ValueListener {
	final MotoSearchFragment2 owner;

	ConditionListener(MotoSearchFragment2 owner) {
		this.owner = owner;
	}

	@Override
	public void onValueSelected(int value) {
		// Stores the value only; the views are not refreshed here.
		this.owner.criteria.condition = value;
	}
}
