/*
 * Runnable that asks the sidebar adapter to redraw. Views may only change on the UI thread, so it
 * is posted there.
 */
package org.solvavel.drom.ru;

/**
 * Posted by SidebarAdapter.onLoggedOut to redraw the sidebar on the UI thread.
 */
class SidebarRefreshOnLogout implements Runnable{
    final SidebarAdapter adapter;

    SidebarRefreshOnLogout(SidebarAdapter adapter)
    {
        this.adapter = adapter;
    }
    
    public void run()
    {
        adapter.notifyDataSetChanged();
    }

}
