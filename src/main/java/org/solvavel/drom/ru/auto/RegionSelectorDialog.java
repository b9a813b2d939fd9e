package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.TwoLevelAdapter;
import org.solvavel.drom.ru.TwoLevelDialog;

/**
 * Two-level picker for region and city, built on RegionCityAdapter with the fragment's activity.
 */
class RegionSelectorDialog extends TwoLevelDialog {
	final AutoSearchFragment fragment;

	RegionSelectorDialog (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	protected TwoLevelAdapter createAdapter() {
		return new RegionCityAdapter(fragment.getSherlockActivity());
	}
}
