/*
 * Runnable that calls notifyDataSetChanged on the sidebar adapter. It has to run on the UI thread
 * because it leads to view updates.
 */
package org.solvavel.drom.ru;

/**
 * Posted by SidebarAdapter.onLoginStarted to redraw the sidebar on the UI thread.
 */
class SidebarRefreshOnLoginStart implements Runnable {
    final SidebarAdapter adapter;

    SidebarRefreshOnLoginStart(SidebarAdapter adapter)
    {
        this.adapter = adapter;
    }
    
    public void run()
    {
        adapter.notifyDataSetChanged();
	}

}
