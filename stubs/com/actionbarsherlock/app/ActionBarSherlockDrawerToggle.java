// Stand-in for the outside drawer toggle for ActionBarSherlock: ties the DrawerLayout to the action bar's home button.
package com.actionbarsherlock.app;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;

/**
 * With the indicator enabled the home button shows the drawer icon and opens or closes the
 * drawer at the start edge; disabled, it shows the app's icon and is left to the activity.
 */
public class ActionBarSherlockDrawerToggle implements DrawerLayout.DrawerListener {
	private final SherlockFragmentActivity activity;
	private final DrawerLayout drawerLayout;
	private final int drawerImageRes;
	private boolean indicatorEnabled = true;

	public ActionBarSherlockDrawerToggle(SherlockFragmentActivity activity,
			DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes,
			int closeDrawerContentDescRes) {
		this.activity = activity;
		this.drawerLayout = drawerLayout;
		this.drawerImageRes = drawerImageRes;
	}

	public void setDrawerIndicatorEnabled(boolean enabled) {
		indicatorEnabled = enabled;
		syncState();
	}

	/** Shows the home button as the indicator state says. */
	public void syncState() {
		ActionBar bar = activity.getSupportActionBar();
		int icon = indicatorEnabled ? drawerImageRes : activity.getApplicationInfo().icon;
		if (icon != 0) {
			bar.setIcon(icon);
		}
		bar.setDisplayHomeAsUpEnabled(true);
	}

	/** Home with the indicator enabled opens or closes the drawer and returns true. */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null && item.getItemId() == android.R.id.home && indicatorEnabled) {
			if (drawerLayout.isDrawerVisible(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
			} else {
				drawerLayout.openDrawer(Gravity.START);
			}
			return true;
		}
		return false;
	}

	/**
	 * These listener calls are empty in this stub, so the home icon never follows the drawer; the
	 * support library's ActionBarDrawerToggle animates its indicator and updates the button's
	 * description in them.
	 */
	@Override
	public void onDrawerOpened(View drawerView) {
	}

	@Override
	public void onDrawerClosed(View drawerView) {
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}
}
