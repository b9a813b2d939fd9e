/*
 * Expandable adapter that maps group and child objects back to indexes; TwoLevelDialog treats a
 * negative index as not found.
 */
package org.solvavel.drom.ru;

import android.widget.BaseExpandableListAdapter;

public abstract class TwoLevelAdapter extends BaseExpandableListAdapter {

	public abstract int getGroupIndex(Object group);
	public abstract int getChildIndex(Object group, Object child);
}
