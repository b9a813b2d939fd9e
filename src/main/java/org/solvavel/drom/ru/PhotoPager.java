/*
 * A ViewPager subclass that adds nothing but a package-private constructor taking only a context.
 */
package org.solvavel.drom.ru;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * The pager PhotoViewerFragment builds in code and pages the gallery photos in.
 */
class PhotoPager extends ViewPager {

	PhotoPager(Context context) {
		super(context);
	}
}
