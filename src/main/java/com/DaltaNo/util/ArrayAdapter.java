package com.DaltaNo.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Adapter over a list of items. The list is used as given, so changes to it show after
 * notifyDataSetChanged. Subclasses build the row views.
 */
public abstract class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

	public ArrayAdapter(Context context, List<T> objects) {
		super(context, 0, objects);
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
}
