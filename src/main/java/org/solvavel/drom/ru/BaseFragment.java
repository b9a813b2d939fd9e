package org.solvavel.drom.ru;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

/**
 * This is the base class for all major view fragments
 * 
 */
public abstract class BaseFragment extends SherlockFragment {
	/**
	 * Get text to show in the action bar as main title
	 * 
	 * @return Current major title
	 */
	public abstract String getTitle();

	/**
	 * Get action bar subtitle to be shown under the main title
	 * 
	 * @return Current subtitle
	 */
	public abstract String getSubtitle();

	/**
	 * Whether the page fills the screen, without the action bar and the navigator
	 * 
	 * @return True to hide the action bar and the navigator, else false
	 */
	public abstract boolean isFullScreen();

	/**
	 * Get keywords for the ad request shown under this page
	 * 
	 * @return Keywords, or null for none
	 */
	public abstract List getAdKeywords();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every subclass instance survives configuration changes. Fields keep their values while
		// views are rebuilt through onCreateView.
		setRetainInstance(true);
	}
}
