/*
 * Lists File objects through SelectableArrayAdapter and builds a fileListView row for each
 * position with that position's selection state.
 */
package com.DaltaNo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.DaltaNo.util.SelectableArrayAdapter;

import java.io.File;
import java.util.List;

public class fileListAdapter extends SelectableArrayAdapter<File> {
	String TAG = "TfileListAdapter";

	public fileListAdapter(Context context, List<File> results){  
		super(context, results);
	}
	
	public fileListAdapter(Context context, List<File> results, SelectableArrayAdapter.OnSelectedChangedListenerEx listener){  
		super(context, results, listener);
	}

	/**
	 * A new row view is built on every call. convertView is not reused, so no state carries over
	 * from a previous row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent, boolean selected){  
		return new fileListView(getContext(), this, getItem(position), selected);  
	}
}
