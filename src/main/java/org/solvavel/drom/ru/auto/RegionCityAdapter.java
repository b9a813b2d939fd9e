/*
 * Backs an expandable region/city picker from the "auto" provider's catalog. Regions are found by
 * their integer code and cities by slug. Position-based methods map back to Region and City
 * objects, use their codes as ids, and fill sidebar rows. Out-of-range positions give null, id 0,
 * no children or a blank row rather than an exception.
 */
package org.solvavel.drom.ru.auto;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.solvavel.drom.ru.ProviderRegistry;
import org.solvavel.drom.ru.R;
import org.solvavel.drom.ru.TwoLevelAdapter;

/**
 * Two-level list: groups are the catalog's regions, and each group's children are its cities
 * preceded by one shared "Все" entry with code 0.
 */
public class RegionCityAdapter extends TwoLevelAdapter {

	/**
	 * One City object returned for child 0 of every region, so any change to it shows in all
	 * groups.
	 */
	private final City allItem;
	private final RegionBrandCatalog catalog;
	private final Activity activity;
	
	/**
	 * The catalog is read once from the "auto" provider here, and every count and lookup uses this
	 * captured instance.
	 */
	public RegionCityAdapter(Activity activity) {
		City item = new City();
		item.code = 0;
		item.name = "Все";
		allItem = item;
		catalog = (RegionBrandCatalog)ProviderRegistry.getInstance()
				 .getProvider("auto")
				 .getCatalog();
		this.activity = activity;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child can be selected, the "all" entry included.
		return true;
	}

	@Override
	public int getGroupIndex(Object code) {
		// Linear scan over the regions; -1 means no region has that code.
		for (int i = 0; i < catalog.regions.size(); i++) {
			// Boxing the int means a match only happens when code is an Integer; a Long or String
			// never matches.
			if (Integer.valueOf(catalog.regions.get(i).code).equals(code)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getChildIndex(Object groupCode, Object slug) {
		// Returns the child position, after the leading "all" entry, or -1 when the region or the
		// slug is not found.
		int i = getGroupIndex(groupCode);

		if (i >= 0) {
			// Scans forward, so with duplicate slugs the first city wins. For example, a slug
			// found at cities[2] gives child 3.
			for (int j = 0; j < catalog.regions.get(i).cities.size(); j++) {
				if (catalog.regions.get(i).cities.get(j).slug.equals(slug)) {
					return j + 1;
				}
			}
		} else {
			return -1;
		}
		
		return -1;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// the first child of every group is the shared "all" entry
		if (childPosition == 0) {
			// Returned for any group position, even one out of range.
			return allItem;
		}
		if (groupPosition < 0 || groupPosition >= catalog.regions.size()) {
			return null;
		}
		Region region = catalog.regions.get(groupPosition);
		// Valid city positions run from 1 to size. With 3 cities, position 3 is cities[2] and
		// position 4 is null.
		if (childPosition < 1 || childPosition > region.cities.size()) {
			return null;
		}
		// Child positions are shifted by one for the "all" entry, so position 1 is cities[0].
		return region.cities.get(childPosition - 1);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		Object o = getChild(groupPosition, childPosition);
		if (o == null) {
			// The "all" entry and out-of-range positions both yield id 0.
			return 0;
		}
		// getChild only returns City objects or null here, so the cast holds.
		City city = (City) o;
		return city.code;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
		 if (view == null) {
			 // Only a missing view is inflated. A recycled one keeps its layout, and only its text
			 // changes.
			 view = activity.getLayoutInflater().inflate(R.layout.sidebar_item, null);
		 }

		 TextView tv = (TextView) view.findViewById(R.id.text);
		 City city = (City) getChild(groupPosition, childPosition);
		 if (city != null) {
			 tv.setText(city.name);
		 } else {
			 // Clearing the text keeps a recycled view from showing an earlier name.
			 tv.setText(null);
		 }
		 
		 return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Out-of-range regions report no children, though getChild would still return the "all"
		// entry for position 0.
		if ((groupPosition < 0) || (groupPosition >= catalog.regions.size())) {
			return 0;
		}
		// One extra child for the leading "all" entry, e.g. 3 cities give 4 children.
		return catalog.regions.get(groupPosition).cities.size() + 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		if ((groupPosition < 0) || (groupPosition >= catalog.regions.size())) {
			return null;
		}
		return catalog.regions.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return catalog.regions.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		Object o = getGroup(groupPosition);
		// A missing region gets id 0; otherwise the region's code is the id.
		if (o == null) {
			return 0;
		}
		Region region = (Region)o;
		return region.code;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
		 if (view == null) {
			 // Group rows use the sidebar_group layout and are recycled the same way as city rows.
			 view = activity
					 .getLayoutInflater()
					 .inflate(R.layout.sidebar_group, null);
		 }

		 TextView tv = (TextView)view.findViewById(R.id.text);
		 Region region = (Region) getGroup(groupPosition);
		 if (region != null) {
			 tv.setText(region.name);
		 } else {
			 // Null clears a recycled group row so it does not keep an earlier region's name.
			 tv.setText(null);
		 }
		 
		 return view;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from region and city codes.
		return true;
	}

}
