/*
 * Turns the two numbers of a two-number dialog into the moto filter's year range on the owning
 * fragment's shared criteria: the first is the lowest year, the second the highest.
 */
package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.TwoNumberDialog;

class YearRangeDialog extends TwoNumberDialog {
	final MotoFilterFragment owner;

	YearRangeDialog(MotoFilterFragment owner) {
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
