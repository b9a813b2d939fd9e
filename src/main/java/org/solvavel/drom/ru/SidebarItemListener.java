/*
 * Activities implementing this get the SidebarItem tapped in the sidebar.
 */
package org.solvavel.drom.ru;

public interface SidebarItemListener {
    void onSidebarItemSelected(SidebarItem item);
}
