/*
 * Array adapter for result rows that also builds empty StoredItems for restoring saved results and
 * is closed on detach.
 */
package org.solvavel.drom.ru;

import android.content.Context;
import android.widget.ArrayAdapter;

public abstract class ResultsAdapter extends ArrayAdapter {

	public ResultsAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

	}
	public abstract StoredItem createItem();
	public abstract void close();

}
