package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.TwoLevelSelectionCallback;

class BrandSelectionListener extends TwoLevelSelectionCallback {
	final MotoFilterFragment owner;

	BrandSelectionListener(MotoFilterFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onSelected(Object parent, Object child) {
		// A null parent clears the model filter.
		if (parent == null) {
			this.owner.criteria.modelName = null;
		} else {
			Brand brand = (Brand) parent;
			// The "Все" literal below must match BrandModelAdapter's all-models label. Otherwise
			// choosing that entry stores the label as a model name.
			String model = (String) child;
			// The "all" entry selects the whole brand.
			if (model.equals("Все"))
				this.owner.criteria.modelName = brand.name;
			else {
				this.owner.criteria.modelName = model;
			}
		}
		this.owner.refreshViews();
	}
}
