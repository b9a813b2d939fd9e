package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.SearchTask;

/**
 * Search task for the "auto" provider over the given url.
 */
public class AutoFilterCategory extends SearchTask {

	public AutoFilterCategory(String url) {
		super("auto", url);
	}
	
}
