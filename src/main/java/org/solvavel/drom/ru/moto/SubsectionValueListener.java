package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.ValueListener;

class SubsectionValueListener implements ValueListener {
	final MotoSearchFragment2 owner;

	SubsectionValueListener(MotoSearchFragment2 owner) {
		this.owner = owner;
	}

	@Override
	public void onValueSelected(int value) {
		// Stores only. Unlike SubsectionListener, it does not call refreshViews.
		this.owner.criteria.subsection = value;
	}
}
