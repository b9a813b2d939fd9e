/*
 * Search page base that keeps its Criteria as a serialized string under the "criteria" argument
 * key and rebuilds a fresh object from it on each getCriteria call.
 */
package org.solvavel.drom.ru;

import android.os.Bundle;

import org.json.JSONException;

public abstract class SearchFragment extends BaseFragment {

	public void setCriteria(Criteria criteria) {
		// Existing arguments are reused so their other keys survive; a null criteria stores a null
		// string, which getCriteria reads as no criteria.
		Bundle args = this.getArguments();
		if (args == null)
			args = new Bundle();
		if (criteria != null) {
			String data = criteria.serialize();
			args.putString("criteria", data);
		}
		else
			args.putString("criteria", null);
		this.setArguments(args);
	}
	
	@Override
	public boolean isFullScreen() {
		return false;
	}

	public Criteria getCriteria() {
		Bundle args = this.getArguments();
		if (args != null) {
			String value = args.getString("criteria");
			if (value != null) {
				// A new instance is built each time, so edits to it are not kept until setCriteria
				// is called again; unparsable data yields null.
				Criteria result = this.createCriteria();
				try {
					result.parse(value);
					return result;
				}
				catch (JSONException exc) {
					return null;
				}
			}
		}
		return null;
	}
	
	protected abstract Criteria createCriteria();
}
