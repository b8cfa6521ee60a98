/*
 * Feeds RackNDItems to the navigation drawer, one rack_navigation_drawer_items row per item,
 * showing its title and icon, with black text under the white theme. A recycled row is reused when
 * the list supplies one, but its views are looked up again on every bind, since no holder is kept.
 */
package com.telrofen.ui.racknd;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;

import java.util.ArrayList;

public class RackNDAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The list is kept by reference, so the caller's later changes appear in the next getCount and
     * getView.
     */
    private ArrayList<RackNDItems> itemsMenu;

    public RackNDAdapter(Activity activity, ArrayList<RackNDItems> itemsMenu) {
        this.activity = activity;
        this.itemsMenu = itemsMenu;
    }

    @Override
    public Object getItem(int position) {
        return itemsMenu.get(position);
    }

    @Override
    public long getItemId(int id) {
        // The id is just the position passed in.
        return id;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return itemsMenu.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        LayoutInflater inflater = activity.getLayoutInflater();

        RackNDItems item = itemsMenu.get(position);

        if (view == null) {
            // The row is inflated only when the list has no recycled view to offer, with a null
            // root, so the row's own layout_* attributes are not applied.
            view = inflater.inflate(R.layout.rack_navigation_drawer_items, null);
        }

        // Looked up on each call, because this adapter keeps no holder in the tag.
        TextView tituloItem = view.findViewById(R.id.rack_items_navigation_drawer);
        ImageView iconoItem = view.findViewById(R.id.rack_icons_navigation_drawer);

        tituloItem.setText(item.getTitulo());
        iconoItem.setImageResource(item.getIcono());

        // Only the white theme sets a colour, so in other themes the text keeps the layout's
        // colour.
        if (Configuracion.white_theme()) {
            tituloItem.setTextColor(Color.BLACK);
        }

        return view;
    }

}
