package org.solvavel.drom.ru;

/**
 * Posted by SidebarAdapter.onLoginStarted to redraw the sidebar on the UI thread.
 */
class SidebarRefreshTaskB implements Runnable {
    final SidebarAdapter adapter;

    SidebarRefreshTaskB(SidebarAdapter adapter)
    {
        this.adapter = adapter;
    }
    
    public void run()
    {
        adapter.notifyDataSetChanged();
	}

}
