package org.solvavel.drom.ru.auto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import java.util.List;

import org.solvavel.drom.ru.BaseResultsFragment;
import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.FetchSource;
import org.solvavel.drom.ru.ResultsAdapter;

/**
 * Lists new listings for a single saved filter, with search and filters turned off.
 */
@SuppressLint("ValidFragment")
public class NewListingsFragment extends BaseResultsFragment {   
	
	private String filterId = "";

    /**
     * Needed when the system recreates the fragment. The id is then restored from the saved
     * state.
     */
    public NewListingsFragment() {
        super(true);
    }

    public NewListingsFragment(String filterId) {
        super(true);
        // The id is set only after super(true) returns, so the existing loader is pointed at it
        // explicitly.
        this.filterId = filterId;
        ((NewListingsSource) loader).setUrl(filterId);
    }

    @Override
	public String getTitle() {
		return "Новые объявления";
	}

	@Override
	public ResultsAdapter createAdapter(Context context) {
		return new ListingAdapter(context, 0);
	}

	@Override
	public String getSubtitle() {
		return "auto";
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
        return new NewListingsSource(filterId);
	}

	@Override
	public String getEmptyMessage() {
		return null;
	}

	@Override
	public int getPrefetchThreshold() {
		return 100000;
	}
	
	@Override
	protected Criteria createSearch() {
		return new AutoSearchFilter();
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The key "filter_id" holds the filter id, matching onSaveInstanceState.
            filterId = savedInstanceState.getString("filter_id");
            if (loader != null) {
                ((NewListingsSource) loader).setUrl(filterId);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filter_id", filterId);

    }
}
