/*
 * Gathers bulletins for a MotoCriteria by walking result pages with jsoup. The criteria supplies
 * the first query URL, and BulletinParser parses each page and then reports the next page's URL.
 * Flags given at construction can skip pinned or upped bulletins. Collection stops at 50 items, at
 * the bulletin whose URL equals lastUrl, at the last page, on a URL jsoup rejects, or on an I/O
 * error, and what was gathered so far is returned.
 */
package org.solvavel.drom.ru.moto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.solvavel.drom.ru.StoredItem;

public class ListingFetcher {
	private final MotoCriteria criteria;

	private final boolean excludePinned;

	private final boolean excludeUpped;

	public ListingFetcher(MotoCriteria criteria, boolean excludePinned, boolean excludeUpped) {
		this.criteria = criteria;
		this.excludePinned = excludePinned;
		this.excludeUpped = excludeUpped;
	}

	// Collects up to 50 listings page by page, stopping at the one whose URL equals lastUrl.
	public StoredItem[] fetchListings(String lastUrl) {
		this.criteria.setSelection(0);

		String nextUrl;
		BulletinParser parser = new BulletinParser();

		List items = new ArrayList();
		boolean reachedLast = false;

		try {
			nextUrl = this.criteria.getQuery();
			do {
				org.jsoup.Connection conn;
				try {
					// A URL that jsoup rejects ends the walk quietly and keeps the items from
					// earlier pages.
					conn = org.jsoup.Jsoup.connect(nextUrl).timeout(30000);
				} catch (IllegalArgumentException e) {
					break;
				}
				conn.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");

				// execute throws an IOException on a network failure or an error status, which
				// jumps to the outer catch.
				Document doc = conn.execute().parse();

				MotoBulletin[] bulletins = parser.parseBulletins(doc,
						this.criteria);
				if (bulletins == null)
					break;
				for (MotoBulletin bulletin : bulletins) {
					// Skipped bulletins don't count toward the cap and are never compared with
					// lastUrl, so a skipped pinned item matching lastUrl does not stop the walk.
					if (((bulletin.isPinned()) && (this.excludePinned))
							|| ((bulletin.isUpped()) && (this.excludeUpped)))
						continue;
					if (bulletin.getUrl() == null)
						continue;
					// The matching bulletin is itself left out; with a null lastUrl, equals is
					// always false and the walk runs to the cap or the last page.
					if (bulletin.getUrl().equals(lastUrl)) {
						reachedLast = true;
						break;
					}
					items.add(bulletin);

					// This break leaves only the for loop; the checks after it carry the exit out
					// of the do loop.
					if (items.size() >= 50)
						break;
				}
				if (reachedLast)
					break;
				if (items.size() >= 50) {
					break;
				}
				// The parser keeps the next-page link from the page it just parsed; null ends the
				// loop.
				nextUrl = parser.getNextPageUrl();
			} while (nextUrl != null);
		} catch (IOException e) {
			// Whatever was collected before the failure is returned.
		}

		return (StoredItem[]) items.toArray(new StoredItem[items.size()]);
	}
}
