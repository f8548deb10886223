package com.DaltaNo.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ArrayAdapter whose rows can be checked. Subclasses build a row with its checked state, and
 * report changes through itemChecked.
 */
public abstract class SelectableArrayAdapter<T> extends ArrayAdapter<T> {

	public interface OnSelectedChangedListenerEx {
		void onSelectedChanged(Object item, boolean selected);
	}

	private final Set<T> mSelected = new HashSet<T>();
	private OnSelectedChangedListenerEx mListener = null;

	public SelectableArrayAdapter(Context context, List<T> objects) {
		super(context, objects);
	}

	public SelectableArrayAdapter(Context context, List<T> objects, OnSelectedChangedListenerEx listener) {
		super(context, objects);
		mListener = listener;
	}

	public void itemChecked(T item, boolean checked) {
		if (checked)
			mSelected.add(item);
		else
			mSelected.remove(item);
		if (mListener != null)
			mListener.onSelectedChanged(item, checked);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, mSelected.contains(getItem(position)));
	}

	public abstract View getView(int position, View convertView, ViewGroup parent, boolean selected);
}
