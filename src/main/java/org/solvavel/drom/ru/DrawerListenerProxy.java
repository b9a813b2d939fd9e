package org.solvavel.drom.ru;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Passes each drawer open, close, slide and state-change event straight to the activity's
 * drawerToggle. The toggle field is read on every event, so it must be assigned before the drawer
 * first moves.
 */
class DrawerListenerProxy implements DrawerLayout.DrawerListener {

	final MainActivity activity;
	
	DrawerListenerProxy(MainActivity parent) {
		activity = parent;
	}
	
	@Override
	public void onDrawerClosed(View v) {
		activity.drawerToggle.onDrawerClosed(v);
	}

	@Override
	public void onDrawerOpened(View v) {
		activity.drawerToggle.onDrawerOpened(v);
	}

	@Override
	public void onDrawerSlide(View v, float arg) {
		activity.drawerToggle.onDrawerSlide(v, arg);
	}

	@Override
	public void onDrawerStateChanged(int change) {
		activity.drawerToggle.onDrawerStateChanged(change);
	}
	
}
