/*
 * Backs an expandable brand/model picker over a list the caller supplies, rather than a shared
 * catalog. Items are matched by their name text. getGroupIndex accepts either a brand name or a
 * model name, while getChildIndex searches every brand's models and never reads its group
 * argument. Ids are hash codes of the names, and child 0 of each group is the fixed "Все" string.
 */
package org.solvavel.drom.ru.moto;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.solvavel.drom.ru.R;
import org.solvavel.drom.ru.TwoLevelAdapter;

/**
 * Two-level list with brands as groups and their models as children. brands must hold Brand
 * objects, and each model must be a String.
 */
public class BrandModelAdapter extends TwoLevelAdapter {
	/**
	 * Returned as child 0 of every group; its hash code becomes that child's id.
	 */
	private final String allOption = "Все";
	/**
	 * Stored as given, so later changes the caller makes to the list show up in the adapter.
	 */
	private final List brands;
	private final Activity activity;

	public BrandModelAdapter(Activity activity, List brands) {
		this.brands = brands;
		this.activity = activity;
	}

	@Override
	public int getGroupIndex(Object item) {
		// Returns the index of the first brand whose name equals item or whose models contain it,
		// or -1 when nothing matches.
		for (int i = 0; i < brands.size(); i++) {
			Brand brand = (Brand) brands.get(i);
			// A brand's name is checked before its models, and earlier brands win over later ones.
			if (brand.name.equals(item)) {
				return i;
			}

			for (int j = 0; j < brand.models.size(); j++) {
				if (((String) brand.models.get(j)).equals(item)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public int getChildIndex(Object group, Object child) {
		// Every brand is searched, so a model name shared by two brands gives its position in the
		// first of them, whichever group was asked for.
		for (int i = 0; i < brands.size(); i++) {
			Brand brand = (Brand) brands.get(i);
			for (int j = 0; j < brand.models.size(); j++) {
				if (((String) brand.models.get(j)).equals(child)) {
					// For example, with models ["a", "b"], the name "b" gives 2.
					return j + 1;
				}
			}
		}
		return -1;
	}

	// Child 0 is the "all models" entry, the brand's models follow it.
	@Override
	public Object getChild(int groupNum, int childNum) {
		// Child 0 is returned for any groupNum, even one out of range.
		if (childNum == 0) {
			return allOption;
		} else {
			// Any other out-of-range group or child gives null. With 3 models, children 1..3 map
			// to models 0..2.
			if (groupNum >= 0 && groupNum < brands.size()) {
				Brand brand = (Brand) brands.get(groupNum);
				if (childNum >= 1 && childNum <= brand.models.size()) {
					return brand.models.get(childNum - 1);
				}
			}
			return null;
		}
	}

	@Override
	public long getChildId(int groupNum, int childNum) {
		// getChild returns either the "all" string or a model, which must be a String, so the cast
		// holds.
		String model = (String) getChild(groupNum, childNum);
		// The id is the hash code of the child's text, and a null child gets 0. It stays stable
		// for hasStableIds only as long as the names do.
		return model == null ? 0 : model.hashCode();
	}

	@Override
	public View getChildView(int groupNum, int childNum, boolean isLast, View converted, ViewGroup parent) {
		// Inflates only when there is no view to recycle. Otherwise only the text of the passed
		// view changes.
		if (converted == null) {
			converted = activity.getLayoutInflater().inflate(R.layout.sidebar_item, null);
		}

		String model = (String) getChild(groupNum, childNum);

		TextView modelNameTextView = (TextView) converted.findViewById(R.id.text);
		// A null model from an out-of-range position clears the text, so a recycled row does not
		// keep an old name.
		modelNameTextView.setText(model);

		return converted;
	}

	@Override
	public int getChildrenCount(int groupNum) {
		if (groupNum >= 0 && groupNum < brands.size()) {
			// The extra child is the leading all-models entry, so a brand with 3 models has 4
			// children.
			return ((Brand) brands.get(groupNum)).models.size() + 1;
		} else {
			// Out-of-range groups have no children, though getChild still answers position 0.
			return 0;
		}
	}

	@Override
	public Object getGroup(int num) {
		if (num >= 0 && num < brands.size()) {
			return brands.get(num);
		} else {
			return null;
		}
	}

	@Override
	public int getGroupCount() {
		return brands.size();
	}

	@Override
	public long getGroupId(int num) {
		Brand brand = (Brand) getGroup(num);
		// Group ids are the hash code of the brand name, and 0 for a missing group. Two brands
		// with equal names get equal ids.
		return brand == null ? 0 : brand.name.hashCode();
	}

	@Override
	public View getGroupView(int num, boolean isExpanded, View converted, ViewGroup parent) {
		if (converted == null) {
			// Only a missing view is inflated; a recycled one keeps its layout.
			converted = activity.getLayoutInflater().inflate(R.layout.sidebar_group, null);
		}

		TextView brandNameTextView = (TextView) converted.findViewById(R.id.text);
		Brand brand = (Brand) getGroup(num);
		if (brand != null) {
			brandNameTextView.setText(brand.name);
		} else {
			// Clears the text so a recycled view does not keep an earlier brand's name.
			brandNameTextView.setText(null);
		}

		return converted;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupNum, int childNum) {
		// Every child can be selected, the "all" entry included.
		return true;
	}

}
