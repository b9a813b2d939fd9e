/*
 * Full-screen photo browser that pages through the image addresses given in the arguments, under a
 * title and an n/total counter. onCreateView builds a PhotoPager with a PhotoPagerAdapter and
 * picks the start page. It starts a PageNumberThread, which posts the counter update back to the
 * UI thread. Page changes update the counter and currentPage, and currentPage survives view
 * rebuilds because BaseFragment retains the instance.
 */
package org.solvavel.drom.ru;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cache.image.ImageLoader;

import java.util.List;

/**
 * Fragment for viewing photos item
 * 
 */
public class PhotoViewerFragment extends BaseFragment implements
		ViewPager.OnPageChangeListener {
	private ViewPager pager = null;
	String[] images = null;
	ImageLoader imageLoader = null;
	/**
	 * Stays -1 until a page is selected; after that it replaces the index argument as the start
	 * page when the view is rebuilt.
	 */
	private int currentPage = -1;

	/**
	 * Change page number indicator
	 * 
	 * @param page
	 *            page number to show
	 */
	final void updatePageNumber(int page) {
		View v = getView();
		if (v != null) {
			TextView pageText = (TextView) v.findViewById(R.id.pagenumber);
			// Shown one-based: with five images, position 0 reads 1/5.
			pageText.setText((page + 1)+"/" + pager.getAdapter().getCount());
		}
	}

	@Override
	public String getTitle() {
		return getArguments().getString("title");
	}

	/**
	 * Remembers the shown page and updates the page number
	 */
	@Override
	public void onPageSelected(int position) {
		updatePageNumber(position);
		currentPage = position;
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public String getSubtitle() {

		return "";
	}

	@Override
	public boolean isFullScreen() {
		return true;
	}

	@Override
	public List getAdKeywords() {
		return null;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photo_viewer, container, false);

		// Read arguments
		String title = this.getArguments().getString("title");

		// Set item title/details here
		TextView titleText = (TextView) v.findViewById(R.id.title);
		titleText.setText(title);
		pager = new PhotoPager(getSherlockActivity());
		((LinearLayout) v.findViewById(R.id.container)).addView(pager);
		int startPage = 0;
		if (currentPage < 0) {
			startPage = this.getArguments().getInt("index", 0);
		} else {
			startPage = currentPage;
		}

		// The counter update is posted to the UI thread, so it runs only after this method
		// returns. By then the adapter is set and getView() returns this layout.
		PageNumberThread th = new PageNumberThread(this, startPage);
		th.start();

		images = this.getArguments().getStringArray("images");

		PhotoPagerAdapter ppa = new PhotoPagerAdapter(this);

		pager.setAdapter(ppa);
		int i = startPage;
		// When saved state exists it overrides startPage for the pager position, and a missing key
		// gives page 0; the counter thread still uses startPage.
		if (savedInstanceState != null)
			i = savedInstanceState.getInt("pager_page", 0);

		// The change listener is attached after this jump, so the initial page does not pass
		// through onPageSelected.
		pager.setCurrentItem(i);
		pager.setOnPageChangeListener(this);
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (imageLoader != null) {
			imageLoader.release();
			imageLoader = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pager is created in onCreateView, so this assumes the view has been built.
		outState.putInt("pager_page", pager.getCurrentItem());
	}
}
