package org.solvavel.drom.ru.moto;

import java.util.List;

import org.solvavel.drom.ru.TwoLevelAdapter;
import org.solvavel.drom.ru.TwoLevelDialog;

class BrandSelectorDialog extends TwoLevelDialog {
	final MotoFilterFragment owner;
	/**
	 * Must hold Brand objects, because SidebarAdapter casts every element to Brand.
	 */
	final List items;

	BrandSelectorDialog(MotoFilterFragment owner, List items) {
		this.owner = owner;
		this.items = items;
	}

	@Override
	protected TwoLevelAdapter createAdapter() {
		return new SidebarAdapter(this.owner.getSherlockActivity(), this.items);
	}
}
