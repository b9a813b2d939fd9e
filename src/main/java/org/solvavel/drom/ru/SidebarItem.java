/*
 * Immutable sidebar row. toString gives the title, which SidebarAdapter shows as row text, and the
 * subtitle fills the count label. An icon id of 0 means none. The state is compared by identity
 * against SiteProvider.TOGGLE_LOGIN to pick a login row.
 */
package org.solvavel.drom.ru;

public class SidebarItem {
    private final int id;
    private final String title;
    private final int iconResId;
    private final Object state;
    private final String subtitle;	
    private final String query;
	public SidebarItem(int pId, String pTitle, int pIcon, String pQuery, Object pState, String pSubtitle) {
        id = pId;
        iconResId = pIcon;
        title = pTitle;
		state = pState;
        subtitle = pSubtitle;
        query = pQuery;
	}
    public SidebarItem(int pId, String pTitle, String pQuery, Object pState, String pSubtitle) {
        // Builds a row without an icon.
        this(pId, pTitle, 0, pQuery, pState, pSubtitle);        
	}
    
    public String getQuery()
    {
	return query;
    }

    public int getId(){
        return id;
    }
    public int getIconResId()
    {
        return iconResId;
    }
    
    public Object getState()
    {
	return state;
    }
	
    public String getSubtitle() {
        return subtitle;
    }
	    
	@Override
	public String toString()
	{
		return title;
	}
}
