/*
 * Binds a list of MyDataModel items to the rows of a ListView. getView reuses a recycled row view
 * when one is passed and inflates layout_row otherwise, then writes all nine strings of the item
 * at that position into their TextViews.
 */
package com.sydeza.mycores.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydeza.mycores.R;
import com.sydeza.mycores.model.MyDataModel;

import java.util.List;

/**
 * Shows each MyDataModel as a layout_row: its nine texts, one TextView each.
 */
public class MyArrayAdapter extends ArrayAdapter<MyDataModel> {

    public MyArrayAdapter(Context context, List<MyDataModel> objects) {
        // Resource 0 is never inflated, because getView below builds its own rows.
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view still shows its old row's texts, so all nine are rewritten below.
        if (view == null) {
            // The parent supplies the layout params, and false leaves attaching the row to the
            // ListView, which refuses direct child adds.
            view = LayoutInflater.from(getContext()).inflate(R.layout.layout_row, parent, false);
        }
        MyDataModel item = getItem(position);
        ((TextView) view.findViewById(R.id.name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.email)).setText(item.getEmail());
        ((TextView) view.findViewById(R.id.phone)).setText(item.getPhone());
        ((TextView) view.findViewById(R.id.name2)).setText(item.getName2());
        ((TextView) view.findViewById(R.id.email2)).setText(item.getEmail2());
        ((TextView) view.findViewById(R.id.phone2)).setText(item.getPhone2());
        ((TextView) view.findViewById(R.id.name3)).setText(item.getName3());
        ((TextView) view.findViewById(R.id.email3)).setText(item.getEmail3());
        ((TextView) view.findViewById(R.id.phone3)).setText(item.getPhone3());
        return view;
    }
}
