/*
 * Shows new listings for one tracked search, identified by filterId, through a FilterPage loader
 * and the moto adapter. The id is saved in the fragment state so that a recreated fragment can
 * pass it to its new loader again. Sorting and the search form are turned off.
 */
package org.solvavel.drom.ru.moto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import java.util.List;

import org.solvavel.drom.ru.BaseResultsFragment;
import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.FetchSource;
import org.solvavel.drom.ru.ResultsAdapter;

public class FilteredBulletinFragment extends BaseResultsFragment {
    private String filterId = "";
    
    public FilteredBulletinFragment() {
        super(true);
    }
    /** конструктор по id отслеживаемого поиска */
    @SuppressLint("ValidFragment")
    public FilteredBulletinFragment(String filterId) {
        super(true);
        // The id is stored before it is passed on; the cast relies on the inherited loader being
        // the FilterPage that createLoader returns.
        this.filterId = filterId;
        ((FilterPage)loader).setUrl(this.filterId);
    }
    @Override
    public String getTitle() {
        return "Новые объявления";
    }
    @Override
    public ResultsAdapter createAdapter(Context env) {
        return new MotoBulletinAdapter(env, 0);
    }
    @Override
    public String getSubtitle() {
        return "moto";
    }
    @Override
    public List getAdKeywords() {
        return null;
    }
    @Override
    public boolean isSortable() {
        return false;
    }
    @Override
    public boolean hasSearchForm() {
        return false;
    }
    @Override
    public String[] getSortNames() {
        return null;
    }
    @Override
    public FetchSource createLoader() {
        // Built from the current filterId; the constructor and onCreate set the loader's URL again
        // afterwards.
        return new FilterPage(filterId);
    }
    @Override
    public String getEmptyMessage() {
        return null;
    }
    @Override
    public int getPrefetchThreshold() {
        return 100000;
    }
    /** для какого типа объектов делаем поиск */
    @Override
    protected Criteria createSearch() {
        return new MotoCriteria();
    }
    /** восстанавливаем данные поиска из состояния */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) {
            // getString returns null when the key is absent, and that null replaces the stored id.
            filterId = state.getString("filter_id");
            // сообщаем данные вновь созданному загрузчику
            if (loader != null)
                ((FilterPage)loader).setUrl(filterId);
        }
    }
    /** сохраняем в состоянии данные поиска */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved under the same key that onCreate reads back.
        state.putString("filter_id", filterId);
    }
}
