package org.solvavel.drom.ru;

/**
 * Posted by SidebarAdapter.onLoginFailed to redraw the sidebar on the UI thread.
 */
class SidebarRefreshTaskC implements Runnable{
    final SidebarAdapter adapter;

    SidebarRefreshTaskC(SidebarAdapter adapter)
    {
        this.adapter = adapter;
    }
    
    public void run()
    {
        adapter.notifyDataSetChanged();
    }

}
