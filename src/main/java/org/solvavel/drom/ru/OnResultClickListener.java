package org.solvavel.drom.ru;

/**
 * Activities implementing this get taps on result rows with position and item.
 */
public interface OnResultClickListener {
	void onResultClick(int position, StoredItem item);
}
