/*
 * Holds one card fragment and calls its updatePhones when run, keeping a reference to that
 * fragment until then.
 */
package org.solvavel.drom.ru.auto;

/**
 * Posted after phones arrive. It rebuilds only the contact buttons.
 */
class PhonesRefresher implements Runnable {
	final AutoCardFragment fragment;

	PhonesRefresher(AutoCardFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.updatePhones();
	}
}
