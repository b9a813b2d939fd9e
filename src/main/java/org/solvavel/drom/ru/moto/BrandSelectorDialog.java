/*
 * Supplies the two-level brand and model picker with its adapter, built from the caller's brand
 * list and the owning filter fragment's activity when the dialog asks for it.
 */
package org.solvavel.drom.ru.moto;

import java.util.List;

import org.solvavel.drom.ru.TwoLevelAdapter;
import org.solvavel.drom.ru.TwoLevelDialog;

class BrandSelectorDialog extends TwoLevelDialog {
	final MotoFilterFragment owner;
	/**
	 * Must hold Brand objects, because BrandModelAdapter casts every element to Brand.
	 */
	final List brands;

	BrandSelectorDialog(MotoFilterFragment owner, List brands) {
		this.owner = owner;
		this.brands = brands;
	}

	@Override
	protected TwoLevelAdapter createAdapter() {
		return new BrandModelAdapter(this.owner.getSherlockActivity(), this.brands);
	}
}
