/*
 * Adapter that renders auto search results as list rows, showing a loading row for positions whose
 * item is still null and a filled row otherwise. It listens to the section's favourites store so
 * that any add or remove redraws every row's star, and a tap on a star toggles that ad in the
 * store. The image loader is built on demand in getView and released in close, which also detaches
 * the favourites listener.
 */
package org.solvavel.drom.ru.auto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cache.image.ImageLoader;

import org.solvavel.drom.ru.MainActivity;
import org.solvavel.drom.ru.ProviderRegistry;
import org.solvavel.drom.ru.R;
import org.solvavel.drom.ru.ResultsAdapter;
import org.solvavel.drom.ru.StoreListener;
import org.solvavel.drom.ru.StoredItem;
import org.solvavel.drom.ru.util.TrafficPrefs;

@SuppressLint("ViewConstructor")
public class ListingAdapter extends ResultsAdapter implements View.OnClickListener, Filterable, StoreListener {
	private LayoutInflater inflater = null;

	private ImageLoader imageLoader = null;
	private AutoSection section = null;

	public ListingAdapter(Context context, int resId) {
		super(context, resId);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Registers for favourites changes so the star icons are redrawn through onChanged. The
		// cast holds because AutoSection.getFavourites returns a FavouritesStorage.
		FavouritesStorage f = (FavouritesStorage) ProviderRegistry.getInstance().getProvider("auto").getFavourites();
		f.addListener(this);
		// Kept so that getView, onClick and close reach the favourites store without further
		// registry lookups. The cast assumes the "auto" provider is an AutoSection.
		section = (AutoSection) ProviderRegistry.getInstance().getProvider("auto");
	}

	public AdItem createItem() {
		return new AdItem();
	}

	/**
	 * Returns a new empty AdItem on every call, not a shared one.
	 */
	public StoredItem getItemInfo() {
		return createItem();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Created lazily, so the next getView after close builds a fresh loader and registers for
		// favourites changes again.
		if (imageLoader == null) {
			imageLoader = new ImageLoader(2, ImageView.ScaleType.CENTER_CROP,
					ImageView.ScaleType.CENTER_INSIDE);
			section.getFavourites().addListener(this);
		}
		AdItem node = (AdItem) getItem(position);

		// If no item created (-> loading)
		if (node == null) {
			// A recycled view that holds item_name is a result row, so it is replaced by the
			// loading layout. Any other recycled view is reused as it is.
			if ((convertView == null) || (convertView.findViewById(R.id.item_name) != null)) {
				convertView = inflater.inflate(R.layout.lloading, parent, false);
			}
		} else {
			// The reverse check: a recycled loading row has no item_name and is swapped for the
			// result row layout before its fields are filled.
			if ((convertView == null) || (convertView.findViewById(R.id.item_name) == null)) {
				convertView = inflater.inflate(R.layout.auto_search_result_item, parent, false);
			}

			TextView name = (TextView) convertView.findViewById(R.id.item_name);
			name.setText(node.getName());

			TextView year = (TextView) convertView.findViewById(R.id.year);
			year.setText(node.getYear());

			TextView price = (TextView) convertView.findViewById(R.id.price);
			price.setText(node.getPrice());

			TextView city = (TextView) convertView.findViewById(R.id.city);
			city.setText(node.getCity());

			TextView shortdesc = (TextView) convertView.findViewById(R.id.shortdesc);
			shortdesc.setText(node.getShortDesc());

			TextView date = (TextView) convertView.findViewById(R.id.date);
			date.setText(node.getDate());

			TextView run = (TextView) convertView.findViewById(R.id.run);
			run.setText(node.getRun());

			ImageView nodoc = (ImageView) convertView.findViewById(R.id.nodocs);
			// The no-docs and broken icons use INVISIBLE and keep their space in the row, while
			// the sold icon uses GONE and collapses.
			nodoc.setVisibility(node.isNoDocs() ? View.VISIBLE : View.INVISIBLE);

			ImageView broken = (ImageView) convertView.findViewById(R.id.hammer);
			broken.setVisibility(node.isBroken() ? View.VISIBLE : View.INVISIBLE);

			ImageView sold = (ImageView) convertView.findViewById(R.id.sold);
			sold.setVisibility(node.isSold() ? View.VISIBLE : View.GONE);

			// The large thumbnail is used only when TrafficPrefs allows it. If the chosen URL is
			// null, the thumbnail view is cleared, so a recycled row drops the earlier ad's photo.
			String url = TrafficPrefs.isTrafficAllowed() ? node.getLargeThumbnail() : node.getThumbnail();
			if (url != null) {
				ImageView image = (ImageView) convertView.findViewById(R.id.thumbnail);
				imageLoader.displayImage(url, image);
			} else ((ImageView) convertView.findViewById(R.id.thumbnail)).setImageDrawable(null);

			ImageView favorite = (ImageView) convertView.findViewById(R.id.favorite);
			// The row position is stored as the tag text so onClick can parse it back and look up
			// the ad. Recycled rows overwrite it here.
			favorite.setTag(String.valueOf(position));
			favorite.setImageResource(section.getFavourites().contains(node)
					? android.R.drawable.star_big_on : android.R.drawable.star_big_off);

			favorite.setOnClickListener(this);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		int position = Integer.parseInt(v.getTag().toString());
		AdItem item = (AdItem) getItem(position);
		// Any exception from toggle, not just one type, opens the upgrade dialog and leaves the
		// favourites unchanged.
		try {
			section.getFavourites().toggle(item);
		} catch (Exception e) {
			MainActivity.instance.showUpgradeDialog(getContext(), false);
		}
	}

	@Override
	public void onChanged(StoredItem root, boolean added) {
		// Redraws all rows whether an item was added or removed, which refreshes every star icon.
		notifyDataSetChanged();
	}

	@Override
	public void close() {
		section.getFavourites().removeListener(this);
		if (imageLoader != null) {
			imageLoader.release();
			imageLoader = null;
		}
	}
}
