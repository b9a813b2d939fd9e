/*
 * Applies one loader batch to a BaseResultsFragment on the UI thread, clearing loading first.
 */
package org.solvavel.drom.ru;

import android.annotation.SuppressLint;
import android.os.Build;
import android.widget.ArrayAdapter;

	class ResultsUpdater implements Runnable {
		
		final StoredItem[] results;
		final BaseResultsFragment owner;
		ResultsUpdater(BaseResultsFragment baseResultsFragment, StoredItem[] results)
		{
			this.owner = baseResultsFragment;
			this.results = results;
		}
		
		@SuppressLint("NewApi")
		@Override
		public void run() 
		{
			owner.loading = false;
			// If a reload was requested during the fetch, this batch is dropped and loadMore runs
			// again below.
			if (results != null && !owner.reloadPending)
			{
				ArrayAdapter ad = owner.adapter;

				// Change notices are held back while items are added and sent once at the end;
				// addAll is used only where the platform has it.
				ad.setNotifyOnChange(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					ad.addAll(results);
				}
				else
				{
					for (StoredItem i: results)
					{
						ad.add(i);
					}
				}
				if (!owner.loader.hasNextUrl())
				{
					owner.listView.removeFooterView(owner.loadingFooter);
				}
				ad.notifyDataSetChanged();
			}

			// A null or empty batch swaps the loading footer for the empty message, even after
			// earlier pages.
			if ((results == null || results.length <= 0) && !owner.reloadPending)
			{
				owner.listView.removeFooterView(owner.loadingFooter);
				owner.emptyText.setText(owner.getEmptyMessage());
				owner.listView.addFooterView(owner.emptyText);
			}
			if (owner.reloadPending)
			{
				owner.loadMore();
			}
			
		}
	}
