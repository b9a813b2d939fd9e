/*
 * Runnable that makes the sidebar adapter re-read its rows. notifyDataSetChanged updates views, so
 * it must run on the UI thread.
 */
package org.solvavel.drom.ru;

	/**
	 * Posted by SidebarAdapter.onLoggedIn to redraw the sidebar on the UI thread.
	 */
	class SidebarRefreshOnLogin implements Runnable {
    final SidebarAdapter adapter;

    SidebarRefreshOnLogin(SidebarAdapter adapter)
    {
        this.adapter = adapter;
    }

    public void run()
    {
        adapter.notifyDataSetChanged();
	}

}
