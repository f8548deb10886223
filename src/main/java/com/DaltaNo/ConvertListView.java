/*
 * A list row that shows one ConvertItem: its name, size progress, ETA or error, format line, speed
 * and a progress bar. The constructor inflates the row layout and calls setData. On first use
 * setData looks the child views up once into a ViewHolder; on every call it copies the item's
 * strings in, each parsed through Html.fromHtml.
 */
package com.DaltaNo;

import android.content.Context;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConvertListView extends LinearLayout {
	
	private static class ViewHolder {
		TextView name;
		TextView progressSize;
		TextView progressEtaRatio;
		TextView progressPeers;
		TextView progressSpeed;
		ConvertProgressBar pb;
	}
	
	private ViewHolder views;
	
	public ConvertListView(Context context, ConvertItem tor) {
		super(context);

		addView(inflate(context, R.layout.task_row, null));
		setData(tor);
	}

	public void setData(ConvertItem tor) {
		
		// Lookups happen once per row and are reused each time the adapter refills a recycled row.
		if (views == null) {
			views = new ViewHolder();
			views.name = (TextView) findViewById(R.id.name);
			views.progressSize = (TextView) findViewById(R.id.progress_size);
			views.progressEtaRatio = (TextView) findViewById(R.id.progress_eta_ratio);
			views.pb = (ConvertProgressBar) findViewById(R.id.progressbar);
			views.progressPeers = (TextView) findViewById(R.id.progress_peers);
			views.progressSpeed = (TextView) findViewById(R.id.progress_speed);
		}
		
		views.name.setText(tor.getName());
		views.progressSize.setText(Html.fromHtml(tor.getProgressSizeText(getResources())),
				TextView.BufferType.SPANNABLE);
		views.progressEtaRatio.setText(
				Html.fromHtml(tor.getProgressEtaRatioText(getResources())),
				TextView.BufferType.SPANNABLE);
		
		// A converted item is forced to 100 so the bar uses its done colour. Otherwise the
		// fraction is scaled and truncated: 0.427 becomes 42.
		views.pb.setProgress((int) (tor.getStatusCode() == ConvertItem.STATUS_CONVERTED ? 100
				: tor.getDownloadedPercentage() * 100f));
		
		String err = tor.getErrorReason();
		// A non-empty error reason takes this line over from the format text.
		if(err != null && err.length() > 0) {
		    views.progressPeers.setText(Html.fromHtml(err), TextView.BufferType.SPANNABLE);
		}
		else {
		    views.progressPeers.setText(Html.fromHtml(tor.getProgressConnectionText(getResources())),
	                TextView.BufferType.SPANNABLE);
		}
		
		views.progressSpeed.setText(
				Html.fromHtml(tor.getProgressSpeedText(getResources())),
				TextView.BufferType.SPANNABLE);
	}

}
