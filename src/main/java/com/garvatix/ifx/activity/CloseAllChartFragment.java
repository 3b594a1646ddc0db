/*
 * Shows the progress of a close-all or delete-all run as an "x of y" caption and a percentage bar,
 * reading both counts from the parent CloseAllDialog each time invalidateData is called.
 * onActivityCreated chooses the caption according to whether the parent is a positions dialog, and
 * invalidateData leaves the label unchanged until then.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.view.BarIndicator;

/**
 * Progress indicator showing how many of the items to close or delete were processed
 *
 */
public class CloseAllChartFragment extends Fragment {

	private BarIndicator chart;
	private TextView label;
	/**
	 * Format string with two string arguments, processed count then total; it stays empty until
	 * onActivityCreated.
	 */
	private String caption = "";
	
	public static Fragment createInstance() {
		return new CloseAllChartFragment();
	}

	/**
	 * Update displayed number of processed items
	 */
	public void invalidateData() {
		CloseAllDialog parent = (CloseAllDialog) getParentFragment();
		if (parent != null) {
			int total = parent.getCloseItemsTotalCount();
			int processed = parent.getCloseItemsExecutedSuccessfulCount();
			if (!TextUtils.isEmpty(caption)) {
				label.setText(String.format(caption, processed + "", total + ""));
			}
			// Integer percentage, for example 3 of 8 gives 3*100/8 = 37; a zero total shows 0
			// instead of dividing by zero.
			if (total > 0) {
				chart.setValue(processed * 100 / total);				
			} else {
				chart.setValue(0);				
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View contentView = inflater.inflate(R.layout.section_close_items_chart_fragment, container, false);

		label = (TextView) contentView.findViewById(R.id.label);
		chart = (BarIndicator) contentView.findViewById(R.id.chart);
		
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getParentFragment() instanceof CloseAllPositionsDialog) {
			caption = getString(R.string.close_of);
		} else {
			caption = getString(R.string.delete_of);
		}
	}

}
