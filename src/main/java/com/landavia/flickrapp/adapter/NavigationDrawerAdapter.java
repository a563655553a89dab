/*
 * Binds navigation drawer menu entries to rows that show a text label and an icon. It picks the
 * icon by whether the list marks the row as checked. Rows are reused through a ViewHolder stored
 * in the view's tag.
 */
package com.landavia.flickrapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.flickrapp.R;
import com.landavia.flickrapp.model.NavigationDrawerMenuItem;
import com.landavia.flickrapp.util.bitmap.RecyclingImageView;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerMenuItem> {

    private int mLayout;
    private final LayoutInflater mInflater;
    /**
     * Read directly by position in getView; it is the same array given to the superclass, so its
     * positions match getCount().
     */
    private final NavigationDrawerMenuItem[] values;

    public NavigationDrawerAdapter(Context context, int layout, NavigationDrawerMenuItem[] items) {
        super(context, layout, items);
        this.mLayout = layout;
        mInflater = LayoutInflater.from(context);
        values = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup listView) {
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null) {
            rowView = mInflater.inflate(mLayout, null);
            holder = new ViewHolder();
            // initialize row views
            holder.tv = (TextView) rowView.findViewById(R.id.tv_menu);
            holder.iv = (RecyclingImageView) rowView.findViewById(R.id.iv_menu_icon);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        NavigationDrawerMenuItem menu = values[position];
        holder.tv.setText(menu.getMenu());

        // The parent is cast to ListView, so this adapter must only back a ListView. The checked
        // state is read only at bind time, so the icons change only when the list redraws its
        // rows.
        if (((ListView) listView).isItemChecked(position)){
            holder.iv.setImageResource(menu.getIconResChecked());
        } else{
            holder.iv.setImageResource(menu.getIconRes());
        }

        return rowView;
    }

    private static class ViewHolder {
        public TextView tv;
        public RecyclingImageView iv;
    }
}
