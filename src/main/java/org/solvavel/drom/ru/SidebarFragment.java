/*
 * Hosts the sidebar list and applies filter updates queued in the updated_filters file.
 * loadFilters runs on each resume and, through FilterFileObserver, after each close-after-write of
 * that file. Each line with exactly two fields separated by '|' calls markUpdated with the first
 * field on the FilterStore of the provider keyed by the second. The file is then emptied. Child
 * taps check the row and pass the item to an activity implementing SidebarItemListener.
 */
package org.solvavel.drom.ru;

import android.os.Bundle;
import android.os.FileObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public class SidebarFragment extends SherlockFragment implements ExpandableListView.OnChildClickListener {

	SidebarAdapter adapter = null;
	private FilterFileObserver watcher = null;

    public SidebarFragment(){

    }
    
    final void loadFilters()
    {
    	String fnm  = DromApplication.getAppContext().getFilesDir() + File.separator + "updated_filters";
		try {
			if (watcher == null)
			{
				// One observer is made on first load and reused on later calls.
				watcher = new FilterFileObserver(this, fnm, FileObserver.CLOSE_WRITE);
			}
			File f = new File(fnm);
			RandomAccessFile fos = new RandomAccessFile(f, "rw");
			// An exclusive lock is held from reading to truncating, so a writer that also locks
			// cannot add lines in between that then get erased.
			FileLock lk = fos.getChannel().lock();

			String line = null;
			fos.seek(0);
			while ((line = fos.readLine())!=null)
			{
				String[] sp = line.split("\\|");
				// Example: "f1|p1" marks f1 in provider p1's store; lines with other field counts,
				// unknown providers or no store are skipped.
				if (sp.length == 2)
				{
					SiteProvider prov = ProviderRegistry.getInstance().getProvider(sp[1]);
					if (prov != null)
					{
						FilterStore store = prov.getFilterStore();
						if (store!= null)
						{
							store.markUpdated(sp[0]);
						}
					}
				}
			}
			fos.seek(0);
			// Emptying the file means each line is applied only once.
			fos.setLength(0);
			lk.release();
			fos.close();
		}
		catch (IOException e) {

		}

		// Watching resumes even when the file could not be read.
		watcher.startWatching();
    }
    
    
	@Override
	
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
    	// Converts group and child to a flat row index so single-choice mode checks the tapped
    	// row.
    	parent.setItemChecked(parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), true);
    	if (this.getActivity() instanceof SidebarItemListener)
    	{
    		SidebarItem itm = (SidebarItem)adapter.getChild(groupPosition, childPosition);
        	((SidebarItemListener)this.getActivity()).onSidebarItemSelected(itm);    		
        	
    	}
		// Returning true marks the tap as handled.
		return true;
	}
    
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.sidebar, container, false);
		ExpandableListView lvw = (ExpandableListView)v.findViewById(R.id.list);
		lvw.setGroupIndicator(null);
		lvw.setOnChildClickListener(this);
		lvw.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter = new SidebarAdapter(this);
		lvw.setAdapter(adapter);		
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null)
		{
			adapter.unregisterListeners();
		}
		if (watcher != null)
			watcher.stopWatching();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadFilters();
	}


}
