package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.DocumentParser;
import org.solvavel.drom.ru.FetchSource;

public class AutoHelperProvider extends FetchSource {
	private ListingParser helper = null;

	@Override
	protected DocumentParser createParser() {
		// A single parser is built on first use and returned on every later call.
		if (helper == null) {
			helper = new ListingParser();
		}
		return helper;
	}

	@Override
	public boolean canFetch() {
		return true;
	}
}
