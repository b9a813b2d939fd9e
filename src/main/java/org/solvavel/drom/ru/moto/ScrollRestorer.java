/*
 * Scrolls the image strip back to the position onPause stored in the fragment's scrollState, which
 * is read when the runnable runs rather than when it is created.
 */
package org.solvavel.drom.ru.moto;

import android.widget.HorizontalScrollView;

class ScrollRestorer implements Runnable {
	final MotoCardFragment fragment;
	final HorizontalScrollView scroller;

	ScrollRestorer(MotoCardFragment fragment, HorizontalScrollView scroller) {
		this.fragment = fragment;
		this.scroller = scroller;
	}

	@Override
	public void run() {
		scroller.smoothScrollTo(fragment.scrollState
				.getInt("image_scroller_position_x"),
				fragment.scrollState.getInt("image_scroller_position_y"));
	}
}
