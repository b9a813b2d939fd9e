package org.solvavel.drom.ru.moto;

import java.util.List;

import org.solvavel.drom.ru.TwoLevelAdapter;
import org.solvavel.drom.ru.TwoLevelDialog;

class BrandSelectorDialog extends TwoLevelDialog {
	final MotoFilterFragment owner;
	/**
	 * Must hold Brand objects, because BrandModelAdapter casts every element to Brand.
	 */
	final List items;

	BrandSelectorDialog(MotoFilterFragment owner, List items) {
		this.owner = owner;
		this.items = items;
	}

	@Override
	protected TwoLevelAdapter createAdapter() {
		return new BrandModelAdapter(this.owner.getSherlockActivity(), this.items);
	}
}
