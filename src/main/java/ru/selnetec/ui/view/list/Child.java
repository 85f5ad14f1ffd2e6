/*
 * Holds one list row: the layout resource to inflate, an opaque data object, and the IChildAdapter
 * that writes that data into the inflated view.
 */
package ru.selnetec.ui.view.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Child {
	int type;
	private int resourceId;
	Object data;
	IChildAdapter adapter;
	
	public int getType() {
		return type;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int id) {
		this.resourceId = id;
	}

	public Object getChildData() {
		return data;
	}

	public IChildAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(IChildAdapter adapter) {
		this.adapter=adapter;
	}

	public Child(int resourceId, Object data, IChildAdapter adapter) {
		this.resourceId = resourceId;
		this.data = data;
		this.adapter = adapter;
	}
	
	/**
	 * Inflates without attaching to parent (the attach flag is false), so the list attaches the
	 * row itself; the caller fills it through the adapter.
	 */
	public View getChildInflatedView(Context context, ViewGroup parent) {
		 return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resourceId, parent,false);
	} 
}
