package org.solvavel.drom.ru;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * The pager PhotoViewerFragment builds in code and pages the gallery photos in.
 */
class ResultsSource extends ViewPager {

	ResultsSource(Context context) {
		super(context);
	}
}
