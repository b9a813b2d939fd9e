/*
 * Polls a saved auto search for ads newer than a given one. It forces the first ordering, fetches
 * each results page with jsoup and parses it with one ListingParser, which also supplies the next
 * page URL. Pinned or upped ads are filtered out on request. The result holds at most 50 items in
 * page order, and a network failure ends the walk quietly, keeping what was collected.
 */
package org.solvavel.drom.ru.auto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.solvavel.drom.ru.StoredItem;

/**
 * Walks the listing pages, gathering ads that come before the last one already seen.
 */
public class ListingFetcher {
    /**
     * fetchListings changes this object by resetting its selection to 0, so other holders of the
     * same criteria see that change.
     */
    private final AutoSearchFilter criteria;
    private final boolean excludePinned;
    private final boolean excludeUpped;

    public ListingFetcher(AutoSearchFilter criteria, boolean excludePinned, boolean excludeUpped) {
        this.criteria = criteria;
        this.excludePinned = excludePinned;
        this.excludeUpped = excludeUpped;
    }

    // Collects new ads page by page until the given ad id is met or 50 ads are gathered
    public StoredItem[] fetchListings(String lastUrl) {
        String nextUrl;
        // Newest first, so the walk meets the new ads before the last one already seen.
        criteria.setSelection(0);
        // One parser serves the whole walk, because getNextPageUrl takes no page and reports the
        // link from the page parsed last.
        ListingParser parser = new ListingParser();
        List items = new ArrayList();
        try {
            nextUrl = criteria.getQuery();
            boolean oldIdFound;
            do {
                Connection conn;
                try {
                    conn = Jsoup.connect(nextUrl).timeout(30000);
                } catch (IllegalArgumentException e) {
                    // A URL Jsoup rejects ends the walk, keeping what was gathered so far.
                    break;
                }
                conn.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
                // execute throws IOException on HTTP errors or timeouts, which jumps to the outer
                // catch and ends the walk.
                AdItem[] receivedItems = parser.parseListings(conn.execute().parse(), criteria);
                // A null result means there are no more listings.
                if (receivedItems == null) {
                    break;
                }
                // Reset for each page, so only a match on the current page stops the walk.
                oldIdFound = false;
                for (AdItem item : receivedItems) {
                    // Pinned ads are skipped only when excludePinned is set, and upped ads
                    // only when excludeUpped is set. Ads without a URL are always skipped.
                    if ((!item.isPinned() || !excludePinned) && (!item.isUpped() || !excludeUpped) && item.getUrl() != null) {
                        // A null lastUrl never matches, so the walk then runs until 50 ads or the
                        // last page. Ads after the match are not added.
                        if (item.getUrl().equals(lastUrl)) {
                            oldIdFound = true;
                            break;
                        } else {
                            items.add(item);
                            // The cap is checked after every add, so the result never exceeds 50
                            // even when one page holds more.
                            if (items.size() >= 50) {
                                break;
                            }
                        }
                    }
                }
                if (oldIdFound) {
                    break;
                }
                if (items.size() >= 50) {
                    break;
                }
                // The loop ends only through break or an exception; it has no page limit of its
                // own.
                nextUrl = parser.getNextPageUrl();
            } while (true);
        } catch (IOException e) {
        }
        // An empty array, never null, comes back when nothing new was found or the first request
        // failed.
        return (StoredItem[]) items.toArray(new StoredItem[items.size()]);
    }
}
