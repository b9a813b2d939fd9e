/*
 * Supplies the pager in PhotoViewerFragment with one zoomable image view per address in the
 * fragment's images array. It reads that array and the shared ImageLoader straight from the
 * fragment. Each view is created on demand, added to the container and used itself as the page
 * key, so isViewFromObject is an identity check and destroyItem removes that same view.
 */
package org.solvavel.drom.ru;

import image.view.pager.widget.PagerImageView;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cache.image.ImageLoader;

class PhotoPagerAdapter extends PagerAdapter {

	final PhotoViewerFragment fragment;

	PhotoPagerAdapter(PhotoViewerFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		// A null array, as before onCreateView has read the arguments, counts as zero pages.
		return fragment.images == null ? 0 : fragment.images.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View curView = createPhotoView(container, position);
		return curView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	public View createPhotoView(ViewGroup container, int position) {
		// The loader is created lazily on first page and kept on the fragment, which releases it
		// and sets it to null in onDetach.
		if (fragment.imageLoader == null)
			fragment.imageLoader = new ImageLoader(5, ImageView.ScaleType.FIT_CENTER,
					ImageView.ScaleType.CENTER_INSIDE);

		PagerImageView view = new PagerImageView(container.getContext());
		
		fragment.imageLoader.displayImage(fragment.images[position], view);

		container.addView(view, ViewPager.LayoutParams.FILL_PARENT,
				ViewPager.LayoutParams.FILL_PARENT);
		return view;
	}
}
