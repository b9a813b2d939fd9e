/*
 * Price range dialog for the filter form. Entered bounds go straight into the form's criteria,
 * where the form treats a bound of 0 or less as unset.
 */
package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.TwoNumberDialog;

class PriceRangeDialog extends TwoNumberDialog {
	final MotoFilterFragment owner;

	PriceRangeDialog(MotoFilterFragment owner) {
		this.owner = owner;
	}

	@Override
	protected void onValuesEntered(int min, int max) {
		// Both bounds are stored exactly as entered, then the views are redrawn.
		this.owner.criteria.priceMin = min;
		this.owner.criteria.priceMax = max;
		this.owner.refreshViews();
	}
}
