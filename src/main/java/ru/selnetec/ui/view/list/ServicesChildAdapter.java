/*
 * Child writer that returns the view unchanged and ignores the data.
 */
package ru.selnetec.ui.view.list;

import android.view.View;

public class ServicesChildAdapter implements IChildAdapter {

	@Override
	public View fillConvertView(Object data, View convertView) {
		return convertView;
	}
}
