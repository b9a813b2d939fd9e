package org.solvavel.drom.ru;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import org.solvavel.drom.ru.util.NetworkUtils;

/**
 * Fetches pages from url until one parses to items and delivers them once. Delivers null on
 * failure, end of pages or interruption.
 */
class FetchThread extends Thread {
	private final String url;
	private final Criteria options;
	final FetchSource owner;
	
	public FetchThread(FetchSource owner, String url, Criteria options) {
		super();
		this.owner = owner;
		this.url = url;
		this.options = options;
	}
	
	private final void fetchLoop() {
		String curUrl = url;
		
		while (!isInterrupted() && curUrl != null) {
            // Polls connectivity every 2 s. This loop exits once a network is up or the fetch is stopped.
            while (!NetworkUtils.isConnected(DromApplication.getAppContext())) {
            	try {
            		Thread.sleep(2000);
            	}
            	catch (InterruptedException e) {
            		// stopFetch came: the flag is set again for the check below.
            		interrupt();
            		break;
            	}
            }
			
			if (isInterrupted())
				break;
			
			try {
				Connection jso = Jsoup.connect(curUrl).timeout(30000);
		    	jso.cookieStore(CookieHolder.cookieStore);
				jso.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
				Document doc = jso.execute().parse();

				StoredItem[] items = owner.createParser().parse(
						doc, options);

				// A null parse result ends the loop and leads to a null delivery.
				if (items == null)
					break;
				
				if (items.length > 0) {
					// nextUrl is written under the owner's monitor, the one startFetch and
					// stopFetch hold.
					synchronized (owner) {
						owner.nextUrl = owner.createParser().getNextPageUrl();
					}

					deliver(items);
					// Returns right after delivering, so a successful fetch is never followed by a
					// null delivery.
					return;
				}

				// empty page: move on to the next one
				curUrl = owner.createParser().getNextPageUrl();
			}
			catch (IOException e) {
				// An error status or an unreachable URL ends the loop with a null delivery.
				e.printStackTrace();
				break;
			}
		}
		
		deliver(null);
	}
	
	private final void deliver(StoredItem[] items) {
		owner.deliverItems(items);
	}
	
	@Override
	public void run() {
		// Without a parser nothing can be read, so null is delivered at once.
		if (owner.createParser() == null) {
			deliver(null);
			return;
		}
		
		if (url == null) {
			deliver(null);
			return;
		}
		
		fetchLoop();
	}
}
