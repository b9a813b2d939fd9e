/*
 * Stores the value picked in a picker as the owner fragment's criteria bulletinType, and does not
 * refresh views.
 */
package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.ValueListener;

class BulletinTypeListener implements ValueListener {
	final MotoFilterFragment owner;

	BulletinTypeListener(MotoFilterFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onValueSelected(int value) {
		this.owner.criteria.bulletinType = value;
	}
}
