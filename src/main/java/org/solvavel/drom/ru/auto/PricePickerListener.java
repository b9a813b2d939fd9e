/*
 * A two-number dialog for the price range. The first number becomes priceMin and the second
 * becomes priceMax, and refreshLabels reads 0 as an unset bound.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.TwoNumberDialog;

class PricePickerListener extends TwoNumberDialog {
	final AutoSearchFragment fragment;
	PricePickerListener (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}
	@Override
	protected void onValuesEntered(int value1, int value2) {
		fragment.criteria.priceMin = value1;
		fragment.criteria.priceMax = value2;
		fragment.refreshLabels();
	}
}
