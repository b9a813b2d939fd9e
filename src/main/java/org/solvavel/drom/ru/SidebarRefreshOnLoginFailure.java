/*
 * Runnable that makes the sidebar adapter redraw its rows. Posting it moves notifyDataSetChanged
 * onto the UI thread, which view updates require.
 */
package org.solvavel.drom.ru;

/**
 * Posted by SidebarAdapter.onLoginFailed to redraw the sidebar on the UI thread.
 */
class SidebarRefreshOnLoginFailure implements Runnable{
    final SidebarAdapter adapter;

    SidebarRefreshOnLoginFailure(SidebarAdapter adapter)
    {
        this.adapter = adapter;
    }
    
    public void run()
    {
        adapter.notifyDataSetChanged();
    }

}
