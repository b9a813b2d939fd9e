package org.solvavel.drom.ru;

import android.app.Activity;

/**
 * Thread to update the number of the displayed page
 * 
 */
class PageNumberThread extends Thread {
	/**
	 * Link to parent photo viewer fragment
	 */
	final PhotoViewerFragment fragment;
	
	/**
	 * New page number
	 */
	final int page;
	
	/**
	 * Create new page number thread
	 * @param fragment Parent photo viewer fragment
	 * @param page New page number
	 */
	PageNumberThread(PhotoViewerFragment fragment, int page){
		this.fragment = fragment;
		this.page = page;
	}
	/**
	 * Update UI here
	 */
	@Override
	public void run() {
		// getActivity is null once the fragment is detached, and the update is dropped then. Views
		// may only be touched on the UI thread.
		final Activity activity = fragment.getActivity();
		if (activity != null)
			activity.runOnUiThread(new PageNumberRunnable(this));
	}
}
