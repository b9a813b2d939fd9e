/*
 * Feeds an expandable region and city list from the moto catalog. Regions are groups, and each
 * group's children are a synthetic "Все" entry at position 0 followed by that region's cities.
 * Every child lookup shifts city indexes by one for that entry, and getChildIndex returns
 * positions in the same shifted form, so the two must change together. Out-of-range positions give
 * null items and id 0 instead of throwing.
 */
package org.solvavel.drom.ru.moto;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.solvavel.drom.ru.ProviderRegistry;
import org.solvavel.drom.ru.R;
import org.solvavel.drom.ru.TwoLevelAdapter;

/**
 * Показывает в списке боковой панели области и города 
 */
public class RegionCityAdapter extends TwoLevelAdapter {
    /** родительское Activity боковой панели */
    private final Activity activity;
    /** данные по областям и городам */
    private final RegionRegistry groups;
    /** запись-признак что фильтр не активизирован */
    private final City allOption;
    
    /**
     * Подготавливаем новый адаптер
     */
    public RegionCityAdapter(Activity parent) {
        // This synthetic "Все" entry has id 0 and is shown first in every region.
        allOption = new City();
        // Id 0 matches the filter's convention that a cityId of 0 or less means no city is chosen.
        allOption.id=0;
        allOption.name="Все";
        // Requires a registered "moto" provider whose catalog is a RegionRegistry.
        groups = (RegionRegistry)ProviderRegistry.getInstance()
        .getProvider("moto").getCatalog();
        activity = parent;
    }
    /**
     * Определяем позицию области по ее идентификатору
     */
    @Override
    public int getGroupIndex(Object id) {
        // id must be an Integer to match; a Long or any other type never equals the boxed region
        // id, giving -1.
        for (int i = 0; i < groups.regions.size(); ++i) {
            if (
                Integer.valueOf(groups.regions.get(i).id).equals(id)
            )
                return i;
        }
        // Reached when no region has the id, and for an empty registry; with duplicate ids the
        // first match wins.
        return -1;
    }
    /**
     * Определяем позицию города для указанной области
     */
    @Override
    public int getChildIndex(Object gid, Object cid) {
        // Returns -1 when either the region or the city is not found.
        int position = getGroupIndex(gid);
        if (position >= 0) {
            for (int i = 0; i < groups.regions.get(position).cities.size(); ++i) {
                // Returning i + 1 keeps the result in adapter positions; for example, a region's
                // first city is position 1.
                if (
                    Integer.valueOf(groups.regions.get(position).cities.get(i).id).equals(cid)
                )
                    return i + 1;
            }
            // A cid of 0, the "Все" entry, also lands here, since only real cities are compared.
            return -1;
        } else
            return -1;
    }
    /**
     * Вычисляем данные о городе
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // обрабатываем признак полной выборки
        if (childPosition == 0)
            return allOption;
        else if (
            groupPosition >= 0 && groupPosition < groups.regions.size()
        ) {
            // For a region with cities A and B, position 1 gives A, position 2 gives B, and
            // position 3 falls through to null.
            Region group = groups.regions.get(groupPosition);
            // Position 0 is the "Все" entry, so cities are shifted by one: position 1 is the first
            // city.
            if (childPosition >= 1 && childPosition <= group.cities.size())
                return group.cities.get(childPosition - 1);
        }
        // Position 0 never reaches here: it gives the "Все" entry even for an unknown region,
        // because that check comes before the region bounds check.
        return null;
    }
    /**
     * Вычисляем идентификатор города
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // getChild returns only City objects or null, so the cast holds.
        City item = (City)getChild(groupPosition, childPosition);
        // The "Все" entry and out-of-range positions both report id 0.
        return item == null ? 0 : item.id;
    }
    /**
     * Отображаем пункт для отдельного города
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition,
            boolean isExpanded, View child, ViewGroup parent) {
        if (child == null) {
            // With no root given, the item's root layout attributes are not resolved against the
            // list.
            LayoutInflater inflater = activity.getLayoutInflater();
            // A recycled view is reused as is; a new one is inflated only when none is given.
            child = inflater.inflate(R.layout.sidebar_item, null);
        }

        TextView title = (TextView) child.findViewById(R.id.text);
        City item = (City)getChild(groupPosition, childPosition);
        // Text is cleared when no city matches, so a recycled view shows no stale name.
        if (item != null)
            title.setText(item.name);
        else
            title.setText(null);

        return child;
    }
    /**
     * Вычисляем сколько всего закладок городов для выбранной области
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // The count is one more than the number of cities, to make room for "Все"; unknown regions
        // have no children.
        return (groupPosition >= 0 && groupPosition < groups.regions.size())
                ? groups.regions.get(groupPosition).cities.size() + 1 : 0;
    }
    /**
     * Выбираем сведения о закладке выбранной области
     */
    @Override
    public Object getGroup(int groupPosition) {
        return (groupPosition >= 0 && groupPosition < groups.regions.size())
                ? groups.regions.get(groupPosition) : null;
    }
    /**
     * Вычисляем общее количество областей
     */
    @Override
    public int getGroupCount() {
        // Groups are not shifted: there is no "Все" region, so group positions match list indexes.
        return groups.regions.size();
    }
    /**
     * Вычисляем идентификатор для закладки области
     */
    @Override
    public long getGroupId(int groupPosition) {
        Region item = (Region)getGroup(groupPosition);
        // Out-of-range positions report id 0, the same as the "Все" child.
        return item == null ? 0 : item.id;
    }
    /**
     * Создаем отображение для закладки области
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View child, ViewGroup parent) {
        if (child == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            child = inflater.inflate(R.layout.sidebar_group, null);
        }

        // Group rows use their own layout but the same text id as child rows.
        TextView title = (TextView) child.findViewById(R.id.text);
        Region item = (Region)getGroup(groupPosition);
        if (item != null)
            title.setText(item.name);
        else
            title.setText(null);

        return child;
    }
    // идентификаторы стабильны
    @Override
    public boolean hasStableIds() {
        // Ids come from region and city ids rather than list positions.
        return true;
    }
    // пункты меню всегда активны
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child, including "Все", can be selected, so a selection may report city id 0.
        return true;
    }
}
