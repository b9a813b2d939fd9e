/*
 * Turns a region and city pick into the owner's criteria ids, with 0 meaning none, and then
 * refreshes the owner's views.
 */
package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.TwoLevelSelectionCallback;

class RegionSelectionListener extends TwoLevelSelectionCallback {
	final MotoFilterFragment owner;

	RegionSelectionListener(MotoFilterFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onSelected(Object parent, Object child) {
		// A null parent clears both the region and the city.
		if (parent == null) {
			this.owner.criteria.regionId = 0;
			this.owner.criteria.cityId = 0;
		} else {
			Region region = (Region) parent;
			City city = (City) child;

			this.owner.criteria.regionId = region.id;

			this.owner.criteria.cityId = 0;
			// The child must be non-null whenever a parent is given; a city id of 0 or less leaves
			// cityId at 0.
			if (city.id > 0) {
				this.owner.criteria.cityId = city.id;
			}
		}

		this.owner.refreshViews();
	}
}
