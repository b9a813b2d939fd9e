/*
 * Smoothly scrolls the photo strip back to the offsets onPause stored in the fragment's
 * scrollState; a missing key reads as 0 and returns to the start.
 */
package org.solvavel.drom.ru.auto;

import android.widget.HorizontalScrollView;

class HorizontalScrollRestorer implements Runnable {
	final AutoCardFragment fragment;
	final HorizontalScrollView scroller;

	HorizontalScrollRestorer(AutoCardFragment fragment, HorizontalScrollView scroller) {
		this.fragment = fragment;
		this.scroller = scroller;
	}

	@Override
	public void run() {
		scroller.smoothScrollTo(fragment.scrollState.getInt("image_scroller_position_x"), fragment.scrollState.getInt("image_scroller_position_y"));
	}
}
