package org.solvavel.drom.ru.auto;

/**
 * Posted after phones arrive. It rebuilds only the contact buttons.
 */
class CardReloadRunnable implements Runnable {
	final AutoCardFragment fragment;

	CardReloadRunnable(AutoCardFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.updatePhones();
	}
}
