/*
 * Lets onAnswer pass the contacts refresh to the UI thread through runOnUiThread.
 */
package org.solvavel.drom.ru.moto;

class ContactsRefresher implements Runnable {
	final MotoCardFragment fragment;

	ContactsRefresher(MotoCardFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.refreshContacts();
	}
}
