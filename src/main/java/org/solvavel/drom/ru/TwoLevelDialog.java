/*
 * Shows an expandable group-and-child picker in an alert dialog and closes it on a child tap. show
 * builds a fresh adapter from the subclass, stores the callback, and may preselect a starting
 * entry. A child tap sends that group and child objects to the callback. The clear button sends
 * two nulls through TwoLevelClearListener, and the cancel button closes without calling back. show
 * must run before taps arrive, since onChildClick uses the adapter and dialog it sets.
 */
package org.solvavel.drom.ru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ListView;

public abstract class TwoLevelDialog implements ExpandableListView.OnChildClickListener {

    Dialog dialog; 
    TwoLevelSelectionCallback callback;
    private TwoLevelAdapter adapter;

    protected abstract TwoLevelAdapter createAdapter();
    public void show(Activity activity, TwoLevelSelectionCallback callback, Object defaultGroup, Object defaultChild)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        View res = inflater.inflate(R.layout.two_level_dialog, null);
        ExpandableListView list = (ExpandableListView)res.findViewById(R.id.list);        
        list.setGroupIndicator(null);
        this.callback = callback;
        this.adapter = createAdapter();
        list.setAdapter(this.adapter);
        list.setOnChildClickListener(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(res);
        int idx = -1;
        // Preselection is skipped when there is no default group or the adapter cannot find it.
        if (defaultGroup!=null)
        {
        	idx = adapter.getGroupIndex(defaultGroup);
        	if (idx >= 0)
        	{
        		list.expandGroup(idx);
        		int idx2 = adapter.getChildIndex(defaultGroup, defaultChild);
        		// An unknown default child falls back to the group's first child.
        		if (idx2<0)
        		{
        			idx2 = 0;
        		}
        		list.setSelectedChild(idx, idx2, true);        		
        	}
        }
        builder.setNegativeButton("Отмена", null);
        builder.setNeutralButton("Очистить", new TwoLevelClearListener(this));        
        dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);        
        dialog.show();
    }
    
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
    	if (this.callback != null)
    	{
        	Object o = adapter.getGroup(groupPosition);
        	Object o2 = adapter.getChild(groupPosition, childPosition);                
            this.callback.onSelected(o, o2);
    	}
    	
        // The dialog closes even when no callback is set.
        dialog.cancel();
		return true;
	}
}
