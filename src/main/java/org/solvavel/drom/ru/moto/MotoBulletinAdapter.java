/*
 * Binds moto bulletins to list rows of two types. Separator items are shown as a bare TextView
 * holding the name. Other items are inflated from a layout with a thumbnail, text fields, a
 * favourites star and an auction icon. The adapter listens to the moto favourites store, so any
 * change redraws the stars, and tapping a star toggles membership. close drops the image loader
 * and the listener, and getView sets both up again on the next normal row.
 */
package org.solvavel.drom.ru.moto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import org.solvavel.drom.ru.StoredItem;
import org.solvavel.drom.ru.MainActivity;
import org.solvavel.drom.ru.ProviderRegistry;
import org.solvavel.drom.ru.R;
import org.solvavel.drom.ru.ResultsAdapter;
import org.solvavel.drom.ru.StoreListener;
import org.solvavel.drom.ru.util.TrafficPrefs;

@SuppressLint("ViewConstructor")
public class MotoBulletinAdapter extends ResultsAdapter implements View.OnClickListener, Filterable, StoreListener {

	private com.cache.image.ImageLoader imageLoader = null;

	private LayoutInflater inflater;	
	
	private BulletinSection section = null;
	
	public MotoBulletinAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		// The cast assumes the moto provider's favourites store is a MotoFavoritesStore.
		MotoFavoritesStore fs = (MotoFavoritesStore)ProviderRegistry.getInstance().getProvider("moto").getFavourites(); 
		fs.addListener(this);
		
		// The same provider object is cast to BulletinSection; its favourites store is the one
		// that getView, onClick and close use.
		section = (BulletinSection)ProviderRegistry.getInstance().getProvider("moto");
	}

    public StoredItem createEntry() {
        return createItem();
    }

	@Override
	public void onChanged(StoredItem b, boolean deleted) {		
		notifyDataSetChanged();
	}

	/**
	 * The image loader and the favourites listener are dropped here and taken again lazily by
	 * getView.
	 */
	@Override
	public void close() {
		section.getFavourites().removeListener(this);
		if (null != imageLoader) {
			imageLoader.release();
			imageLoader = null;
		}
	}

	public MotoBulletin createItem() {
		return new MotoBulletin();
	}

	@Override
	public int getItemViewType(int position) {
		MotoBulletin item = (MotoBulletin)getItem(position);
		// Must stay within the two types declared by getViewTypeCount. Keeping separators on type
		// 1 means a recycled view handed back to getView always matches the row's kind.
		return item.isDeleted() ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MotoBulletin item = (MotoBulletin)getItem(position);

		if (item.isDeleted()) {
			TextView t = null;

			// The TextView cast relies on getItemViewType, which keeps separator rows apart from
			// inflated bulletin rows.
			if (null != convertView) t = (TextView)convertView;
			else t = new TextView(getContext());			

			t.setText(item.getName());

			convertView = t;

		} else {

			// A null loader means either first use or an earlier close, so the loader and the
			// favourites listener are set up together.
			if (null == imageLoader) {
				imageLoader = new com.cache.image.ImageLoader(2, ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER_INSIDE);
				section.getFavourites().addListener(this);
			}

			if (null == convertView) convertView = inflater.inflate(R.layout.moto_search_result_item, parent, false);

			String src = null;
			// When traffic is allowed, the larger image is requested; otherwise the small
			// thumbnail is used.
			if (TrafficPrefs.isTrafficAllowed()) src = item.getHugeThumbnail();
			else src = item.getThumbnail();
			
			// A missing thumbnail shows the pixel drawable, so a recycled row does not keep the
			// previous item's picture.
			if (null != src) {
				ImageView img = (ImageView)convertView.findViewById(R.id.thumbnail); 
				imageLoader.displayImage(src, img);
			} else ((ImageView)convertView.findViewById(R.id.thumbnail)).setImageResource(R.drawable.pixel);

			((TextView)convertView.findViewById(R.id.item_name)).setText(item.getName());
			((TextView)convertView.findViewById(R.id.price)).setText(item.getPrice());
			((TextView)convertView.findViewById(R.id.date)).setText(item.getDate());
			((TextView)convertView.findViewById(R.id.run)).setText(item.getAnnotation());
			((TextView)convertView.findViewById(R.id.city)).setText(item.getCity());
			
			ImageView favorite = (ImageView)convertView.findViewById(R.id.favorite);
			if (null != favorite) {
				// The position travels as a string tag that onClick parses back. It is set on
				// every bind because views are reused for other positions.
				favorite.setTag(String.valueOf(position));
				favorite.setImageResource(section.getFavourites().contains(item) ? android.R.drawable.star_big_on : android.R.drawable.star_big_off);
				favorite.setOnClickListener(this);
				
			}
			
			ImageView lightning = (ImageView)convertView.findViewById(R.id.lightning);
			if (null != favorite) {
				switch (item.getAuctionType()) {
				case 1:	lightning.setImageResource(R.drawable.lightning_red); break;
				case 2:	lightning.setImageResource(R.drawable.lightning_blue); break;
				default:	lightning.setImageResource(R.drawable.pixel); break;					
				}
			}
			
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public void onClick(View v) {
		// Any exception from toggle leads to the upgrade dialog, and the item's favourite state is
		// not changed.
		MotoBulletin b = (MotoBulletin)getItem(Integer.parseInt(v.getTag().toString()));
		try {
			section.getFavourites().toggle(b);
		} catch (Exception e) {
			MainActivity.instance.showUpgradeDialog(getContext(), false);
		}
		
	}
}
