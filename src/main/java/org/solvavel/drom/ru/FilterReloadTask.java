/*
 * Rereads filter updates on the UI thread with the observer paused around loadFilters, then
 * redraws the sidebar.
 */
package org.solvavel.drom.ru;

	class FilterReloadTask implements Runnable
	{
        final FilterFileObserver observer;
		FilterReloadTask(FilterFileObserver observer)
        {
            this.observer = observer;
        }
        
		public void run() {          
            observer.stopWatching();
            observer.f.loadFilters();
             observer.startWatching();
            observer.f.adapter.notifyDataSetChanged();
        }		
	}
