package org.solvavel.drom.ru;

/**
 * Posted by SidebarAdapter.onLoggedOut to redraw the sidebar on the UI thread.
 */
class SidebarRefreshTaskD implements Runnable{
    final SidebarAdapter adapter;

    SidebarRefreshTaskD(SidebarAdapter adapter)
    {
        this.adapter = adapter;
    }
    
    public void run()
    {
        adapter.notifyDataSetChanged();
    }

}
