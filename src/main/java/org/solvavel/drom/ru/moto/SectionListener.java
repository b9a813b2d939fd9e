/*
 * Applies a section choice to the owner's criteria and refreshes views; the model, equipment
 * editor value and subsection are cleared only when the section actually changes.
 */
package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.ChoiceListener;

class SectionListener implements ChoiceListener {
	final MotoFilterFragment owner;

	SectionListener(MotoFilterFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onChoice(int index) {
		// A new section invalidates the model and subsection choices.
		if (this.owner.criteria.section != index) {
			this.owner.criteria.modelName = null;
			this.owner.equipEditor.setValue(0);
			this.owner.criteria.subsection = 0;
		}
		this.owner.criteria.section = index;
		this.owner.refreshViews();
	}
}
