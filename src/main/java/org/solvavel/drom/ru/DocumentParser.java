/*
 * Base for parsers that turn a jsoup Document into stored items under given criteria, exposing a
 * next-page URL subclasses set.
 */
package org.solvavel.drom.ru;

import org.jsoup.nodes.Document;

public abstract class DocumentParser {
	
	protected String nextPageUrl = null;
	protected int position = 0;
	
	public DocumentParser() {
		// empty super-construcor
	}
	
	public final String getNextPageUrl() {
		return nextPageUrl;
	}
	
	public abstract StoredItem[] parse(Document doc, Criteria criteria);
}
