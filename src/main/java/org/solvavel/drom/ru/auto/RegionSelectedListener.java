/*
 * Handles the region dialog's result by storing the region code and city slug in the fragment's
 * criteria, then redrawing its labels.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.TwoLevelSelectionCallback;

class RegionSelectedListener extends TwoLevelSelectionCallback {
	final AutoSearchFragment fragment;

	RegionSelectedListener (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	public void onSelected(final Object selection1, final Object selection2) {
		if (selection1 == null) {
			// nothing selected: reset to default values
			fragment.criteria.regionId = 0;
			fragment.criteria.cityName = null;
		} else {
			Region region = (Region) selection1;
			City city = (City) selection2;
			// A city whose code is 0 or less leaves cityName null, so only the region is kept.
			fragment.criteria.regionId = region.code;
			fragment.criteria.cityName = null;
			if (city.code > 0) {
				fragment.criteria.cityName = city.slug;
			}
		}
		fragment.refreshLabels();
	}
}
