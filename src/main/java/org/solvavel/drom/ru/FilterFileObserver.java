/*
 * Receives file events and, for CLOSE_WRITE while the sidebar's adapter exists, posts a
 * FilterReloadTask to the UI thread.
 */
package org.solvavel.drom.ru;

import android.os.FileObserver;

public class FilterFileObserver extends FileObserver {
    final SidebarFragment f;
	public FilterFileObserver(SidebarFragment f,String path, int mask) {
		super(path, mask);
		this.f = f;
	}

	@Override
	public void onEvent(int event, String path) {
		if (event == FileObserver.CLOSE_WRITE && f.adapter != null)
        {            
            f.getActivity().runOnUiThread(new FilterReloadTask(this));
        }
	}

}
