/*
 * Stores the exchange editor's value in criteria.exchange. It does not call refreshLabels, which
 * does not draw this button anyway.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.ValueListener;

class ExchangeOptionListener implements ValueListener {
	final AutoSearchFragment fragment;

	ExchangeOptionListener (final AutoSearchFragment _fragment) {
		fragment = _fragment;
	}

	@Override
	public void onValueSelected(int value) {
		fragment.criteria.exchange = value;
	}
}
