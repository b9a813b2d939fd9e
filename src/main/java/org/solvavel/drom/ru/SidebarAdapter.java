/*
 * Feeds the sidebar's expandable list. Groups are the registry's providers in array order,
 * identified by provider key, and children are each provider's SidebarItem sections. The sections
 * are cached in childrenByGroup and re-read from the providers on every notifyDataSetChanged.
 * Login events are posted to the UI thread as Sidebar* runnables only while the fragment has an
 * activity. Favourites and filter-store events redraw directly on the calling thread. The
 * constructor registers with every provider and LoginManager, and unregisterListeners must later
 * undo this.
 */
package org.solvavel.drom.ru;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * One group per provider, with that provider's sections as children. It redraws on login, favourites
 * and filter-store changes.
 */
class SidebarAdapter extends BaseExpandableListAdapter implements LoginListener, StoreListener, FilterStoreListener {

    private final ProviderRegistry repository;
    /**
     * Provider key to that provider's sections; the getters cast each value to SidebarItem[].
     * Entries are only added or replaced, never removed.
     */
    private final Map childrenByGroup = new HashMap();

    final SidebarFragment f;

    /**
     * Joins every provider's favourites and filter-store listener lists and LoginManager's.
     * unregisterListeners undoes this.
     */
    public SidebarAdapter(SidebarFragment f) {
        super();
        repository = ProviderRegistry.getInstance();
        this.f = f;
        for (SiteProvider el : repository.getProviders()) {
            el.getFavourites().addListener(this);
            
            el.getFilterStore().addListener(this);
        }
        LoginManager.getInstance().addListener(this);
        // Fills the cache before the list first asks for counts.
        refreshChildren();
    }
    
	/**
	 * Called from SidebarFragment.onDestroy; leaves every list the constructor joined.
	 */
	final void unregisterListeners() {
		for (SiteProvider el : repository.getProviders()) {
			el.getFavourites().removeListener(this);
			el.getFilterStore().removeListener(this);
        }
        LoginManager.getInstance().removeListener(this);
        
	}

    private void refreshChildren() {
    	
        for (SiteProvider el : repository.getProviders()){        	
            childrenByGroup.put(el.getKey(), ProviderRegistry.getInstance().getProvider(el.getKey()).getSections());
        }
    }

    

    @Override
    public void onLoggedIn(String key) {
    	// With no activity attached the event is dropped and nothing is redrawn.
    	Activity a = f.getActivity();
    	if (a != null)
    	{
    		a.runOnUiThread(new SidebarRefreshOnLogin(this));
    	}
    }

    

    @Override
	public void onFilterChanged(Criteria newParams,
			boolean isUpdate) {
		// Redraws immediately, on whatever thread delivered the event.
		notifyDataSetChanged();
		
	}

	@Override
	public void onStoreChanged(FilterStore store) {
		notifyDataSetChanged();
		
	}

	@Override
    public void onChanged(StoredItem item, boolean removed) {
		notifyDataSetChanged();		
	}

	@Override
    public void onLoginStarted(String key) {
        Activity a = f.getActivity();
        if (a != null)
        {
            a.runOnUiThread(new SidebarRefreshOnLoginStart(this));
        }
    }

	@Override
    public void onLoginFailed(String key) {
        Activity a = f.getActivity();
        if (a != null)
        {
            a.runOnUiThread(new SidebarRefreshOnLoginFailure(this));
        }
    }

	@Override
    public void onLoggedOut(String key) {
        Activity a = f.getActivity();
        if (a != null)
        {
            a.runOnUiThread(new SidebarRefreshOnLogout(this));
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The group position indexes the current provider array, then the cached sections; both
        // positions must be in range.
        String key = repository.getProviders()[groupPosition].getKey();
        return ((SidebarItem[])childrenByGroup.get(key))[childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        String key = repository.getProviders()[groupPosition].getKey();
        return ((SidebarItem[])childrenByGroup.get(key))[childPosition].getId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        Object child = getChild(groupPosition, childPosition);
        // The group object is the provider key, used below for the login state.
        String providerKey = getGroup(groupPosition).toString();
        SidebarItem item = null;
        if (child instanceof SidebarItem)
        {
            item = (SidebarItem)child;
        }
        
        if (convertView == null)
        {
            convertView = f.getSherlockActivity().getLayoutInflater().inflate(R.layout.sidebar_item, parent, false);
        }
        TextView lb = ((TextView)convertView.findViewById(R.id.text));
        lb.setText(getChild(groupPosition, childPosition).toString());
        TextView countLb = ((TextView)convertView.findViewById(R.id.count));
        ProgressBar pr = ((ProgressBar)convertView.findViewById(R.id.login_progress));
        // Rows are recycled through convertView, so count, spinner and icon are reset before each
        // use.
        countLb.setVisibility(View.GONE);
        pr.setVisibility(View.GONE);
        ImageView vImg = (ImageView)convertView.findViewById(R.id.sidebar_icon);
        vImg.setImageResource(R.drawable.pixel);
        if (item!=null)
        {
            // Rows in the SiteProvider.TOGGLE_LOGIN state show the login state of the group's
            // provider instead of a count.
            if (item.getState() == SiteProvider.TOGGLE_LOGIN)
            {
                // An in-progress login or logout shows the spinner; otherwise the key icon means
                // logged out and the lock icon logged in.
                switch (LoginManager.getState(providerKey))
                {
                    case IN_PROGRESS_LOGIN:
                    case IN_PROGRESS_LOGOUT:
                	pr.setVisibility(View.VISIBLE);
                	break;
                    case LOGGED_OUT:
                	vImg.setImageResource(R.drawable.ic_action_key);
                    break;
                    case LOGGED_IN:
                	vImg.setImageResource(R.drawable.ic_action_lock);
                    break;  
                	
                }
            }
            else
            {
                
                countLb.setText(item.getSubtitle());
                countLb.setVisibility(View.VISIBLE);
                // An icon id of 0 means none, so the placeholder image stays.
                if (item.getIconResId()!=0)
                {
                    vImg.setImageResource(item.getIconResId());
                }
            }            
        }
        return convertView;

    }

    @Override
    public int getChildrenCount(int groupPosition) {

        String key = repository.getProviders()[groupPosition].getKey();
        return ((SidebarItem[])childrenByGroup.get(key)).length;

    }

    @Override
    public Object getGroup(int groupPosition) {
    	return repository.getProviders()[groupPosition].getKey();
 
    }

    @Override
    public int getGroupCount() {
        return repository.getProviders().length;
    }

    @Override
    public long getGroupId(int groupPosition) {
    	// Ids come from the key's hash; hasStableIds reports them as not stable.
    	return repository.getProviders()[groupPosition].getKey().hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = f.getSherlockActivity().getLayoutInflater();
            convertView = inflater.inflate(R.layout.sidebar_group, parent, false);
        }
        String text = getGroup(groupPosition).toString();
        // The group key is turned back into its provider to show its name.
        SiteProvider prv = ProviderRegistry.getInstance().getProvider(text);
        TextView label = (TextView)convertView.findViewById(R.id.text);
        label.setText(prv.getName());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // Each notification rebuilds the cache first, so listeners need only call this after a
        // change.
        refreshChildren();
        super.notifyDataSetChanged();
    }

}
