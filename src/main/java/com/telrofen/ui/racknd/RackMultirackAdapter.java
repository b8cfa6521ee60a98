/*
 * Feeds a list of RackMultirackItems to a list view, one rack_multirack_drawer_items row per item,
 * each showing the item's title and icon. Every row is enabled, and each item id equals its
 * position. Rows are recycled through a filaMenu holder stored in the view tag, so findViewById
 * only runs when a row is first inflated.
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

public class RackMultirackAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * The list is kept by reference, so items the caller adds later show up in the next getCount
     * and getView.
     */
    ArrayList<RackMultirackItems> Item_Menu;

    public RackMultirackAdapter(Activity activity,ArrayList<RackMultirackItems> menuItems) {
        this.activity = activity;
        this.Item_Menu = menuItems;
    }

    @Override
    public Object getItem(int position) {
        return Item_Menu.get(position);
    }

    @Override
    public int getCount() {
        return Item_Menu.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        LayoutInflater inflater = activity.getLayoutInflater();

        RackMultirackItems item = Item_Menu.get(position);
        filaMenu elMenu = null;

        if(view == null){
            // With a null root, the row layout's own layout_* attributes are not applied against
            // the list.
            view = inflater.inflate(R.layout.rack_multirack_drawer_items, null);

            elMenu = new filaMenu();
            elMenu.item_titulo  = view.findViewById(R.id.text_item_multirack);
            elMenu.item_icono  = view.findViewById(R.id.icon_item_multirack);

            view.setTag(elMenu);
            // The id is set only when the row is inflated, so a recycled row keeps the position it
            // was first built for.
            view.setId(position);
        } else {
            // A recycled row brings back the holder it was tagged with, so its two views are
            // reused without another lookup.
            elMenu = (filaMenu)view.getTag();
        }

        elMenu.item_titulo.setText(item.getTitulo());
        elMenu.item_icono.setImageResource(item.getIcono());
        // Under the white theme titles turn black; no other branch sets a colour, so in any other
        // theme the colour stays as the layout defines it.
        if (Configuracion.white_theme()) {
            elMenu.item_titulo.setTextColor(Color.BLACK);
        }



        return view;
    }

    /**
     * Holds a row's title and icon views so that binding a recycled row needs no view lookup.
     */
    public static class filaMenu{
        TextView item_titulo;
        ImageView item_icono;
    }


}
