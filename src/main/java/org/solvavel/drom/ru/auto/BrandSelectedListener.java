/*
 * Handles the brand dialog's result by storing the brand and model as slugs in the fragment's
 * criteria, then redrawing its labels.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.TwoLevelSelectionCallback;

class BrandSelectedListener extends TwoLevelSelectionCallback {
	final AutoSearchFragment fragment;

	BrandSelectedListener (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	public void onSelected(final Object selection1, final Object selection2) {
		if (selection1 == null) {
			// nothing selected: reset to default values
			fragment.criteria.brandName = null;
			fragment.criteria.modelName = null;
		} else {
			Brand brand = (Brand) selection1;
			// A model whose code is 0 or less leaves modelName null, so only the brand is kept.
			Model model = (Model) selection2;
			fragment.criteria.brandName = brand.slug;
			fragment.criteria.modelName = null;
			if (model.code > 0) {
				fragment.criteria.modelName = model.slug;
			}
		}
		fragment.refreshLabels();
	}
}
