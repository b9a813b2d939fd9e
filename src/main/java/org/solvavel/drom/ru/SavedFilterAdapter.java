/*
 * Builds one list row per SavedSearch, showing its name, criteria description, favourite star and
 * watch checkbox, and sends every button click to the owning fragment.
 */
package org.solvavel.drom.ru;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class SavedFilterAdapter extends ArrayAdapter {
    final SavedFiltersFragment owner;
    private final LayoutInflater inflater;

    public SavedFilterAdapter(SavedFiltersFragment owner, Context context, int resource) {
        super(context, resource);
        this.owner = owner;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SavedSearch f = (SavedSearch) getItem(position);
        // A recycled row is reused only if it holds an R.id.item_name view; otherwise a fresh
        // saved_filter_list_item row is inflated.
        if (convertView == null || convertView.findViewById(R.id.item_name) == null) {
            convertView = inflater.inflate(R.layout.saved_filter_list_item, parent, false);
        }

        TextView tv = (TextView)convertView.findViewById(R.id.filter_name);
        tv.setText(f.name);

        // Rows are recycled, so the bold flag is cleared as well as set; updated searches show
        // bold names.
        if (f.updated) {
            tv.setPaintFlags(tv.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        } else {
            tv.setPaintFlags(tv.getPaintFlags() & (~Paint.FAKE_BOLD_TEXT_FLAG));
        }

        TextView v2 = (TextView)convertView.findViewById(R.id.description);
        v2.setText(f.criteria.describe(owner.getSherlockActivity()));

        // All buttons share owner as click listener and carry the row position as a String tag,
        // e.g. "2" for the third row, so the owner can tell which search was hit.
        convertView.findViewById(R.id.edit_button).setOnClickListener(owner);
        convertView.findViewById(R.id.edit_button).setTag("" + position);

        convertView.findViewById(R.id.delete_button).setOnClickListener(owner);
        convertView.findViewById(R.id.delete_button).setTag("" + position);

        convertView.findViewById(R.id.view_updates).setOnClickListener(owner);
        convertView.findViewById(R.id.view_updates).setTag("" + position);

        convertView.findViewById(R.id.watch_button).setOnClickListener(owner);
        ((CheckBox)convertView.findViewById(R.id.watch_button)).setChecked(f.scheduled);
        convertView.findViewById(R.id.watch_button).setTag("" + position);

        ImageView btnFav = (ImageView)convertView.findViewById(R.id.fav_button);
        btnFav.setOnClickListener(owner);
        btnFav.setTag("" + position);

        btnFav.setImageResource(f.favourite ? android.R.drawable.star_big_on : android.R.drawable.star_big_off);

        // The updates button appears only for scheduled searches; GONE also frees its space in the
        // row.
        convertView.findViewById(R.id.view_updates).setVisibility(f.scheduled ? View.VISIBLE : View.GONE);

        return convertView;
    }
}
