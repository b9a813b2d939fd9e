/*
 * Abstract search filter holding an integer selection and declaring how subclasses describe,
 * serialize, parse and turn themselves into a query or code. Two helpers map numbers onto
 * string-array resources: one joins every name whose bit is set in a mask, the other picks one
 * name by index.
 */
package org.solvavel.drom.ru;

import android.content.Context;

import org.json.JSONException;

public abstract class Criteria {
	
	protected int selection;
	
	public Criteria() {
		selection = 0;
	}
	
	public int getSelection() {
		return selection;
	}
	
	public abstract String describe(Context context);
	
	/**
	 * Bit i of mask selects names[i]; e.g. mask 5 over {a, b, c} gives "a;c". Bits past the array
	 * end are ignored, and the result is null when no in-range bit is set.
	 */
	protected String joinNames(Context context, int resourceId, int mask) {
		String result = null;
		String[] names = context.getResources().getStringArray(resourceId);
		if (names != null) {
			int bit = 1;
			for (int i = 0; i < names.length; i++) {
				if ((mask & bit) != 0) {
					if (result == null)
						result = names[i];
					else
						result = result + ";" + names[i];
				}
				bit <<= 1;
			}
		}
		return result;
	}
	
	public void setSelection(int selection) {
		this.selection = selection;
	}
	
	public abstract void parse(String data) throws JSONException;
	
	public abstract String getQuery();
	
	/**
	 * Index 0 never resolves: a zero or negative region returns null, as does a region at or past
	 * the array length.
	 */
	protected String nameAt(Context context, int resourceId, int region) {
		if (region <= 0)
			return null;
		String[] names = context.getResources().getStringArray(resourceId);
		if (names == null || region >= names.length)
			return null;
		return names[region];
	}
	
	public abstract String getCode();
	
	public abstract String getTitle();
	
	public abstract String getDescription();
	
	public abstract String serialize();
}
