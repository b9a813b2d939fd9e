/*
 * Lists one provider's saved filters and rebuilds the adapter from that provider's filter store on
 * creation and on every store event. Row buttons act on the index held in their tag: toggle watch
 * or favourite, delete, view updates or edit. View updates and edit go to the hosting activity
 * when it implements the matching listener. Tapping a row clears its updated mark and passes its
 * criteria to a CriteriaListener activity. The fragment registers with the store in onCreateView
 * and unregisters in onDestroy.
 */
package org.solvavel.drom.ru;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Fragment for browsing a list of saved filters
 * 
 * 
 */
public class SavedFiltersFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, FilterStoreListener {
	/**
	 * Filter store provider id
	 */
	private String provider;
	/**
	 * List adapter holding the saved filters
	 */
	private SavedFilterAdapter adapter;
	/**
	 * List footer with the empty-list message. It is created in onCreateView, so populateList
	 * needs that method to have run first.
	 */
	private TextView emptyView = null;

	/**
	 * Populate list with stored filter items
	 * 
	 * @param v
	 *            Parent view
	 */
	private void populateList(View v) {
		final SiteProvider sp = ProviderRegistry.getInstance().getProvider(
				provider);
		final SavedSearch[] searches = sp.getFilterStore().getFilters();
		// Change notifications are paused during clear and add, so the list redraws once, on the
		// explicit notifyDataSetChanged.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		for (SavedSearch search: searches) {
			adapter.add(search);
		}
		adapter.notifyDataSetChanged();
		// An empty store shows the footer message; any filter hides it again.
		if (adapter.getCount() < 1) {
			emptyView.setVisibility(View.VISIBLE);
		} else
			emptyView.setVisibility(View.GONE);
	}

	/**
	 * Repopulate the items list because filter has changed
	 */
	private void refresh() {
		// Store events land here, and the whole list is rebuilt from the store's current filters
		// rather than patched with the single change.
		populateList(this.getView());
	}

	@Override
	public String getTitle() {
		final SiteProvider sp = ProviderRegistry.getInstance().getProvider(
				provider);
		// Assumes the provider id from the arguments resolves to a registered provider.
		return (sp.getName()) + " : Фильтры";
	}

	@Override
	public void onFilterChanged(Criteria criteria, boolean removed) {
		refresh();
	}

	@Override
	public void onStoreChanged(FilterStore store) {
		refresh();
	}

	@Override
	public String getSubtitle() {

		return provider;

	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public List getAdKeywords() {

		return null;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.watch_button) {
			// Row tags hold the index as a string, and a non-numeric tag throws
			// NumberFormatException. One index serves both the store and the adapter, which holds
			// the filters in store order.
			final int idx = Integer.valueOf((String) v.getTag());
			final SiteProvider sp = ProviderRegistry.getInstance().getProvider(
					provider);
			sp.getFilterStore().toggleWatch(idx);
		}
		if (id == R.id.view_updates) {
			// The view_updates and edit buttons do nothing unless the hosting activity implements
			// the matching listener interface.
			if (getSherlockActivity() instanceof FilterClickListener) {
				final int idx = Integer.valueOf((String) v.getTag());
				final SavedSearch search = (SavedSearch) adapter.getItem(idx);
				((FilterClickListener) getSherlockActivity())
						.onFilterClicked(search);
			}
		}
		if (id == R.id.fav_button) {
			final SiteProvider sp = ProviderRegistry.getInstance().getProvider(
					provider);
			sp.getFilterStore().toggleFavourite(
					Integer.valueOf((String) v.getTag()));
		}
		if (id == R.id.delete_button) {
			final SiteProvider sp = ProviderRegistry.getInstance().getProvider(
					provider);
			sp.getFilterStore().removeAt(
					Integer.valueOf((String) v.getTag()));
		}
		if (id == R.id.edit_button) {
			if (getSherlockActivity() instanceof EditRequestListener) {
				final int idx = Integer.valueOf((String) v.getTag());
				final SavedSearch search = (SavedSearch) adapter.getItem(idx);
				((EditRequestListener) getSherlockActivity())
						.onEditRequested(search.criteria);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once in onCreate, which with the retained instance is not repeated on view
		// rebuilds, and which precedes every use in onCreateView.
		this.provider = this.getArguments().getString("provider");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		emptyView = new TextView(getSherlockActivity());
		emptyView
				.setText("Список сохраненных фильтров пуст. Вы можете создать фильтр, введя условия в форме поиска и нажав кнопку \"Сохранить\"");
		emptyView.setVisibility(View.GONE);

		View v = inflater.inflate(R.layout.search_results, container, false);
		final ListView listView = (ListView) v.findViewById(R.id.gridview);
		adapter = new SavedFilterAdapter(this, getSherlockActivity(), 0);
		// The footer is added before setAdapter, as older ListView versions require for footers.
		listView.addFooterView(emptyView);
		listView.setAdapter(adapter);
		populateList(v);
		listView.setOnItemClickListener(this);

		// Listen to changes
		final SiteProvider sp = ProviderRegistry.getInstance().getProvider(
				provider);
		// Registration comes after the first populateList, so the initial fill does not depend on
		// an event.
		sp.getFilterStore().addListener(this);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop listening
		final SiteProvider sp = ProviderRegistry.getInstance().getProvider(
				provider);
		// Pairs with the addListener in onCreateView; without it the store would keep calling
		// refresh on this destroyed fragment.
		sp.getFilterStore().removeListener(this);
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// With a footer, the ListView wraps the adapter in HeaderViewListAdapter. There are no
		// headers, so positions match the wrapped adapter, and the empty-list footer comes after.
		ListAdapter adapter = (ListAdapter) parent.getAdapter();
		if (adapter instanceof HeaderViewListAdapter)
			adapter = (SavedFilterAdapter) ((HeaderViewListAdapter) adapter)
					.getWrappedAdapter();
		// Positions at or past the adapter's count are the footer; with two filters, position 2 is
		// the hidden empty-text footer and is ignored.
		if (position >= adapter.getCount())
			return;
		SavedSearch search = (SavedSearch) adapter.getItem(position);

		// Nothing happens on a row tap when the activity does not implement CriteriaListener.
		if (getSherlockActivity() instanceof CriteriaListener) {
			final SiteProvider sp = ProviderRegistry.getInstance()
					.getProvider(provider);
			// The updated mark is cleared by the filter's id, not its list position, before the
			// activity applies the criteria.
			sp.getFilterStore().clearUpdated(search.id);
			((CriteriaListener) getSherlockActivity())
					.onCriteriaChanged(search.criteria);
		}
	}
}
