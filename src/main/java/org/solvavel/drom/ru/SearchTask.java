/*
 * Loads the updated items for one URL from a provider's filter store in a single call and then
 * marks itself finished. startFetch ignores its prefix and extra criteria, hasNextUrl turns false
 * after the first fetch, and no document parser is created.
 */
package org.solvavel.drom.ru;

/**
 * Fetch that gets every entry in one pass from the provider's filter store. canFetch is always false
 * here.
 */
public abstract class SearchTask extends FetchSource {
	
	private boolean loaded = false;
	protected final String providerName;
	protected String url;
	
	protected SearchTask(String providerName, String url) {
		this.providerName = providerName;
		this.url = url;
	}

	@Override
	public synchronized void startFetch(String prefix, Criteria additional) {
		SiteProvider provider = ProviderRegistry.getInstance().getProvider(providerName);
		// An unknown provider name still completes the fetch, delivering an empty array and
		// marking the task loaded.
		if (provider == null) {
			loaded = true;
			this.deliverItems(new StoredItem[0]);
			return;
		}
		StoredItem[] entries = provider.getFilterStore().getUpdatedItems(url);
		loaded = true;
		this.deliverItems(entries);
	}

	@Override
	public boolean canFetch() {
		return false;
	}

	@Override
	protected DocumentParser createParser() {
		return null;
	}
	
	/**
	 * Changing the URL does not reset loaded, so it takes effect only if no fetch has run yet.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public boolean hasNextUrl() {
		return !loaded;
	}
	
}
