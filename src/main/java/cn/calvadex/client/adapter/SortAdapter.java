/*
 * Supplies a list view with one row per Item, in the list's order, each showing the name its id
 * picks from a string array. The adapter keeps the caller's list itself, so a reordered list shows
 * in the new order once the list view redraws.
 */
package cn.calvadex.client.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.calvadex.client.R;
import cn.calvadex.client.model.Item;

import java.util.List;

/**
 * The sort screen's rows: each item's name, in the list's order.
 */
public class SortAdapter extends BaseAdapter {
    private final Context context;
    private final List<Item> items;

    public SortAdapter(Context context, List<Item> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sort, parent, false);
        }
        // The id indexes this array; an id past its end, for example 7 with five names, shows as
        // the number itself, "7".
        String[] names = context.getResources().getStringArray(R.array.drive_data_items);
        int id = items.get(position).id;
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(id < names.length ? names[id] : String.valueOf(id));
        return convertView;
    }
}
