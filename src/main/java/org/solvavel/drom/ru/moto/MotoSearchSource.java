/*
 * Network-backed search source for moto listings; it creates one BulletinParser on first request
 * and returns that same instance afterwards.
 */
package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.DocumentParser;
import org.solvavel.drom.ru.FetchSource;

public class MotoSearchSource extends FetchSource {

	private BulletinParser parser = null;
	
	@Override
	public boolean canFetch() {
		return true;
	}
	
	@Override
	protected DocumentParser createParser() {
		if (null == parser) parser = new BulletinParser();
		return parser;		
	}
}
