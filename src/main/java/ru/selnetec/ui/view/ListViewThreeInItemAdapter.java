package ru.selnetec.ui.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import templates.ListViewThreeInItem;

/**
 * Shows ListViewThreeInItem elements in a ListView, one row per element.
 */
public class ListViewThreeInItemAdapter extends BaseAdapter {
    private final List<ListViewThreeInItem> mItems;

    public ListViewThreeInItemAdapter(List<ListViewThreeInItem> items) {
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mItems.get(position).getView();
    }
}
