/*
 * Fills a two-column table with label/value pairs from InfoHelper, one row per item, while the
 * layout is built. The print button hands a fresh InfoHelper's dumpToLog the job of writing the
 * same information to the log. The options menu is suppressed, onUserInteraction is empty, and the
 * inactivity timer is stopped on both resume and pause.
 */
package com.garvatix.ifx.activity;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.InfoHelper;
import com.garvatix.ifx.view.TextViewEx;

public class InfoActivity extends ThemeLanguageAwareActivity implements View.OnClickListener {
	
	@Override
	protected void buildLayout(Bundle infoBundle) {

		setContentView(R.layout.screen_info);

		InfoHelper helper = new InfoHelper(this);
		
		// Rows are appended in the order getAllItems returns them.
		for (InfoHelper.InfoItem item: helper.getAllItems()) {
			fillInfoItem(item.getLabel(), item.getValue());
		}
		
		((Button)findViewById(R.id.print_to_log)).setOnClickListener(this);
		
		setTitle(R.string.menu_info);
	}

	@Override
	public void onUserInteraction() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// remove menus
		return false;
	}

    @Override
    protected void onResume() {
        super.onResume();
        stopInactivityTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopInactivityTimer();
    }

	@Override
	public void onClick(View v) {
		new InfoHelper(this).dumpToLog();
	}

	/**
	 * Labels use TextViewEx and values a plain TextView; both get identical styling before being
	 * added to the info_table view.
	 */
	private void fillInfoItem(String label, String value) {
		TableRow row = new TableRow(this);
		TextViewEx labelView = new TextViewEx(this, null);
		stylizeLabel(labelView);
		labelView.setText(label);

        TextView valueView = new TextView(this, null);
        stylizeLabel(valueView);
        valueView.setText(value);

        row.addView(labelView);
		row.addView(valueView);

		ViewGroup table = (ViewGroup)findViewById(R.id.info_table);
		table.addView(row);
	}
	
	private void stylizeLabel(TextView label) {
        // Top gravity keeps a short label aligned with the first line of a multi-line value in the
        // same row.
        TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        label.setLayoutParams(params);
        // Padding is in pixels (10 right, 5 below), while the text size is 14 dip.
        label.setPadding(0, 0, 10, 5);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		
		TypedArray a = obtainStyledAttributes(R.styleable.NewsAttrs);
		
		// Color comes from the theme's infoLabelTextColor; a theme without it gets transparent
		// text.
		label.setTextColor(a.getColor(R.styleable.NewsAttrs_infoLabelTextColor, Color.TRANSPARENT));
		
		a.recycle();
	}

}
