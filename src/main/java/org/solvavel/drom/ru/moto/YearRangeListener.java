package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.TwoNumberDialog;

class YearRangeListener extends TwoNumberDialog {
	final MotoFilterFragment owner;

	YearRangeListener(MotoFilterFragment owner) {
		this.owner = owner;
	}

	@Override
	protected void onValuesEntered(int min, int max) {
		// Both bounds are stored exactly as entered, then the views are redrawn.
		this.owner.criteria.yearMin = min;
		this.owner.criteria.yearMax = max;
		this.owner.refreshViews();
	}
}
