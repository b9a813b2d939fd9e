/*
 * FetchSource for plain ad listings that always reports it can fetch. It parses with one lazily
 * built ListingParser, so the same parser instance serves every fetch.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.DocumentParser;
import org.solvavel.drom.ru.FetchSource;

public class ListingSource extends FetchSource {
	private ListingParser parser = null;

	@Override
	protected DocumentParser createParser() {
		// A single parser is built on first use and returned on every later call.
		if (parser == null) {
			parser = new ListingParser();
		}
		return parser;
	}

	@Override
	public boolean canFetch() {
		return true;
	}
}
