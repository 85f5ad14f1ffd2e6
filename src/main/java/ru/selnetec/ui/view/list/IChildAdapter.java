/*
 * Contract for writing a row's data object onto its row view.
 */
package ru.selnetec.ui.view.list;

import android.view.View;

/**
 * почти ViewHolder 
 */
public interface IChildAdapter {
    public View fillConvertView(Object data, View convertView);
}
