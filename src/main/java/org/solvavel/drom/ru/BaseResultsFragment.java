/*
 * Shows search results as a paged list that loads more as the user nears the end. loadMore hands a
 * URL to the loader, the loader answers through apply and addResults, and a ResultsUpdater applies
 * each batch on the UI thread. The fragment and ResultsUpdater share the loading, reloadPending
 * and adapter fields, so a request made during a fetch is replayed when that fetch ends. When the
 * loader can fetch, the bundle keeps the criteria, every loaded item and the next page URL.
 * onCreate restores the items, and onResume parses the criteria and runs the first search at most
 * once.
 */
package org.solvavel.drom.ru;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;

public abstract class BaseResultsFragment extends BaseFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ArrayCallback {
	Criteria currentSearch = null;
	boolean loading = false;
	/**
	 * Set when loadMore is called during a fetch; ResultsUpdater then drops that fetch's batch and
	 * calls loadMore again.
	 */
	boolean reloadPending = false;
	/**
	 * Makes the next fetch use the query of currentSearch rather than the loader's next page URL.
	 */
	private boolean newSearchPending = false;
	/**
	 * Starts as the constructor's isFirst; onResume runs one search while it is set, and a
	 * restored result list clears it.
	 */
	private boolean needsInitialLoad = true;
	protected FetchSource loader = null;
	ResultsAdapter adapter = null;
	ListView listView = null;
	View loadingFooter = null;
	TextView emptyText = null;

	private String savedCriteria = null;


	public BaseResultsFragment(boolean isFirst)
	{
		needsInitialLoad = isFirst;
		// The loader is built once and reports to this fragment, so its results arrive through
		// apply.
		loader = createLoader();
		loader.setListener(this);
	}

	/**
	 * Picks the URL in order: the new search's query, then the loader's next page, then the
	 * current query when no next page is known (first page). loading is set before startFetch so
	 * onScroll starts no second fetch.
	 */
	final synchronized void loadMore()
	{
		if (loading)
		{
			reloadPending = true;
		}
		else
		{
			reloadPending = false;
			String url = null;
			if (newSearchPending)
			{
				url = currentSearch.getQuery();
				newSearchPending = false;
			}
			else
			{
				url = loader.getNextUrl();
				if (url == null)
				{
					url = getCurrentSearch().getQuery();
				}
			}
			loading = true;
			loader.startFetch(url, getCurrentSearch());
		}
	}

	@Override
	public String getTitle() {
		if (loader != null){
			Criteria crit = getCurrentSearch();
			if (crit != null){
				return crit.getTitle();
			}
		}
		return null;
	}

	public abstract ResultsAdapter createAdapter(Context context);
	public synchronized void startSearch(Criteria what)
	{
		// Empties the list, swaps any empty-message footer for the loading footer and reattaches
		// the adapter to the changed list.
		adapter.clear();
		listView.removeFooterView(emptyText);
		listView.removeFooterView(loadingFooter);
		listView.addFooterView(loadingFooter);
		listView.setAdapter(adapter);

		currentSearch = what;
		// Ensures whichever loadMore call starts the next fetch uses this search's query, even one
		// replayed by ResultsUpdater.
		newSearchPending = true;
		if (loader != null)
		{
			loader.stopFetch();
		}
		loadMore();
	}

	@Override
	public void apply(Object[] objects) {
		// The loader must deliver a StoredItem array, or this cast throws.
		addResults((StoredItem[])objects);
	}

	public void addResults(StoredItem[] newItems)
	{
		if (getActivity() != null)
		{
			// Results come through the loader callback and are applied on the UI thread. Without
			// an activity, as between two during a rotation, they wait in the main queue.
			getActivity().runOnUiThread(new ResultsUpdater(this, newItems));
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(new ResultsUpdater(this, newItems));
		}
	}

	@Override
	public boolean isFullScreen()
	{
		return false;
	}
	

	public abstract boolean isSortable();
	public abstract boolean hasSearchForm();
	public abstract String[] getSortNames();
	public abstract FetchSource createLoader();
	public abstract String getEmptyMessage();
	public abstract int getPrefetchThreshold();
	
	/**
	 * Builds the subclass's default criteria on first use, so callers never get null.
	 */
	public Criteria getCurrentSearch()
	{

		if (currentSearch == null)
		{
			currentSearch = createSearch();
		}
		return currentSearch;
	}

	protected abstract Criteria createSearch();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = createAdapter(this.getSherlockActivity());
		// A retained instance keeps the adapter, loader and results across activity recreation;
		// the bundle path below only matters when the instance itself is rebuilt.
		setRetainInstance(true);
		if (savedInstanceState != null)
		{
			savedCriteria = savedInstanceState.getString("criteria");
			// Mirrors onSaveInstanceState, which writes results only when canFetch is true. An
			// entry that fails to parse is skipped, so fewer items than results_count may come
			// back.
			if (loader.canFetch())
			{
				int size = savedInstanceState.getInt("results_count", 0);
				for (int i = 0; i < size; i++)
				{
					StoredItem newItem = adapter.createItem();
					try {
						newItem.parseJson(savedInstanceState.getString("results_" + i));
						adapter.add(newItem);
					} catch (JSONException e) {

					}
				}
				loader.setNextUrl(savedInstanceState.getString("loader_url"));
				// Restored results stand in for the first load, so onResume does not start a
				// search.
				needsInitialLoad = false;
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_results, container, false);

		listView = (ListView)v.findViewById(R.id.gridview);
		loadingFooter = inflater.inflate(R.layout.lloading, listView, false);
		emptyText = new TextView(getSherlockActivity());

		// The loading footer shows while the first search is pending or the loader still has a
		// next page.
		if (needsInitialLoad)
		{
			listView.addFooterView(loadingFooter);
		}
		else if (loader!=null && loader.hasNextUrl())
		{
			listView.addFooterView(loadingFooter);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (adapter != null)
		{
			adapter.close();
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		OnResultClickListener lis = getActivity() instanceof OnResultClickListener?(OnResultClickListener)getActivity():null;
		if (lis != null)
		{
			// Positions at or past the adapter count, such as the footer row, are ignored.
			if (position>=0 && position < adapter.getCount())
			{
				lis.onResultClick(position, (StoredItem)adapter.getItem(position));
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// If parsing fails the current search stays. savedCriteria is cleared either way so the
		// parse runs only once.
		if (savedCriteria != null)
		{
			try {
				Criteria result = createSearch();
				result.parse(savedCriteria);
				currentSearch = result;
			} catch (JSONException e) {

			}
			savedCriteria = null;
		}
		if (loader != null && needsInitialLoad)
		{
			needsInitialLoad = false;
			startSearch(getCurrentSearch());
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Items are stored as results_0 up to results_(count-1), beside results_count and
		// loader_url.
		outState.putString("criteria", getCurrentSearch().serialize());
		if (loader.canFetch())
		{
			if (adapter != null)
			{
				int count = adapter.getCount();
				outState.putInt("results_count", count);
				for (int i = 0; i < count; i++)
				{
					StoredItem item = (StoredItem)adapter.getItem(i);
					outState.putString("results_" + i, item.serialize());
				}
			}
			outState.putString("loader_url", loader.getNextUrl());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		if ( loader != null && !loading && loader.hasNextUrl()) {
			// Example: 50 rows, first visible 35, 10 visible leaves 5 unseen; with a threshold of
			// 5 the next page is fetched.
			if (totalItemCount - firstVisibleItem - visibleItemCount <= getPrefetchThreshold()) {
				loadMore();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {


	}
	

}
