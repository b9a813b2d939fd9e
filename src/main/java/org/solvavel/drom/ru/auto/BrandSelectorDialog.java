/*
 * A two-level dialog for brand and model, filled by a BrandModelAdapter built on the fragment's
 * activity.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.TwoLevelAdapter;
import org.solvavel.drom.ru.TwoLevelDialog;

class BrandSelectorDialog extends TwoLevelDialog {
	final AutoSearchFragment fragment;

	BrandSelectorDialog (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	protected TwoLevelAdapter createAdapter() {
		return new BrandModelAdapter(fragment.getSherlockActivity());
	}
}
