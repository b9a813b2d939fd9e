/*
 * Immutable one-field tag for a sidebar row, with its value set once in the constructor.
 */
package org.solvavel.drom.ru;

/**
 * Sidebar row state for the user's own listings: name is "active" or "archive".
 */
public class OwnListingsTag {
	
	public final String name;
	
	public OwnListingsTag(String accountName) {
		this.name = accountName;
	}
}
