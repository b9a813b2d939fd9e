// Stand-in for the ad service's request: not rebuilt here; it only collects the keywords.
package com.google.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
	private final List<String> keywords = new ArrayList<String>();

	/** Adds a keyword. */
	public void a(String keyword) {
		keywords.add(keyword);
	}

	/**
	 * No constants here; the ad SDK's ErrorCode names each failure kind.
	 */
	public enum ErrorCode {
	}
}
