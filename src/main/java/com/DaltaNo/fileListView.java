/*
 * A list row for one File that inflates R.layout.file_row and fills in the name, size, icon and
 * modification time. The row keeps its adapter and file so that check changes can be reported back
 * to the adapter through itemChecked.
 */
package com.DaltaNo;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.DaltaNo.util.MyUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class fileListView extends LinearLayout{
	private fileListAdapter adapter;
	private File result;
	
	/**
	 * Passes this row's file and its new checked state to the adapter.
	 */
	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			adapter.itemChecked(result, isChecked);
		}
	};
	
	public fileListView(Context context, fileListAdapter adapter, File result, boolean initiallyChecked){
		super(context);  
		this.adapter = adapter;
		this.result = result;
		
		addView(inflate(context, R.layout.file_row, null));
		
		setData(result, initiallyChecked);
	}
	
	private void setData(File result, boolean initiallyChecked){
		CheckBox selection = (CheckBox)findViewById(R.id.result_check);
		// GONE removes the checkbox from layout, so it takes no space.
		selection.setVisibility(View.GONE);
		
		TextView date = (TextView)findViewById(R.id.result_date);
		TextView details = (TextView)findViewById(R.id.result_title);
		TextView size = (TextView)findViewById(R.id.result_size);
		ImageView icon = (ImageView)findViewById(R.id.result_icon);

				
		details.setText(result.getName());
		
		// There are three cases. A directory gets the folder icon and leaves the size field as the
		// layout has it. A file with length above 0 gets a formatted size and the media icon. A
		// zero-length or missing file, for which length() returns 0, hides the icon and size, but
		// INVISIBLE keeps their space.
		if(result.isDirectory()) {
		icon.setImageResource(R.drawable.folder);
		}
		else if (result.length()>0){
			size.setText(MyUtils.fileSizeToString(result.length()));
			icon.setImageResource(R.drawable.fmt_media);
		}
		else
		{
			icon.setVisibility(View.INVISIBLE);
			size.setVisibility(View.INVISIBLE);
		}
		
		// lastModified() returns 0 for a missing file, which shows as the epoch. Formatting uses
		// the default time zone, so a change on March 5 at 14:07 shows as "03-05 14:07".
		Date dt = new Date(result.lastModified());
		@SuppressWarnings("deprecation")
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
				
		date.setText(sdf.format(dt));
	}
}
