/*
 * Backs an expandable brand/model picker from the shared catalog of the "auto" provider.
 * getGroupIndex and getChildIndex turn brand and model slugs into positions. getChild, getChildId
 * and the view methods turn positions back into Model objects, codes and rows. Every
 * position-based method checks its range and returns null, 0 or blank text instead of throwing.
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
 * Groups are brands from the "auto" provider's catalog. Child 0 of every group is a shared "all"
 * entry with code 0, and model n sits at child n+1.
 */
public class BrandModelAdapter extends TwoLevelAdapter {
    private final Activity activity;

    /**
     * One Model built here and returned for child 0 of every group, so any change to it shows in
     * all groups.
     */
    private final Model allCategory;

    /**
     * Captured once, but catalog.brands is read on every call, so later changes to that list show
     * up in the adapter.
     */
    private final RegionBrandCatalog catalog;

    public BrandModelAdapter(Activity activity) {
        allCategory = new Model();
        allCategory.code = 0;
        allCategory.name = "Все";
        // The cast assumes the "auto" provider's catalog is a RegionBrandCatalog; any other type
        // throws ClassCastException here.
        catalog = ((RegionBrandCatalog)ProviderRegistry.getInstance().getProvider("auto").getCatalog());

        this.activity = activity;
    }

    @Override
    public int getGroupIndex(Object groupId){
        // Linear scan that returns -1 when no slug matches, which includes a null groupId.
        for (int i=0; i<catalog.brands.size(); i++) {
            // groupId must be a brand slug. The first matching brand wins.
            if (catalog.brands.get(i).slug.equals(groupId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getChildIndex(Object groupId, Object childId) {
        // An unknown brand slug makes the whole lookup return -1 without looking at any models.
        int groupIndex = getGroupIndex(groupId);
        if (groupIndex >= 0) {
            // Scans backwards, so with duplicate slugs the last model wins. The result counts the
            // leading "all" entry, as getChild does.
            for (int i = catalog.brands.get(groupIndex).models.size() - 1; i >= 0; i--) {
                // For example, with models [m0, m1], the slug of m1 gives 2 and the slug of m0
                // gives 1.
                if (catalog.brands.get(groupIndex).models.get(i).slug.equals(childId)) return i + 1;
            }
        }

        return -1;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // This check runs before the range checks, so even an invalid group returns the "all"
        // entry.
        if (childPosition == 0) {
            return allCategory;
        }

        if (groupPosition < 0 || groupPosition >= catalog.brands.size()){
            return null;
        }

        Brand group = catalog.brands.get(groupPosition);
        // Valid model positions run from 1 to size. With 3 models, child 3 is models[2] and child
        // 4 is null.
        if (childPosition < 1 || childPosition > group.models.size()) {
            return null;
        }

        return group.models.get(childPosition - 1);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // getChild only returns Model objects or null here, so the cast holds.
        Model c = (Model)getChild(groupPosition, childPosition);
        // Both the "all" entry and out-of-range positions give id 0.
        return c == null ? 0 : c.code;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only a missing convertView is inflated. A recycled one is reused and only its text
            // is replaced.
            convertView = activity.getLayoutInflater().inflate(R.layout.sidebar_item, null);
        }
        TextView text = (TextView)convertView.findViewById(R.id.text);
        Model c = (Model)getChild(groupPosition, childPosition);
        if (c != null) {
            text.setText(c.name);
        } else {
            // Null text clears a recycled row so it does not keep an earlier model's name.
            text.setText(null);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Out-of-range groups report no children at all, even though getChild would still return
        // the "all" entry for position 0.
        if (groupPosition < 0 || groupPosition >= catalog.brands.size()){
            return 0;
        }

        // One extra child for the "all" entry; for example, 3 models give 4 children.
        return catalog.brands.get(groupPosition).models.size() + 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= catalog.brands.size()){
            return null;
        }

        return catalog.brands.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return catalog.brands.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        Brand g = (Brand)getGroup(groupPosition);
        // Brand codes are used directly as group ids, and a missing group gets 0.
        return g == null ? 0 : g.code;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            // Group rows use the sidebar_group layout and are recycled the same way as child rows.
            convertView = activity.getLayoutInflater().inflate(R.layout.sidebar_group, null);
        }
        TextView text = (TextView)convertView.findViewById(R.id.text);
        Brand g = (Brand)getGroup(groupPosition);
        if (g != null) {
            text.setText(g.name);
        } else {
            text.setText(null);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from brand and model codes, which must stay fixed for a given position.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child can be picked, the "all" entry included.
        return true;
    }

}
