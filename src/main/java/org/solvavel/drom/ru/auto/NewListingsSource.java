/*
 * Binds the search task to the "auto" provider, so callers pass only the URL to search.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.SearchTask;

/**
 * Search task for the "auto" provider over the given url.
 */
public class NewListingsSource extends SearchTask {

	public NewListingsSource(String url) {
		super("auto", url);
	}
	
}
