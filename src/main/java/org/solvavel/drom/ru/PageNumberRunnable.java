package org.solvavel.drom.ru;

/**
 * Executed in UI thread to update the number of the currently viewed photo
 * 
 */
class PageNumberRunnable implements Runnable {
	final PageNumberThread thread;

	PageNumberRunnable(PageNumberThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		// Runs on the UI thread, posted by PageNumberThread.
		thread.fragment.updatePageNumber(thread.page);
	}
}
