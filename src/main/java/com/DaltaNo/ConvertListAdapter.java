/*
 * Supplies one ConvertListView per ConvertItem to a list backed by the given item list. getView
 * refills a recycled row through setData when the list hands one back, and creates a new row only
 * when none is given.
 */
package com.DaltaNo;

import android.view.View;
import android.view.ViewGroup;

import com.DaltaNo.util.ArrayAdapter;

import java.util.List;

public class ConvertListAdapter extends ArrayAdapter<ConvertItem> {

	DaltaNo mainScreen;
	
	public ConvertListAdapter(DaltaNo mainScreen, List<ConvertItem> torrents) {
		super(mainScreen, torrents);
		this.mainScreen = mainScreen;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ConvertListView setView = null;
		if (convertView == null) { // ok create new view
			setView = new ConvertListView(getContext(), getItem(position));
		} else { // ok we just modify existing view
			setView = (ConvertListView) convertView;
			setView.setData(getItem(position));
		}
		return setView;
	}

}
