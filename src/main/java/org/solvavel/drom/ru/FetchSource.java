/*
 * Base for a paged fetch: startFetch runs a FetchThread that loads the URL, parses it with the
 * subclass's parser and calls deliverItems. deliverItems forwards the items to the listener on
 * that background thread, with null for failure or no results.
 */
package org.solvavel.drom.ru;

public abstract class FetchSource {
	private FetchThread fetchThread = null;
	private ArrayCallback listener = null;
	/**
	 * Package-private so that FetchThread can set it while holding this object's lock.
	 */
	String nextUrl = null;
	
	public void setNextUrl(String url) {
		nextUrl = url;
	}
	
	public synchronized void startFetch(String url, Criteria options) {
		fetchThread = new FetchThread(this, url, options);
		fetchThread.start();
	}
	
	public void setListener(ArrayCallback listener) {
		this.listener = listener;
	}
	
	protected void deliverItems(StoredItem[] items) {
		if (listener != null)
			listener.apply(items);
	}
	
	protected abstract DocumentParser createParser();
	
	/**
	 * Only sets the interrupt flag; the thread checks it before each page and while it waits for a
	 * network.
	 */
	public final synchronized void stopFetch() {
		if (fetchThread != null) {
			fetchThread.interrupt();
			fetchThread = null;
		}
	}
	
    public abstract boolean canFetch();
	
	public boolean hasNextUrl() {
		return nextUrl != null;
	}
	
	public String getNextUrl() {
		return nextUrl;
	}
}
