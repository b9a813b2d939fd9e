package org.solvavel.drom.ru;

	/**
	 * Posted by SidebarAdapter.onLoggedIn to redraw the sidebar on the UI thread.
	 */
	class SidebarRefreshTaskA implements Runnable {
    final SidebarAdapter adapter;

    SidebarRefreshTaskA(SidebarAdapter adapter)
    {
        this.adapter = adapter;
    }

    public void run()
    {
        adapter.notifyDataSetChanged();
	}

}
