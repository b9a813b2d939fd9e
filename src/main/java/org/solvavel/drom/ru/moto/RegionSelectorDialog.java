/*
 * Offers the moto filter's region and city choice as a two-level dialog whose list adapter is
 * built from the owning fragment's activity.
 */
package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.TwoLevelAdapter;
import org.solvavel.drom.ru.TwoLevelDialog;

class RegionSelectorDialog extends TwoLevelDialog {
	final MotoFilterFragment owner;

	RegionSelectorDialog(MotoFilterFragment owner) {
		this.owner = owner;
	}

	@Override
	protected TwoLevelAdapter createAdapter() {
		// Every call builds a new adapter, bound to the owner's current activity.
		return new RegionCityAdapter(this.owner.getSherlockActivity());
	}
}
